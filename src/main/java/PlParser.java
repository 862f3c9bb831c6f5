/*
 * Fetches a playlist from a jar resource or over HTTP on its own thread and scans it character by
 * character with a numeric state machine. It collects entry URLs, their kind (0 video, 1 list) and
 * any pre text into three parallel vectors that the getters index by position, while titles go
 * straight to the form. parseList(form, url) stores the form and URL and starts the thread; run
 * opens the stream with up to ten retries, parses it, and reports failures to the midlet as error
 * codes. The public state field is -1 after any failure, and release empties the vectors and stops
 * the parse loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * PlParser
 *
 * Parses an XML playlist (version 2.x) and adds
 * entries from the file to form.
 */
public class PlParser extends Thread {
    // reference to main application
    private VideoMIDlet midlet;

    // form the entries are added to
    private VideoURLForm form;
    // url to parse
    private String url;
    private boolean responseFailed = false;

    // strings with the addresses parsed from the xml
    private Vector urls;

    // kinds of urls (video or playlist)
    private Vector kinds;

    // pre Messages
    private Vector preMessages;

    // state
    public int state = 0;

    // flag to stop thread
    boolean stopped;
    /**
     * Stays -1 until getStream sets it: 0 for a jar resource, otherwise the HTTP status; run uses
     * -1 after a failed open to tell a missing reply from a server answer.
     */
    public int responseCode = -1;

