import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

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
        assertTrue(Phone.commands(list).containsKey(Strings.EXIT));
    }

    @Test
    public void jarClipPlaysItsFramesThenTheListComesBack() throws Exception {
        Phone.frames.removeAllElements();
        Phone.select("Sample clip");
        Phone.waitFor(VideoCanvas.class);
        Phone.waitFor(VideoURLForm.class);
        assertEquals("[ff0000 00ff00 0000ff ffff00, 00ff00 0000ff ffff00 ff0000, "
                     + "0000ff ffff00 ff0000 00ff00, ffff00 ff0000 00ff00 0000ff]", Phone.frames.toString());
    }

    @Test
    public void clipOfAnotherVersionShowsTheInvalidStreamErrorThenTheList() throws Exception {
        byte[] clip = Phone.read("/sample.mvq");
        clip[19] = 7; // format version 7.0, after the packet's 10 bytes and 9 of the header
        Phone.files.put("/wrong.mvq", clip);
        Phone.files.put("/serviceportal", ("<playlist v=\"2.0\">\n<data b=\"http://portal.example/\" t=\"Portal\"/>\n"
                                           + "<video t=\"Wrong\">\n<location l=\"wrong.mvq\"/>\n</video>\n</playlist>\n").getBytes());
        Phone.select("Oplayer Online");
        Phone.waitForList(1);
        Phone.select("Wrong");
        Form error = (Form) Phone.waitFor(ErrorNotifier.class);
        assertEquals(Strings.INVALID_STREAM, ((StringItem) error.get(0)).getText());
        Phone.waitFor(VideoURLForm.class);
        Phone.press(Strings.BACK);
        Phone.waitForList(2);
    }
}
