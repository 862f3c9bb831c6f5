/*
 * Tests playlists and videos fetched from the portal through Phone's local HTTP server. Before
 * each test, every path is served, the portal list of four entries is opened, and the request log
 * is cleared. As a result, assertions on Phone.requests see only what the test itself caused. Each
 * test ends by pressing back down to the two-entry start list, since all tests share one emulated
 * MIDlet. The cases cover navigation, whole and chunked downloads, retries after dropped
 * connections, cut-off downloads, a message before a video, error messages, and chunk defaults set
 * by a playlist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * Playlists and videos over HTTP, from "Oplayer Online" on.
 */
public class PortalTest {

    /**
     * The data element's b is the base for relative locations. The pre text becomes a message
     * shown before the video that follows it.
     */
    static final String PORTAL = "<playlist v=\"2.0\">\n"
        + "<data b=\"http://portal.example/\" t=\"Portal\"/>\n"
        + "<video t=\"Downloaded\">\n<location l=\"clip.mvq\"/>\n</video>\n"
        + "<video t=\"Streamed\" chunk=\"1\" count=\"2\">\n<location l=\"stream.mvq\"/>\n</video>\n"
        + "<pre>Play it?</pre>\n"
        + "<video t=\"With a message\">\n<location l=\"clip.mvq\"/>\n</video>\n"
        + "<list t=\"More\">\n<location l=\"more\"/>\n</list>\n"
        + "</playlist>\n";

    /**
     * Six entries, each failing in its own way except Rules: a missing clip as a download and as a
     * stream, a missing playlist, an empty one and one of version 1.0.
     */
    static final String MORE = "<playlist v=\"2.0\">\n<data t=\"More\"/>\n"
        + "<video t=\"Missing\">\n<location l=\"http://portal.example/missing.mvq\"/>\n</video>\n"
        + "<list t=\"Missing list\">\n<location l=\"http://portal.example/nolist\"/>\n</list>\n"
        + "<list t=\"Empty\">\n<location l=\"http://portal.example/empty\"/>\n</list>\n"
        + "<video t=\"Missing stream\" chunk=\"1\" count=\"2\">\n"
        + "<location l=\"http://portal.example/missing.mvq\"/>\n</video>\n"
        + "<list t=\"Old version\">\n<location l=\"http://portal.example/old\"/>\n</list>\n"
        + "<list t=\"Rules\">\n<location l=\"http://portal.example/rules\"/>\n</list>\n"
        + "</playlist>\n";

    /** Chunk and count for every video, one that has its own, and a link into the JAR. */
    static final String RULES = "<playlist v=\"2.0\">\n"
        + "<data b=\"http://portal.example/\" t=\"Rules\" chunk=\"2\" count=\"3\"/>\n"
        + "<video t=\"Default chunks\">\n<location l=\"clip.mvq\"/>\n</video>\n"
        + "<video t=\"Own chunk\" chunk=\"1\">\n<location l=\"clip.mvq\"/>\n</video>\n"
        + "<video t=\"From the phone\">\n<location l=\"file://sample.mvq\"/>\n</video>\n"
        + "</playlist>\n";

    @Before
    public void openThePortal() throws Exception {
        Phone.start();
        // Every path the tests reach is served before the portal opens; absolute portal.example
        // locations reach this same server, since it stands as the proxy.
        Phone.files.put("/serviceportal", PORTAL.getBytes());
        Phone.files.put("/more", MORE.getBytes());
        Phone.files.put("/empty", "<playlist v=\"2.0\">\n<data t=\"Empty\"/>\n</playlist>\n".getBytes());
        Phone.files.put("/old", "<playlist v=\"1.0\">\n<list t=\"Old\">\n<location l=\"more\"/>\n</list>\n</playlist>\n".getBytes());
        Phone.files.put("/rules", RULES.getBytes());
        Phone.files.put("/clip.mvq", Phone.read("/sample.mvq"));
        Phone.files.put("/stream.mvq", Phone.read("stubs/portal/clips/stream.mvq"));
        Phone.select("Oplayer Online");
        // Four entries: the pre element adds none of its own to the list.
        Phone.waitForList(4);
        // Cleared so each test's log starts empty, without the portal's own request.
        Phone.requests.removeAllElements();
    }

