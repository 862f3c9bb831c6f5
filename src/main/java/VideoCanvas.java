/*
 * Shows decoded video frames centred on a black canvas, with optional text at the top left and a
 * progress bar while the midlet's stream buffers. setDimensions must give the frame size before
 * drawFrame, which paints at once because the decoder reuses its buffer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * VideoCanvas -- draws the decoded frames of a video, centred
 */
class VideoCanvas extends Canvas implements CommandListener
{
  private VideoMIDlet midlet;
  private short[] frame;
  private int frameWidth;
  private int frameHeight;
  private String overlayText;
  private Command backCommand;

  public VideoCanvas(VideoMIDlet m)
  {
    midlet = m;

    backCommand = new Command(Strings.BACK, Command.BACK, 1);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public void setDimensions(int width, int height)
  {
    frameWidth = width;
    frameHeight = height;
  }

  public void setOverlayText(String text)
  {
    overlayText = text;
  }

  /**
   * Draws the frame before it returns, as the decoder reuses its buffer.
   */
  public void drawFrame(short[] decodedFrame)
  {
    frame = decodedFrame;
    repaint();
    // Blocks until paint has run.
    serviceRepaints();
  }

  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (frame != null)
    {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // The shift halves the spare space: a 128-wide frame on a 176-wide screen starts at x = 24.
      dg.drawPixels(frame, false, 0, frameWidth,
                    (getWidth() - frameWidth) >> 1,
                    (getHeight() - frameHeight) >> 1,
                    frameWidth, frameHeight, 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    g.setColor(0xffffff);
    if (overlayText != null)
    {
      g.drawString(overlayText, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the buffering progress of a stream.
    VideoStream stream = midlet.videoStream;
    // Buffering is in thousandths; with no stream it counts as full, so no bar is drawn.
    int buffering = (stream != null) ? stream.getBuffering() : 1000;
    if (buffering < 1000)
    {
      int border = getWidth() / 10;
      g.drawRect(border, getHeight() - 12, getWidth() - border * 2, 9);
      // Screen 176 wide: border 17, inner width 138, so 500 fills 69 pixels.
      g.fillRect(border + 2, getHeight() - 10,
                 (getWidth() - border * 2 - 4) * buffering / 1000, 6);
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == backCommand)
    {
      VideoStream stream = midlet.videoStream;
      if (stream != null)
      {
        stream.stopStream();
      }
    }
  }
}
