/*
 * Plays the JAR's sample clip on the emulated phone. The tests check the start list, the frames
 * shown, stopping with back, and playing on after a pause. They also check how header faults in
 * served clips are reported. Phone records each distinct picture as the colours of its four
 * quadrants. In the sample's four frames, the red, green, blue and yellow quadrants move one place
 * each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the JAR's clip and a clip that the player refuses.
 */
public class PlayerTest {

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheStartPlaylist() throws Exception {
        VideoURLForm list = Phone.waitForList(2);
        assertEquals("Oplayer", list.getTitle());
        assertEquals("Sample clip", list.getString(0));
        assertEquals("Oplayer Online", list.getString(1));
        // The start list is the outermost level, so it offers Exit.
        assertTrue(Phone.commands(list).containsKey(Strings.EXIT));
    }

    @Test
    public void jarClipPlaysItsFramesThenTheListComesBack() throws Exception {
        Phone.play("Sample clip");
        // Each string reads top-left, top-right, bottom-left, bottom-right. From one frame to the
        // next every colour moves one place back, e.g. red leaves the first place for the last.
        assertEquals("[ff0000 00ff00 0000ff ffff00, 00ff00 0000ff ffff00 ff0000, "
                     + "0000ff ffff00 ff0000 00ff00, ffff00 ff0000 00ff00 0000ff]", Phone.frames.toString());
    }

    @Test
    public void backOnTheVideoStopsIt() throws Exception {
        Phone.frames.removeAllElements();
        Phone.select("Sample clip");
        Phone.waitFor(VideoCanvas.class);
        Phone.press(Strings.BACK);
        Phone.waitFor(VideoURLForm.class);
        // Fewer than the clip's four frames means back stopped it before its end.
        assertTrue(Phone.frames.toString(), Phone.frames.size() < 4);
    }

    @Test
    public void pausedVideoPlaysOnWhenThePhoneStartsTheMidletAgain() throws Exception {
        Phone.frames.removeAllElements();
        Phone.select("Sample clip");
        Phone.waitFor(VideoCanvas.class);
        // The emulator's pause reaches pauseApp, which pauses the stream: over the next second the
        // frame count must not grow, and the canvas stays up.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(1000);
        int frames = Phone.frames.size();
        Thread.sleep(1000);
        assertEquals(frames, Phone.frames.size());
        assertTrue(Phone.current() instanceof VideoCanvas);
        // startApp resumes the same stream, which plays to its end, so the count reaches all four
        // frames.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(VideoURLForm.class);
        assertEquals(4, Phone.frames.size());
    }

    @Test
    public void playlistLinkToTheStartPlaylistShowsItWithThePortalEntry() throws Exception {
        // The portal's only entry links back to the start playlist in the JAR; two backs then
        // unwind the lists opened on the way.
        Phone.files.put("/serviceportal", ("<playlist v=\"2.0\">\n<data t=\"Portal\"/>\n<list t=\"Start\">\n"
                                           + "<location l=\"file://permanent.mvp\"/>\n</list>\n</playlist>\n").getBytes());
        Phone.select("Oplayer Online");
        Phone.waitForList(1);
        Phone.select("Start");
        assertEquals("Oplayer Online", Phone.waitForList(2).getString(1));
        Phone.press(Strings.BACK);
        Phone.waitForList(1);
        Phone.press(Strings.BACK);
        Phone.waitForList(2);
    }

    @Test
    public void clipsThatBreakTheHeaderRulesShowTheInvalidStreamErrorThenTheList() throws Exception {
        // after the packet's 10 bytes: width at 3, format version at 9, encoder at 13, stream at 17
        serve("/format7.mvq", 19, 7);
        serve("/wide.mvq", 13, 129);
        serve("/encoder52.mvq", 24, 2);
        serve("/stream2.mvq", 27, 2);
        // format55 has 5 at byte 20 as well as at byte 19, and unlike the four above it plays all
        // its frames.
        byte[] format55 = serve("/format55.mvq", 19, 5);
        format55[20] = 5;
        Phone.files.put("/serviceportal", ("<playlist v=\"2.0\">\n<data b=\"http://portal.example/\" t=\"Portal\"/>\n"
                                           + entry("format7") + entry("wide") + entry("encoder52") + entry("stream2")
                                           + entry("format55") + "</playlist>\n").getBytes());
        Phone.select("Oplayer Online");
        Phone.waitForList(5);
        String[] invalid = {"format7", "wide", "encoder52", "stream2"};
        // Each faulty clip shows the invalid-stream message and then returns to the list by
        // itself, ready for the next one.
        for (int i = 0; i < invalid.length; i++) {
            Phone.select(invalid[i]);
            Form error = (Form) Phone.waitFor(ErrorNotifier.class);
            assertEquals(invalid[i], Strings.INVALID_STREAM, ((StringItem) error.get(0)).getText());
            Phone.waitFor(VideoURLForm.class);
        }
        Phone.play("format55");
        assertEquals(4, Phone.frames.size());
        // One back leaves the portal list for the two-entry start list.
        Phone.press(Strings.BACK);
        Phone.waitForList(2);
    }

    /** Serves the JAR's clip with one byte changed. */
    static byte[] serve(String path, int offset, int value) throws Exception {
        // The clip is read again for each call, so each served path differs from the JAR's clip by
        // its own single byte.
        byte[] clip = Phone.read("/sample.mvq");
        clip[offset] = (byte) value;
        Phone.files.put(path, clip);
        return clip;
    }

    static String entry(String name) {
        // A video entry whose title and relative location both come from the name, e.g. "wide"
        // plays "wide.mvq".
        return "<video t=\"" + name + "\">\n<location l=\"" + name + ".mvq\"/>\n</video>\n";
    }
}
