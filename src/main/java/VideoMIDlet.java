/*
 * Drives the MIDlet's screens: the splash and the start playlist load side by side, and the list
 * form appears once both have finished, in either order. The synchronized splashDone and
 * playlistReady meet through two flags to make that happen. Opening an entry shows a wait screen,
 * builds a canvas and a stream, and the stream then calls back to size and show the canvas, hand
 * over decoded frames, and report its end or an error. Only one wait screen runs at a time. The
 * lifecycle calls pause, resume or stop whatever stream is current.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * VideoMIDlet -- the start: shows the splash, the playlists and the videos
 */
public class VideoMIDlet extends MIDlet
{
  /** Set once the GPRS error of a failed playlist has been passed over. */
  public boolean SystemGPRSErrorShown = false;

  /**
   * The stream of the video now playing: set by openUrl, set to null by doneDecoding and
   * notifyStreamError; other threads read it once into a local copy.
   */
  VideoStream videoStream;

  private Splash splash;
  /**
   * Read and written with playlistLoaded under the object lock, so the list form is shown by
   * whichever of the two events comes second.
   */
  private boolean splashDone;
  private boolean playlistLoaded;
  private VideoURLForm urlForm;
  /**
   * The wait screen whose own thread is now running, or null; replaced and ended only under the
   * object lock.
   */
  private WaitCanvas waitCanvas;
  private VideoCanvas videoCanvas;

  public void startApp()
  {
    // The first call builds the splash and the start form; later calls follow a pauseApp, so they
    // only resume a stream if one is playing.
    if (splash == null)
    {
      splash = new Splash(this);
      show(splash);
      // The splash runs on its own thread, so startApp returns at once.
      new Thread(splash).start();
      // The form gets the start playlist's location inside the JAR; its loading may end before or
      // after the splash.
      urlForm = new VideoURLForm(this, "file://permanent.mvp");
    }
    else
    {
      VideoStream stream = videoStream; // the decoder thread may clear it
      if (stream != null)
      {
        stream.play();
      }
    }
  }

  public void pauseApp()
  {
    VideoStream stream = videoStream; // the decoder thread may clear it
    if (stream != null)
    {
      stream.pause();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    VideoStream stream = videoStream; // the decoder thread may clear it
    if (stream != null)
    {
      stream.stopStream();
    }
  }

  private void show(Displayable d)
  {
    Display.getDisplay(this).setCurrent(d);
  }

  private synchronized void showWait(String message, boolean progress)
  {
    // Any wait screen still running is ended first, so no two wait threads are left going at once.
    endWait();
    waitCanvas = new WaitCanvas(this);
    waitCanvas.setMessage(message);
    waitCanvas.showProgress(progress);
    show(waitCanvas);
    new Thread(waitCanvas).start();
  }

  private synchronized void endWait()
  {
    if (waitCanvas != null)
    {
      waitCanvas.ready();
      waitCanvas = null;
    }
  }

  public synchronized void splashDone()
  {
    splashDone = true;
    // Example: if the playlist loaded during the splash, the form shows now; otherwise a wait
    // screen covers the gap until playlistReady ends it and shows the form.
    if (playlistLoaded)
    {
      show(urlForm);
    }
    else
    {
      showWait(null, false);
    }
  }

  public synchronized void playlistReady()
  {
    playlistLoaded = true;
    // Ends the wait screen that splashDone may have put up; if the splash is still on, the form is
    // left for splashDone to show.
    endWait();
    if (splashDone)
    {
      show(urlForm);
    }
  }

  public void playlistWait()
  {
    showWait(null, false);
  }

  public void openUrl(String url, String title)
  {
    showWait(title, url.startsWith("stream://"));
    // The canvas is made before the stream, since the stream may call back into
    // setCanvasDimensions and frameDecoded, which draw on it.
    videoCanvas = new VideoCanvas(this);
    videoStream = new VideoStream(this, url, false,
                                  urlForm.getOption(VideoURLForm.OPTION_TIGHT_MEMORY));
  }

  public void setCanvasDimensions(int width, int height)
  {
    videoCanvas.setDimensions(width, height);
  }

  public void showVideoCanvas()
  {
    endWait();
    show(videoCanvas);

    // The screen changes later: wait for it, so that the first frame shows.
    for (int i = 0; i < 100 && !videoCanvas.isShown(); i++)
    {
      try
      {
        // Polls every 10 ms at most 100 times, so the wait lasts about one second at most even if
        // the canvas never shows; an interrupt only cuts one sleep short.
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  public void frameDecoded(short[] frame)
  {
    videoCanvas.drawFrame(frame);
  }

  public void showOverlayText(String text)
  {
    videoCanvas.setOverlayText(text);
    videoCanvas.repaint();
  }

  public void repaintCanvas()
  {
    videoCanvas.repaint();
  }

  public void doneDecoding()
  {
    endWait();
    // With the frame-rate option on, the stream's averages go to a statistics screen; they are
    // read before the field is cleared below.
    if (urlForm.getOption(VideoURLForm.OPTION_SHOW_FPS))
    {
      show(new StatsDisplay(this, videoStream.getAverage100FPS(), videoStream.getAverageMSPF(),
                            videoStream.getAverageMSPScrUpd(), videoStream.getAverage100Bw()));
    }
    else
    {
      show(urlForm);
    }
    videoStream = null;
  }

  public void notifyStreamError(int code)
  {
    endWait();
    // Cleared so the lifecycle methods no longer reach the failed stream.
    videoStream = null;
    ErrorNotifier notifier = new ErrorNotifier(this, code);
    show(notifier);
    new Thread(notifier).start();
  }

  public void notifyErrorDone(int code)
  {
    urlForm.playlistReady();
  }

  public void showUrlForm()
  {
    show(urlForm);
  }

  public void showFormAndStart()
  {
    show(urlForm);
    urlForm.startVideoOrPlayList();
  }

  public void onExitRequested()
  {
    // Any stream is stopped before the platform is told that the MIDlet has ended.
    destroyApp(true);
    notifyDestroyed();
  }

  public void onQuitRequested()
  {
    onExitRequested();
  }

  /**
   * The headers that every request of the program carries.
   */
  public void setRequestProperties(HttpConnection hc) throws IOException
  {
    hc.setRequestProperty("User-Agent", getAppProperty("MIDlet-Name") + "/"
                          + getAppProperty("MIDlet-Version"));
  }

  public long getContentLength(HttpConnection hc)
  {
    return hc.getLength();
  }
}
