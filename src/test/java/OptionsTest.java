/*
 * Tests the options through the emulated phone. A fresh start has tight memory on and frame rate
 * off. With frame rate on, a streamed video from a served playlist ends on a four-line statistics
 * screen. That test turns the option off again at its end, so later tests in the same emulator see
 * the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * The options, and the statistics that "Show frame rate" adds at a video's end.
 */
public class OptionsTest {

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void optionsStartAtTheirDefaults() throws Exception {
        VideoURLForm list = Phone.waitForList(2);
        assertTrue(list.getOption(VideoURLForm.OPTION_TIGHT_MEMORY));
        assertFalse(list.getOption(VideoURLForm.OPTION_SHOW_FPS));
    }

    @Test
    public void showFrameRateShowsTheStatisticsOfTheVideoAtItsEnd() throws Exception {
        setShowFrameRate(true);
        // The portal playlist holds one video, fetched as a stream in chunks of size 1, two at a
        // time.
        Phone.files.put("/stream.mvq", Phone.read("stubs/portal/clips/stream.mvq"));
        Phone.files.put("/serviceportal", ("<playlist v=\"2.0\">\n<data b=\"http://portal.example/\" t=\"Portal\"/>\n"
                                           + "<video t=\"Streamed\" chunk=\"1\" count=\"2\">\n<location l=\"stream.mvq\"/>\n"
                                           + "</video>\n</playlist>\n").getBytes());
        Phone.select("Oplayer Online");
        Phone.waitForList(1);
        Phone.select("Streamed");
        Form stats = (Form) Phone.waitFor(StatsDisplay.class);
        String[] lines = ((StringItem) stats.get(0)).getText().split("\n");
        assertEquals(4, lines.length);
        // The first line carries the frame rate and the last the bandwidth; each must be non-zero
        // for the video to have played.
        assertTrue(lines[0], lines[0].startsWith("fps ") && !lines[0].equals("fps 0"));
        assertTrue(lines[3], lines[3].startsWith("bw ") && !lines[3].equals("bw 0"));

        // Back leaves the statistics for the portal list; a second back returns to the two-entry
        // start list.
        Phone.press(Strings.BACK);
        Phone.waitFor(VideoURLForm.class);
        Phone.press(Strings.BACK);
        Phone.waitForList(2);
        setShowFrameRate(false);
    }

    /** Checks or unchecks "Show frame rate" on the options, from the list and back. */
    static void setShowFrameRate(boolean show) throws Exception {
        Phone.waitFor(VideoURLForm.class);
        Phone.press(Strings.OPTIONS);
        Form options = (Form) Phone.waitFor(Form.class);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(VideoURLForm.OPTION_SHOW_FPS, show);
        Phone.press(Strings.BACK);
        Phone.waitFor(VideoURLForm.class);
    }
}