    // constructor
    public PlParser(VideoMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Parse list at given url
     */
    public void parseList(VideoURLForm form, String url) {
        // stopped is reset before start so an earlier release does not end the new parse at once;
        // a Thread can be started only once, so each PlParser parses one URL.
        stopped = false;
        this.form = form;
        this.url = url;
        start();
    }

    /**
     * http thread
     */
    public void run() {
        int tries = 0;
        InputStreamReader inputResponse = null;
        InputStream is = null;
        // Starts true so the first loop pass skips parsing and tries to open the stream.
        boolean fetchErrorOccurred = true;

        try {
            state = 0;

            // A pass after a failed or untried open calls getStream, and the following pass parses
            // and breaks; if getStream returns null without throwing, is is null and
            // fetchErrorOccurred false, so the loop ends and the null check below runs.
            do {
                if (!fetchErrorOccurred) {
                    inputResponse = new InputStreamReader(is, "UTF-8");

                    // parse url to reader
                    parseList(form, inputResponse);

                    if (inputResponse != null) {
                        inputResponse.close();
                    }
                    inputResponse = null;
                    break;
                }

                try {
                    // open connection to get inputstream
                    is = getStream(this.url);
                    fetchErrorOccurred = false;
                } catch (IOException e) {
                    // network error occured
                    System.gc();
                    // Each IOException counts as one try; after ten the midlet gets error 6 and
                    // run returns without calling playlistReady.
                    tries++;
                    if (tries >= 10) {
                        form.midlet.notifyStreamError(6);
                        state = -1;
                        return;
                    }
                }
            } while ((is != null) || fetchErrorOccurred);

            // no stream could be opened
            if (is == null) {
                // A responseCode still at -1 means no HTTP reply was read, for example for a
                // scheme getStream does not handle; the first such failure goes through
                // notifyErrorDone and sets the shared flag, later ones through notifyStreamError.
                if (responseCode == -1) {
                    if(!form.midlet.SystemGPRSErrorShown){
                        
                        form.midlet.SystemGPRSErrorShown = true;
                        form.midlet.notifyErrorDone(6);

                    } else {
                        form.midlet.notifyStreamError(6);
                    }
                } else {
                    form.midlet.notifyStreamError(1);
                }

                state = -1;
                return;
            }
        } catch (UTFDataFormatException e) {
            // UTF-8 decoding errors and any other exception report error 5, plain I/O errors
            // report error 1; playlistReady is called in each case.
            form.playlistReady();
            form.midlet.notifyStreamError(5);

            state = -1;
        } catch (IOException e) {
            form.playlistReady();
            form.midlet.notifyStreamError(1);

            state = -1;
        } catch (Exception e) {
            form.playlistReady();
            form.midlet.notifyStreamError(5);

            state = -1;
        }

        // state is -1 after any failure, including getStream rejecting a reply or parseList
        // finding no entries, so playlistReady here runs only on success.
        if (state != -1) {
            form.playlistReady();
        }
    }

    /**
     * Parse given playlist (*.pl) file
     * Add playlist entires to form
     */
    public void parseList(VideoURLForm form, InputStreamReader inputStreamReader) throws Exception {
        String attName = "";
        String attValue = "";
        String base = "";
        String tag = "";
        int chunk = 0;
        int count = 0;
        // chunk and count come from the data tag and act as defaults; streamChunk and streamCount
        // come from a video tag and are reset after each video location, so each video may
        // override the defaults.
        int streamChunk = 0;
        int streamCount = 0;
        int i;

        // Track whether the parser is inside a video or list element; location tags get attribute
        // parsing only inside one of them.
        boolean video = false;
        boolean playlist = false;

        char c;
        String preMessage = "";
        boolean pre = false;

        // The vectors are reused between parses, so they are emptied first; all three grow
        // together, one element per entry.
        if (urls == null) {
            urls = new Vector();
        } else {
            urls.removeAllElements();
        }

        if (kinds == null) {
            kinds = new Vector();
        } else {
            kinds.removeAllElements();
        }
        
        if (preMessages == null) {
            preMessages = new Vector();
        } else {
            preMessages.removeAllElements();
        }
        
        // States: 0 outside a tag, 1 just after '<', 2 reading the tag name, 3 ignoring attributes
        // of unknown tags; 20 to 23 read the playlist tag's version; 40, 60, 80 and 100 mark data,
        // video, location and list tags, where +1 reads an attribute name, +2 expects the opening
        // quote and +3 collects the value.
        while (((i = inputStreamReader.read()) != -1) && (state != -1)
                   && !stopped) {
            c = (char) (i);

            // While inside pre every character is captured, including the closing tag, which is
            // cut off when it ends.
            if (pre) {
                preMessage += c;
            }

            // Example: for <video t="Clip"> the space in state 2 with tag "video" moves to 60, 't'
            // to 61, '=' to 62, the quote to 63, then Clip is collected and the closing quote
            // calls appendVideo("Clip") and returns to 60.
            if ((c == ' ')
                    && !((state == 43) || (state == 63) || (state == 83) || (state == 103))) {
                // spaces outside attribute values end the tag name
                if (state == 2) {
                    if (tag.toLowerCase().equals("playlist")) {
                        state = 20;
                    } else if (tag.toLowerCase().equals("data")) {
                        state = 40;
                    } else if (tag.toLowerCase().equals("video")) {
                        state = 60;
                        video = true;
                    } else if (tag.toLowerCase().equals("location")) {
                        // A location outside video or list stays in state 2, so its attributes are
                        // appended to the tag name and ignored.
                        if ((video == true) || (playlist == true)) {
                            state = 80;
                        }
                    } else if (tag.toLowerCase().equals("list")) {
                        state = 100;
                        playlist = true;
                    } else {
                        state = 3; // ignore attributes;
                    }
                }
            } else if (c == '>') {
                // '>' is checked before any attribute state, so it ends the tag and resets to
                // state 0 wherever it appears.
                if (tag.toLowerCase().equals("/video")) {
                    video = false;
                } else if (tag.toLowerCase().equals("/list")) {
                    playlist = false;
                } else if (tag.toLowerCase().equals("pre")) {
                    pre = true;
                } else if (tag.toLowerCase().equals("/pre")) {
                    pre = false;
                    // tag is "/pre" here, so length plus 2 also removes '<' and '>'; e.g. captured
                    // "Hi</pre>" (8 chars) minus 4 minus 2 leaves "Hi".
                    preMessage = preMessage.substring(0, preMessage.length() - tag.length() - 2);
                }

                state = 0;
            } else if (c == '<') {
                tag = "";
                state = 1;
            } else if ((state == 1) || (state == 2)) {
                state = 2;
                tag += c;
            } else if (state == 20) {
                attName = "" + c;

                // The playlist tag's first attribute must start with 'v'; anything else aborts the
                // parse with state -1.
                if (c == 'v') {
                    state = 21;
                } else {
                    state = -1;
                    throw new Exception();
                }
            } else if ((state == 21) || (state == 41) || (state == 61)
                           || (state == 81) || (state == 101)) {
                if (c == '=') {
                    state++;
                } else {
                    attName += c;
                }
            } else if ((state == 22) || (state == 42) || (state == 62)
                           || (state == 82) || (state == 102)) {
                if (c == '"') {
                    state++;
                    attValue = "";
                } else {
                    state = -1;
                    throw new Exception();
                }
            } else if (state == 23) {
                if (c == '"') {
                    // Only versions beginning with "2." are accepted; the closing quote returns to
                    // state 20 for a further attribute.
                    if (attValue.toLowerCase().startsWith("2.")) {
                        state = 20;
                    } else {
                        state = -1;
                        throw new Exception();
                    }
                } else {
                    attValue = attValue + c;
                }
            } else if ((state == 40) || (state == 60) || (state == 80)
                           || (state == 100)) {
                attName = "";

                // A '/' here, as in a self-closing tag, is skipped without leaving the tag state.
                if (c != '/') {
                    attName = attName + c;
                    state++;
                }
            } else if ((state == 43) || (state == 63) || (state == 83)
                           || (state == 103)) {
                if (c == '"') {
                    // handle attribute
                    if (attName.toLowerCase().equals("b") && (state == 43)) {
                        base = attValue.trim();
                    }

                    else if (attName.toLowerCase().equals("t")) { // print text to form
                        if (state == 63) {
                            form.appendVideo(attValue.trim());
                        } else if (state == 103) {
                            form.appendPlaylist(attValue.trim());
                        } else if (state == 43) {
                            form.setTitle(attValue.trim());
                        }
                    } else if (attName.toLowerCase().equals("l") &&
                                   (state == 83)) { // append link to entries vector

                        if (video == true) {
                            String url = base + attValue.trim();

                            if (!attValue.toLowerCase().startsWith("http://")) {
                                if (attValue.toLowerCase().startsWith(
                                            "file://")) {
                                    url = attValue.trim();
                                }
                            } else {
                                url = attValue.trim();
                            }

                            // set chunk and count
                            if (streamChunk == 0) {
                                streamChunk = chunk;
                            }

                            if (streamCount == 0) {
                                streamCount = count;
                            }

                            if ((streamChunk > 0) && (streamCount > 0)) {
                                if (url.toLowerCase().startsWith("http://")) {
                                    url = "stream://" + streamChunk + "&" + streamCount + url;
                                }
                            }

                            streamChunk = 0;
                            streamCount = 0;

                            // add url
                            urls.addElement(url);
                            kinds.addElement(new Integer(0));
                            preMessages.addElement(preMessage);
                            
                            preMessage = "";
                        } else if (playlist == true) {
                            String url = base + attValue.trim();

                            if (attValue.toLowerCase().startsWith(
                                        "http://")) {
                                url = attValue.trim();
                            }

                            // add url
                            urls.addElement(url);
                            kinds.addElement(new Integer(1));
                            preMessages.addElement(preMessage);
                            
                            preMessage = "";
                        }
                    } else if (attName.toLowerCase().equals("chunk")) {
                        // chunk and count must be decimal integers; any other text throws
                        // NumberFormatException, which run reports as error 5.
                        if (state == 43) {
                            chunk = Integer.parseInt(attValue.trim());
                        } else if ((state == 63) && (video != false)) {
                            streamChunk = Integer.parseInt(attValue.trim());
                        }
                    } else if (attName.toLowerCase().equals("count")) {
                        if (state == 43) {
                            count = Integer.parseInt(attValue.trim());
                        } else if ((state == 63) && (video != false)) {
                            streamCount = Integer.parseInt(attValue.trim());
                        }
                    }

                    // Drops from the value state back to the tag state (43 to 40, 63 to 60 and so
                    // on) so the next attribute can start.
                    state -= 3;
                } else if (c != 0) {
                    attValue = attValue + c;
                }
            }
        }

        // the permanent playlist also gets the online portal entry
        if ("file://permanent.mvp".equals(url)) {
            form.appendPlaylist("Oplayer Online");
            urls.addElement("http://portal.example/serviceportal");
            kinds.addElement(new Integer(1));
            preMessages.addElement("");
            
        } else if (kinds.size() == 0) { // if no data in playlist
            form.midlet.notifyStreamError(5);
            // Setting -1 here keeps run from calling playlistReady.
            state = -1;
        }
    }

    // getters

    /**
     * Getter for url
     */
    public String getUrl(int i) {
        // i must be below the number of parsed entries; the same index addresses isVideo and
        // getPreMessage.
        return (String) urls.elementAt(i);
    }

    /**
     * Is element at i video or playlist
     */
    public boolean isVideo(int i) {
        // Kind 0 marks a video location and kind 1 a list location.
        if (((Integer) kinds.elementAt(i)).intValue() == 0) {
            return true;
        }

        return false;
    }

    public String getPreMessage(int i){
        return (String) preMessages.elementAt(i);
    }
    
    
    // cleanup
    public void release() {
        // stopped ends the parse loop before its next character; the vectors become null, so the
        // getters must not be used after release.
        stopped = true;

        if (urls != null) {
            urls.removeAllElements();
        }

        urls = null;

        if (kinds != null) {
            kinds.removeAllElements();
        }

        kinds = null;

        if (preMessages != null) {
            preMessages.removeAllElements();
        }

        preMessages = null;

        form = null;
    }

    // helper methods
    /**
     * Creates an input stream from given url
     * @param url URL
     * @return input stream or null if url is incorrect
     */
    public InputStream getStream(String url) throws IOException {
        InputStream is = null;
        // check if file is in jar or web
        if (url.startsWith("file://") || url.startsWith("File://")) {
            // get jar stream

            responseCode = 0;
            is = this.getClass().getResourceAsStream(url.substring(6));
        } else if (url.startsWith("http://") || url.startsWith("Http://")) { // get http stream
            HttpConnection hc = (HttpConnection) Connector.open(url, Connector.READ, true);
            hc.setRequestMethod(HttpConnection.GET);
            form.midlet.setRequestProperties(hc);
            hc.setRequestProperty("Connection", "close");
            responseCode = hc.getResponseCode();

            // The stream is opened only for a 200 reply whose length, as reported by the midlet's
            // getContentLength, is at most 10240 bytes; otherwise state becomes -1 and null is
            // returned.
            if ((hc != null) &&
                    (responseCode == HttpConnection.HTTP_OK) && (form.midlet.getContentLength(hc) <= 10*1024)) { // at most 10 KB
                is = hc.openInputStream();
            } else {
                responseFailed = true;
                state = -1;
            }

            // the stream that was opened ends with its connection on MicroEmulator
            if ((hc != null) && (is == null)) {
                // Closed only when no stream is handed back.
                hc.close();
            }

        }

        // Null for schemes other than file and http, missing resources or rejected HTTP replies.
        return is;
    }
}
