import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reader
 *
 * Contains a httpConnection and a chunk buffer. Reads the stream in chunks of chunkSize bytes
 * via range requests, keeps up to chunkCount of them and hands them out as ByteArrayInputStreams.
 */
class Reader extends Thread {
    private Vector buffer; // contains the chunk byte arrays
    public long contentLength = 0;
    private HttpConnection hc;
    private int chunkSize; // size of one chunk in the buffer
    private int chunkCount; // how many chunks can be in the buffer
    private String url; // connection url we read the chunks from
    private boolean running, stopped;
    private int offset;
    public boolean buffering;
    private DataInputStream is;
    private VideoStream vs; // reference to mpv videostream class

    // constructor
    public Reader(String url, VideoStream vs) {
        this.vs = vs;
        String init = url.substring(9); // cut the "stream://" from start

        // read chunk size and count from url string
        chunkSize = Integer.parseInt(init.substring(0, init.indexOf("&"))) *
            1024;

        // Chunks below 1 KB are raised to 1 KB and counts below 2 are raised to 2.
        if (chunkSize < 1024) {
            chunkSize = 1024;
        }

        chunkCount = Integer.parseInt(init.substring(init.indexOf("&") + 1,
                                                     init.indexOf("h")));
        if( chunkCount < 2 ) {
            chunkCount = 2;
        }

        this.url = init.substring(init.indexOf("h"));

        offset = 0;
        running = true;
        buffer = new Vector(chunkCount);
        is = null;
    }

