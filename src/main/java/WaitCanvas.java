/*
 * Animated wait screen. run(), on whichever thread is given this Runnable, loads /wait.png and
 * repaints every 500 ms while stepping frameIndex. paint draws the image rotated in 90-degree
 * steps, with an optional message and a progress-bar frame. ready() or the Exit command clears
 * running to end the loop, and Exit also asks the midlet to quit.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class WaitCanvas extends Canvas implements Runnable, CommandListener
{
  private boolean running;
  private Image waitImage;
  private String message;
  private VideoMIDlet midlet;
  private int frameIndex;
  private Command exitCommand;
  private boolean loading;
  /**
   * Set at the start of each run, so the first paint fills the screen white once.
   */
  private boolean needsClear;

  public WaitCanvas(VideoMIDlet m)
  {
    midlet = m;
    loading = false;
    running = true;
    frameIndex = 0;

    exitCommand = new Command(Strings.EXIT, Command.BACK, 1);
    addCommand(exitCommand);
    setCommandListener(this);
  }

  public void paint(Graphics g)
  {
    if (needsClear)
    {
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), getHeight());
      needsClear = false;
      g.setColor(0);
    }
    Image image = waitImage; // ready() may drop it meanwhile
    if (image != null)
    {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // Nokia DirectGraphics rotation of 90*(3 - frameIndex) degrees: 270, 180, 90, then 0 as
      // frameIndex goes 0 to 3, then it wraps.
      dg.drawImage(image, ((getWidth() - image.getWidth()) >> 1),
                   (getHeight() - image.getHeight()) / 2, 0,
                   90 * (3 - frameIndex));

      // While loading, the message is drawn only on screens wider than 96 and taller than 54.
      if ( message != null && ( !loading || ( getWidth() > 96 && getHeight() > 54 ) ) )
      {
        g.drawString(message,
                     (getWidth() - g.getFont().stringWidth(message)) >> 1,
                     ((getHeight() + image.getHeight()) >> 1) + 5, 0);
      }

      // Draw the progress bar frame.
      if (loading)
      {
        // The outer frame is inset by a tenth of the width and sits 12 px above the bottom; the
        // inner one is 2 px inside it. On a 128-wide screen that spans x 12 to 116 and 14 to 114.
        int border = getWidth() / 10;
        g.drawRect(border, getHeight() - 12, getWidth() - border * 2, 9);
        g.drawRect(border + 2, getHeight() - 10, getWidth() - border * 2 - 4, 5);
      }
    }
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void run()
  {
    running = true;
    needsClear = true;

    try
    {
      waitImage = Image.createImage("/wait.png");
    }
    catch (IOException e)
    {
    }

    while (running)
    {
      repaint();
      serviceRepaints();

      try
      {
        Thread.sleep(500);
        // frameIndex cycles 0 to 3 through the & 3 mask.
        frameIndex = ((frameIndex + 1) & 3);
      }
      catch (InterruptedException ie)
      {
        System.out.println(ie);
      }
    }

    waitImage = null;
  }

  public void ready()
  {
    running = false;
    waitImage = null;
    loading = false;
  }

  public void showProgress(boolean isLoading)
  {
    loading = isLoading;
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == exitCommand)
    {
      running = false;
      midlet.onQuitRequested();
    }
  }
}