    /** Back to the start list, one playlist at a time. */
    static void backToTheStart(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Waits for a list before each press, so back lands on it and not on a wait screen.
            Phone.waitFor(VideoURLForm.class);
            Phone.press(Strings.BACK);
        }
        Phone.waitForList(2);
    }

    @Test
    public void playlistFillsTheListAndBackRestoresTheOneBefore() throws Exception {
        VideoURLForm list = (VideoURLForm) Phone.current();
        assertEquals("Portal", list.getTitle());
        assertEquals("Downloaded", list.getString(0));
        assertEquals("Streamed", list.getString(1));
        assertEquals("With a message", list.getString(2));
        assertEquals("More", list.getString(3));
        // Entries of one kind share one icon object, so the two videos have the same image and the
        // list has another.
        assertSame(list.getImage(0), list.getImage(2));
        assertNotSame(list.getImage(0), list.getImage(3));
        assertTrue(Phone.commands(list).containsKey(Strings.BACK));
        // A nested playlist offers Back in place of the start list's Exit.
        assertFalse(Phone.commands(list).containsKey(Strings.EXIT));

        Phone.select("More");
        Phone.waitForList(6);
        assertEquals("More", list.getTitle());
        // Only the linked playlist was fetched.
        assertEquals("[/more]", Phone.requests.toString());

        Phone.press(Strings.BACK);
        Phone.waitForList(4);
        assertEquals("Portal", list.getTitle());
        // Back restores the earlier entries as well as the title.
        assertEquals("With a message", list.getString(2));
        backToTheStart(1);
        assertTrue(Phone.commands(list).containsKey(Strings.EXIT));
        assertFalse(Phone.commands(list).containsKey(Strings.BACK));
    }

    @Test
    public void downloadedClipPlaysToItsEnd() throws Exception {
        Phone.play("Downloaded");
        assertEquals("[/clip.mvq]", Phone.requests.toString());
        assertEquals(4, Phone.frames.size());
        backToTheStart(1);
    }

    @Test
    public void streamedClipPlaysToItsEndInChunks() throws Exception {
        Phone.play("Streamed");
        // 9776 bytes in chunks of 1 KiB, 2 of them buffered
        assertEquals(10, Phone.requests.size());
        assertEquals("/stream.mvq bytes=0-1023", Phone.requests.firstElement());
        assertEquals("/stream.mvq bytes=9216-10239", Phone.requests.lastElement());
        backToTheStart(1);
    }

    @Test
    public void playlistIsAskedForAgainAfterANetworkError() throws Exception {
        // The server fails the next three requests, so the playlist arrives only because the
        // MIDlet asks again and its fourth request is answered.
        Phone.dropped = 3;
        Phone.select("More");
        assertEquals(6, Phone.waitForList(6).size());
        backToTheStart(2);
    }

    @Test
    public void streamedClipCutShortEndsAfterItsLastWholeFrame() throws Exception {
        // The clip keeps 9200 of its 9776 bytes; play fails the test if an error screen showed on
        // the way.
        byte[] cut = new byte[9200];
        System.arraycopy(Phone.read("stubs/portal/clips/stream.mvq"), 0, cut, 0, cut.length);
        Phone.files.put("/stream.mvq", cut);
        Phone.play("Streamed");
        backToTheStart(1);
    }

    @Test
    public void downloadThatBreaksOffShowsAnErrorThenTheList() throws Exception {
        // between two packets, then within a frame's payload
        int[] cuts = {64, 100};
        for (int i = 0; i < cuts.length; i++) {
            // The server sends that many bytes of the clip, then drops the connection.
            Phone.cuts.put("/clip.mvq", new Integer(cuts[i]));
            assertError("Downloaded", Strings.INVALID_STREAM);
        }
        // Cleared so later downloads of the clip arrive whole.
        Phone.cuts.clear();
        backToTheStart(1);
    }

    @Test
    public void messageComesFirstWithOkAndCancel() throws Exception {
        Phone.select("With a message");
        Form message = (Form) Phone.waitFor(StatsDisplay.class);
        assertEquals("Play it?", ((StringItem) message.get(0)).getText());
        // Cancel returns to the list without fetching the clip.
        Phone.press(Strings.CANCEL);
        Phone.waitFor(VideoURLForm.class);
        assertTrue(Phone.requests.isEmpty());

        Phone.select("With a message");
        Phone.waitFor(StatsDisplay.class);
        Phone.frames.removeAllElements();
        // OK starts the video, which fetches the clip once and shows all four frames.
        Phone.press(Strings.OK);
        Phone.waitFor(VideoCanvas.class);
        Phone.waitFor(VideoURLForm.class);
        assertEquals("[/clip.mvq]", Phone.requests.toString());
        assertEquals(4, Phone.frames.size());
        backToTheStart(1);
    }

    @Test
    public void errorsShowTheirMessageThenTheList() throws Exception {
        Phone.select("More");
        Phone.waitForList(6);
        assertError("Missing", Strings.STREAM_NOT_FOUND);
        assertError("Missing stream", Strings.STREAM_NOT_FOUND);
        // Stream errors leave the list as it was, with all six entries.
        assertEquals(6, ((VideoURLForm) Phone.current()).size());

        assertError("Missing list", Strings.PLAYLIST_NOT_FOUND);
        // A missing playlist leaves an empty level that still offers Back, which returns to the
        // six entries.
        VideoURLForm list = Phone.waitForList(0);
        assertTrue(Phone.commands(list).containsKey(Strings.BACK));
        Phone.press(Strings.BACK);
        Phone.waitForList(6);

        // An empty playlist also leaves a level of its own to go back from.
        assertError("Empty", Strings.PLAYLIST_ERROR);
        assertTrue(Phone.commands(Phone.current()).containsKey(Strings.BACK));
        Phone.press(Strings.BACK);
        Phone.waitForList(6);

        assertError("Old version", Strings.PLAYLIST_ERROR);
        // Three backs, as the failed old-version playlist left a level above More, like the two
        // failed playlists before it.
        backToTheStart(3);
    }

    @Test
    public void playlistDefaultsChunksForItsVideosAndLinksIntoTheJarStayThere() throws Exception {
        Phone.select("More");
        Phone.waitForList(6);
        Phone.select("Rules");
        Phone.waitForList(3);
        Phone.requests.removeAllElements();
        Phone.play("Default chunks");
        // The playlist's default chunk of 2 gives one request for bytes 0 to 2047.
        assertEquals("[/clip.mvq bytes=0-2047]", Phone.requests.toString());
        Phone.requests.removeAllElements();
        Phone.play("Own chunk");
        // The video's own chunk of 1 overrides the default: bytes 0 to 1023.
        assertEquals("[/clip.mvq bytes=0-1023]", Phone.requests.toString());
        Phone.requests.removeAllElements();
        Phone.play("From the phone");
        assertTrue(Phone.requests.isEmpty());
        assertEquals(4, Phone.frames.size());
        backToTheStart(3);
    }

    /** Selects the entry and sees the error message, then the list. */
    static void assertError(String entry, String error) throws Exception {
        // The notifier's first item holds the message; the list then comes back by itself, with no
        // key press.
        Phone.select(entry);
        Form notifier = (Form) Phone.waitFor(ErrorNotifier.class);
        assertEquals(error, ((StringItem) notifier.get(0)).getText());
        Phone.waitFor(VideoURLForm.class);
    }
}