    // http connection thread
    public void run() {
        buffering = false;
        stopped = false;
        is = null;
        outer:

        while (running && !stopped) {
            byte[] b = null;
            // offset is advanced before the request, so retryOffset keeps the start of the chunk
            // in flight and the general catch rewinds to it.
            int retryOffset = offset; // where a failed request asks again
            System.gc();

            try {
                hc = (HttpConnection) Connector.open(url, Connector.READ, false);
                hc.setRequestMethod(HttpConnection.GET);
                vs.controller.setRequestProperties(hc);

                hc.setRequestProperty("Connection", "close");

                //make range request string
                String range = "bytes=" + offset; // bytes 0-x / x+1-2x / ...

                range += "-"; // add -

                // Example: offset 0 and chunkSize 8192 give "bytes=0-8191", and the next request
                // "bytes=8192-16383".
                int fullrange = offset + chunkSize;
                range += fullrange - 1;

                offset += chunkSize; // update offset

                hc.setRequestProperty("Range", range);
                vs.getController().setRequestProperties(hc);
                
                if ((hc != null) &&
                        (((hc.getResponseCode() == HttpConnection.HTTP_OK) ||
                             (hc.getResponseCode() == HttpConnection.HTTP_PARTIAL)))) {
                    contentLength = contentLength +
                        hc.getLength();
                    is = hc.openDataInputStream();
                    b = new byte[chunkSize];

                    try {
                        // readFully fills the whole chunk or throws EOFException; a short read is
                        // the last chunk, queued as a full-size array whose unread tail stays
                        // zero, and the thread then ends.
                        is.readFully(b);
                    } catch (EOFException eofe) {
                        running = false;
                        stopped = true;
                        write(b); // write last chunk (may be only partially filled)
                        b = null;
                        if (is != null) {
                            is.close();
                        }
                        is = null;
                        if (hc != null) {
                            hc.close();
                        }
                        hc = null;

                        return;
                    } catch (IOException e) {
                        b = null;
                        if (is != null) {
                            is.close();
                        }
                        is = null;
                        if (hc != null) {
                            hc.close();
                        }
                        hc = null;

                        // Other read errors rewind offset and request the same chunk again after
                        // two seconds.
                        offset -= chunkSize; // Retry
                        Thread.sleep(2000);
                        continue outer;
                    }

                    write(b);
                    retryOffset = offset;

                    b = null;
                    if (is != null) {
                        is.close();
                    }
                    is = null;
                    if (hc != null) {
                        hc.close();
                    }
                    hc = null;

                } else {
                    // A range-not-satisfiable reply after the first chunk counts as end of data
                    // with no error; any other refusal reports error 0, and waiters on buffer are
                    // woken so getStream can see stopped.
                    boolean end = (offset > chunkSize) && (hc.getResponseCode() == HttpConnection.HTTP_UNSUPPORTED_RANGE); // past the last byte
                    if (hc != null) {
                        hc.close(); hc = null;
                    }
                    running = false;
                    if ((vs != null) && !end) {
                        vs.notifyStreamError(0);
                    }
                    stopped = true;
                    synchronized (buffer) {
                        buffer.notifyAll();
                    }
                    return;
                }
            } catch (Exception e) {
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                    if (hc != null) {
                        hc.close();
                        hc = null;
                    }
                    // Connection errors rewind to the chunk being fetched and retry every two
                    // seconds while running and not stopped.
                    offset = retryOffset;
                    Thread.sleep(2000);
                    System.gc();
                } catch (Exception ignored) {
                }
            }
        } // while
        running = false;
        buffering = false;
        synchronized (buffer) {
            buffer.notifyAll();
        }
    } // run

    // stop connection thread
    public void close() {
        // Only sets the flag: the download loop sees it before its next request, and a write
        // parked in wait is woken by the notify.
        stopped = true;

        synchronized (buffer) {
            buffer.notify();
        }

        System.gc();
    }

    // write from http thread to Buffer ...
    public void write(byte[] b) {
        synchronized (buffer) {
            try {
                // Runs on the download thread while holding buffer, so chunks are queued in
                // download order.
                buffer.addElement(b); // add new chunk to buffer

                if( buffering ) {
                    if(vs != null) {
                        vs.updateProgress();
                    }
                }

                // Buffering ends once the queue is full, the first chunkCount chunks have been
                // requested, or the download has stopped.
                if ((buffer.size() >= chunkCount) ||
                        (offset / chunkSize == chunkCount) || !running || !buffering || stopped) { // are we done buffering?
                    buffering = false;
                }

                buffer.notify(); // notify if VideoStream is waiting

                // A full queue parks the producer until getStream removes a chunk or close or
                // firstFrame notifies; exceptions, including interruption, are swallowed.
                if ((buffer.size() >= chunkCount) && running && !stopped) {
                    if (!buffering) {
                        buffer.wait();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    // called from frame thread to output first frame to diplay
    public void firstFrame() {
        synchronized (buffer) {
            // Buffering turns on only while the download thread is still running; the notify wakes
            // a producer parked in write.
            buffering = running; // no buffering once the whole stream is read
            buffer.notify();
        }
    }

    // getters
    /**
     * Buffering getter
     */
    public int getBuffering() {
        // Result is per mille. Example: chunkCount 4 and chunkSize 8192 with 16384 bytes received
        // give 500; past 32768 bytes the queue fill is used, e.g. 3 chunks give 750.
        if( contentLength <= chunkCount*chunkSize ) {
            return (int) (contentLength*1000/(chunkCount*chunkSize));
        } else if (buffer != null) {
            return buffer.size()*1000 / chunkCount;
        } else {
            return 0;
        }
    }

    /**
     * getStream sub thread
     */
    public ByteArrayInputStream getStream() {
        synchronized (buffer) {
            // Waits once when the queue is empty, or while buffering with fewer than chunkCount
            // chunks queued and requested; after the download has stopped, an empty queue returns
            // null at once.
            if (((buffer.size() < chunkCount) && ((offset / chunkSize) < chunkCount) &&
                     buffering && running) || (buffer.size() == 0)) {
                if (!running && stopped) {
                    if (buffer.size() == 0) {
                        buffering = false;

                        return null;
                    }
                } else {
                    try {
                        // When more than chunkCount chunks have been requested, this wait turns
                        // buffering back on and reports progress.
                        if (((offset / chunkSize) > chunkCount) && !stopped &&
                                running) {
                            buffering = true;
                            vs.updateProgress();
                        }

                        buffer.notify();
                        buffer.wait();
                    } catch (Exception e) {
                        //NullPointerException 
                        //IllegalMonitorStateException
                    }
                } // offset
            }

            System.gc();

            if(buffer.size() == 0) {
                try {
                    // Polls in 500 ms steps until a chunk arrives or the thread has both stopped
                    // and finished running; null then means no data is left.
                    while( (running || !stopped) && (buffer.size() == 0) ) {
                        buffering = false;
                        buffer.notify();
                        buffer.wait(500);
                    }
                } catch (InterruptedException ie) {}

                if (buffer.size() == 0) {
                    buffering = false;
                    return null;
                }
            }

            // The oldest chunk is removed and the producer notified, so a write parked on a full
            // queue can continue.
            ByteArrayInputStream bais = new ByteArrayInputStream
                ((byte[]) buffer.elementAt(0));

            buffer.removeElementAt(0);
            System.gc();
            buffer.notify();

            return bais;
        }
    }
}
