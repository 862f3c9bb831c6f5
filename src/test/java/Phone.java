import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Phone -- runs the real MIDlet in MicroEmulator's headless mode and works
 * it as a user would. Its HTTP server on 127.0.0.1, reached through the
 * proxy settings, stands for the portal's host and answers Range requests.
 */
class Phone implements HttpHandler, DisplayRepaintListener {
    static VideoMIDlet midlet;
    static Hashtable files = new Hashtable();
    static Vector requests = new Vector();
    /** How many of the next requests the server drops before it answers. */
    static int dropped;
    /** For a path, how many bytes of the file go out before the connection drops. */
    static Hashtable cuts = new Hashtable();
    /** The classes of the screens shown, each one that differs from the one before. */
    static Vector screens = new Vector();
    /** The video frames shown, each one that differs from the one before, as in quadrants(). */
    static Vector frames = new Vector();

    /**
     * The emulator and the server start once per JVM. Later calls only wait for the list, so every
     * test shares one MIDlet.
     */
    static VideoMIDlet start() throws Exception {
        if (midlet == null) {
            // Port 0 takes any free port. The proxy properties then send every HTTP request of the
            // MIDlet here, whatever host its URL names.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new Phone());
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            Headless.main(new String[] {"--usesystemclassloader", "VideoMIDlet"});
            midlet = (VideoMIDlet) MIDletBridge.getCurrentMIDlet();
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            // The display component is private to the device display, so it is taken by reflection
            // to watch every picture painted.
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new Phone());
        }
        waitFor(VideoURLForm.class);
        return midlet;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Every request is logged, dropped ones too, as its path or as path and Range header.
        requests.addElement(range == null ? path : path + " " + range);
        if (dropped > 0) {
            dropped--;
            // Throwing from the handler closes the connection with no response.
            throw new IOException("dropped");
        }
        byte[] body = (byte[]) files.get(path);
        Integer cut = (Integer) cuts.get(path);
        if (cut != null) {
            // Length 0 sends a chunked body, so no length tells the client of the cut. The throw
            // then breaks the connection off.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, cut.intValue());
            ex.getResponseBody().flush();
            throw new IOException("dropped");
        }
        int code = (body == null) ? 404 : 200;
        if (body != null && range != null) {
            int dash = range.indexOf('-');
            // The header reads "bytes=from-to", and "bytes=" takes 6 characters. For a 9776-byte
            // file, "bytes=9216-10239" gives 206 with bytes 9216 to 9775 and "bytes
            // 9216-9775/9776".
            int from = Integer.parseInt(range.substring(6, dash));
            int to = Math.min(Integer.parseInt(range.substring(dash + 1)), body.length - 1);
            // A range that starts at or past the end gets 416.
            code = 416;
            if (from < body.length) {
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                byte[] part = new byte[to + 1 - from];
                System.arraycopy(body, from, part, 0, part.length);
                body = part;
            }
        }
        if (code >= 400) {
            body = null;
        }
        // Length -1 sends no body, and error codes carry none.
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** The bytes of a resource on the class path, or of a file where none is. */
    static byte[] read(String name) throws IOException {
        // The class path is tried first, then the name as a file from the working directory.
        InputStream in = Phone.class.getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for the phone to show a screen of that class. */
    static Displayable waitFor(Class kind) throws InterruptedException {
        Displayable d = current();
        // 1000 waits of 10 ms make the 10 s.
        for (int i = 0; i < 1000 && !kind.isInstance(d); i++) {
            Thread.sleep(10);
            d = current();
        }
        if (!kind.isInstance(d)) {
            throw new AssertionError("shows " + d + ", not a " + kind.getName());
        }
        return d;
    }

    /** Waits up to 10 s for the list to show that many entries. */
    static VideoURLForm waitForList(int entries) throws InterruptedException {
        // Each round first needs the list on screen, itself waited for up to 10 s.
        for (int i = 0; i < 1000 && ((List) waitFor(VideoURLForm.class)).size() != entries; i++) {
            Thread.sleep(10);
        }
        return (VideoURLForm) waitFor(VideoURLForm.class);
    }

    /** Selects the list's entry of that text, as the phone's select key does. */
    static void select(String entry) throws Exception {
        List list = (List) waitFor(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // This goes through the display access, as a key press would, so the MIDlet's own
                // command listener runs.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Plays the entry to its end, with no error on the way. */
    static void play(String entry) throws Exception {
        // Both are cleared first, so they hold only this play.
        frames.removeAllElements();
        screens.removeAllElements();
        select(entry);
        // The canvas and then the list again mark a play to its end. An error screen between them
        // is found in screens.
        waitFor(VideoCanvas.class);
        waitFor(VideoURLForm.class);
        // These are class names without a package, as repaintInvoked records them.
        if (screens.contains("ErrorNotifier")) {
            throw new AssertionError(entry + " showed an error");
        }
    }

    /** The commands on a screen, by their labels. */
    static Hashtable commands(Displayable d) throws Exception {
        // getCommands is not public, so it is reached by reflection. A label used twice keeps only
        // its last command.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector all = (Vector) getCommands.invoke(d);
        Hashtable byLabel = new Hashtable();
        for (int i = 0; i < all.size(); i++) {
            byLabel.put(((Command) all.elementAt(i)).getLabel(), all.elementAt(i));
        }
        return byLabel;
    }

    /** Presses the soft key of the command with that label, once the current screen has it. */
    static void press(String label) throws Exception {
        // Commands can be added after the screen shows, so the label is waited for up to 10 s.
        for (int i = 0; i < 1000 && !commands(current()).containsKey(label); i++) {
            Thread.sleep(10);
        }
        Displayable d = current();
        Command c = (Command) commands(d).get(label);
        if (c == null) {
            throw new AssertionError(d + " has no command " + label);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
    }

    /** Sees every picture that the phone's screen shows. */
    public void repaintInvoked(MutableImage screen) {
        String name = current().getClass().getName();
        // Repaints of the same screen add nothing. Screens A, A, B, A record A, B, A.
        if (screens.isEmpty() || !screens.lastElement().equals(name)) {
            screens.addElement(name);
        }
        String frame = quadrants(screen);
        // Only pictures on the video canvas count, and a repeat of the last frame adds nothing.
        if (current() instanceof VideoCanvas && frame != null
            && (frames.isEmpty() || !frames.lastElement().equals(frame))) {
            frames.addElement(frame);
        }
    }

    /**
     * The colours at the centres of the quadrants of the frame on the screen,
     * found as the box of the pure colours other than white; null for none.
     */
    static String quadrants(MutableImage screen) {
        int w = screen.getWidth();
        int h = screen.getHeight();
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        // The box starts empty, with right at -1, so right < 0 means no pixel matched.
        int left = w, top = h, right = -1, bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i] & 0xffffff;
            if (p == 0xff0000 || p == 0x00ff00 || p == 0x0000ff || p == 0xffff00) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
                top = Math.min(top, i / w);
                bottom = Math.max(bottom, i / w);
            }
        }
        if (right < 0) {
            return null;
        }
        String frame = "";
        // Samples are taken at a quarter and three quarters of the box, row by row. That gives
        // four colours for a frame of four flat quadrants.
        for (int y = top + (bottom - top) / 4; y < bottom; y += (bottom - top) / 2) {
            for (int x = left + (right - left) / 4; x < right; x += (right - left) / 2) {
                // Bit 24 keeps the leading zeros: 0x00ff00 becomes "100ff00", cut to "00ff00".
                frame += Integer.toHexString(0x1000000 | (pixels[y * w + x] & 0xffffff)).substring(1) + " ";
            }
        }
        return frame.trim();
    }
}
