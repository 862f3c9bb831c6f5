/*
 * Draws a splash image centred on a full-screen canvas and, when run, forces a paint, holds it for
 * one second and then tells the midlet the splash is over.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash Shows /splash.png centered on screen
 */
class Splash extends FullCanvas implements Runnable {
    private Image splashImage;
    private VideoMIDlet midlet;

    public Splash(VideoMIDlet midlet) {
        this.midlet = midlet;

        // If the image cannot be loaded the field stays null and paint draws nothing.
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (IOException ex) {
        }
    }

    public void paint(Graphics g) {
        if (splashImage != null) {
            DirectUtils.getDirectGraphics(g).drawImage(splashImage,
                                                       (getWidth() - splashImage.getWidth()) / 2,
                                                       (getHeight() - splashImage.getHeight()) / 2,
                                                       0, 0);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has finished, so the image is on screen before
     * the one-second wait starts.
     */
    public void run() {
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            System.out.println(e);
        }

        midlet.splashDone();
    }
}
