/*
 * Plays a packetised video stream on its own thread. The constructor picks a source, creates the
 * decoder and starts run(). run() reads packets until an error, end of data or stopStream(); each
 * packet is two sync bytes, a 4-byte value and a 4-byte little-endian payload length, followed by
 * the payload. The first packet must be a header that parseHeader validates. Later packets carry
 * decoder setup, library data, frames or an end marker, and decoded frames are paced and handed to
 * the controller. Failures clear runThread and set streamError, and run() ends by closing the
 * source and reporting doneDecoding or the error.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class VideoStream extends Thread
{
  private String url;

  private InputStream is;
  private HttpConnection c;
  private Reader r;

  public VideoMIDlet controller;
  public VideoDecoder5312 mvqDecoder;

  private boolean paused;
  private boolean tightMemory;
  public boolean runThread;
  public String debug = "";
  public boolean EOF;
  /**
   * -1 means no error. The code here sets 0, 2, 3 or 4, and run() reports any non-negative value
   * to the controller when it ends.
   */
  public int streamError;
  /**
   * Counts each packet as 10 framing bytes (two sync bytes plus two 4-byte ints) plus its payload,
   * so a 500-byte payload adds 510.
   */
  public int streamBytesRead;
  private int bytesRead;
  private int count = 0;
  private long totalDecodeTime = 0;
  private long totalScrUpdTime = 0;
  private long startTime = 0;
  private long playbackTime = 0;
  private int elapsedTime = 0;

  private int productCode = 0;
  private String encoderName = "";


  public VideoStream(VideoMIDlet m, String url, boolean bypass, boolean tightMemory)
  {
    this.controller = m;
    this.streamError = -1;
    this.r = null;
    if (url.startsWith("stream://"))
    {
      r = new Reader( url, this );
      r.start();
    }
    this.tightMemory = tightMemory;
    try
    {
      this.mvqDecoder = new VideoDecoder5312();
    }
    catch (OutOfMemoryError e)
    {
      // When the decoder cannot be allocated, streamError stays at 2. run() still starts, finds a
      // non-negative error and goes straight to cleanup and reporting.
      streamError = 2;
      runThread = false;
      controller.notifyStreamError(streamError);
    }
    this.url = url;
    this.start();
  }

  public VideoMIDlet getController()
  {
    return controller;
  }

  public void pause()
  {
    paused = true;
  }

  public void notifyStreamError( int error )
  {
    this.streamError = error;
    runThread = false;
  }

  public void play()
  {
    paused = false;
  }

  public boolean isStreaming()
  {
    if (r != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the reader's buffering value while it is still buffering, and that value plus 2000
   * afterwards, e.g. 400 becomes 2400. Without a reader it returns a fixed 1001.
   */
  public int getBuffering()
  {
    if (r != null)
    {
      if (r.buffering)
      {
        return r.getBuffering();
      }
      return r.getBuffering() + 2000;
    }
    return 1001;
  }

  public void updateProgress( )
  {
    controller.repaintCanvas();
  }

  /**
   * Opens or reopens the source and returns null when it cannot. The null check and scheme test
   * use the url field, the open uses the parameter, and the callers here pass that field. Any
   * previous stream and connection are closed first.
   */
  private InputStream openStream(String url) throws IOException
  {
    InputStream stream = null;

    if (this.url == null)
    {
      return null;
    }

    if (!this.url.startsWith("stream://"))
    {
      if (this.is != null)
      {
        this.is.close();
        this.is = null;
      }

      if (c != null)
      {
        c.close();
        c = null;
      }

      // File and HTTP sources are opened once: the url field is cleared on open, so reaching end
      // of data ends playback instead of reopening.
      if (url.startsWith("file://") ||
          url.startsWith("File://"))
      {
        // Handle local file.
        this.url = null;
        stream = getClass().getResourceAsStream(url.substring(6));
      }
      else if (url.startsWith("http://") ||
               url.startsWith("Http://"))
      {
        // Get the remote stream through the Connector class
        boolean retry = true;
        // Up to 10 attempts are made when opening throws. Each failure closes what was opened
        // before retrying, and the tenth sets error 4.
        int tries = 0;

        while (retry)
        {
          try
          {
            c = (HttpConnection) Connector.open( url, Connector.READ, true );
            this.url = null;

            c.setRequestMethod(HttpConnection.GET);
            controller.setRequestProperties(c);

            // A non-200 answer is not retried: it returns null at once with error 0, and the
            // controller is told only if the thread was still running.
            if ( c == null || c.getResponseCode() != HttpConnection.HTTP_OK )
            {
              if (runThread)
              {
                streamError = 0;
                runThread = false;
                controller.notifyStreamError(streamError);
              }
              return null;
            }
            else
            {
              stream = c.openInputStream();
              retry = false;
            }
          }
          catch (Exception e)
          {
            if (stream != null)
            {
              stream.close();
              stream = null;
            }
            if (c != null)
            {
              c.close();
              c = null;
            }
            tries++;
            if (tries >= 10)
            {
              if (runThread)
              {
                streamError = 4;
                runThread = false;
                controller.notifyStreamError(streamError);
              }
              return null;
            }
          }
        }
      }
    }
    else
    {
      if (this.is != null)
      {
        this.is.close();
        this.is = null;
      }
      if (r != null)
      {
        stream = r.getStream();
      }
    }

    return stream;
  }

  /**
   * Fills dst completely, reopening the source whenever a read returns -1. It stops early with no
   * error code when reopening yields null, or with error 3 when a read throws; either way the rest
   * of dst stays zero.
   */
  private void readData(byte[] dst)
  {
    int pos = 0;
    int read = 0;
    while (pos < dst.length && runThread)
    {
      try
      {
        read = -1;
        if (is != null)
        {
          read = is.read(dst, pos, dst.length - pos);
        }
        if (read != -1)
        {
          pos+=read;
          bytesRead += read;
        }
        else
        {
          is = openStream(url);
          if (is == null)
          {
            runThread = false;
            return;
          }
        }
      }
      catch (Exception e)
      {
        streamError = 3;
        runThread = false;
      }
    }

    if (pos == -1)
    {
      EOF = true;
    }

    streamBytesRead += 10;
    streamBytesRead += dst.length;
  }

  public void stopStream()
  {
    runThread = false;
  }

  public void run()
  {
    long ts, pk;
    bytesRead = 0;
    runThread = (streamError < 0); // the constructor or the reader may have failed
    EOF = false;
    paused = false;
    firstPacket = true;

    try
    {
      if (runThread)
      {
        is = openStream(url);
      }
    }
    catch (Exception e)
    {
      controller.notifyStreamError(4);
    }

    count = 0;
    totalDecodeTime = 0;
    totalScrUpdTime = 0;
    while (runThread && !EOF)
    {
      ts = System.currentTimeMillis();

      // Let other threads run.
      Thread.yield();

      // While paused, the loop polls every 500 ms without reading. If that sleep is interrupted,
      // it falls through and reads one packet.
      if (paused)
      {
        try
        {
          Thread.sleep(500);
          continue;
        }
        catch (Exception e)
        {
        }
      }

      byte[] data = null;
      try
      {
        // Each packet starts with byte 127 then byte 126. Either check may clear runThread, which
        // ends the loop before any length is read.
        readSyncMarker(1);
        if (!runThread)
        {
          break;
        }
        readSyncMarker(2);
        if (!runThread)
        {
          break;
        }
        pk = readInt();
        // Both ints are little-endian. A length below 1 ends playback without setting an error
        // code.
        int payloadLength = readInt();
        if (payloadLength < 1)
        {
          runThread = false;
          continue;
        }

        data = new byte[payloadLength];

        readData(data);
      }
      catch (Exception e)
      {
        streamError = 3;
        runThread = false;
      }

      if (runThread)
      {
        processPacket(data);
      }

      // elapsedTime only accumulates once a frame has been decoded, so time spent connecting and
      // reading the header is left out.
      if (frameSeen)
      {
        elapsedTime += System.currentTimeMillis() - ts;
      }
    } // end while

    // close stream
    try
    {
      // Cleanup runs on every way out of the loop, errors included. It then reports either
      // completion or streamError depending on whether an error code was set.
      if (is != null)
      {
        is.close();
      }
      if (c != null)
      {
        c.close();
      }
    }
    catch (IOException e)
    {
    }

    if (r != null)
    {
      r.close();
    }
    mvqDecoder = null;

    if (streamError < 0)
    {
      controller.doneDecoding();
    }
    else
    {
      controller.notifyStreamError(streamError);
    }
    r = null;
  }

  /**
   * Reads one byte and expects 127 when p is 1, or 126 when p is 2. At end of data with the thread
   * running, it reopens and retries recursively. With the thread stopped it marks EOF, with error
   * 0 if no packet was read. A wrong byte sets error 3. Every failure clears runThread and sleeps
   * one second.
   */
  private void readSyncMarker(int p) throws IOException
  {
    int b, marker = 127;

    if (p == 2)
    {
      marker = 126;
    }

    b = -1;
    if (is != null)
    {
      b = is.read();
    }
    if (b != -1)
    {
      bytesRead++;
    }

    if ( b != marker )
    {
      // error, reopen the stream.
      if (b == -1)
      {
        if (runThread)
        {
          is = openStream(url);
          if (is == null)
          {
            runThread = false;
            return;
          }
          readSyncMarker(p);
          return;
        }
        else
        {
          controller.showOverlayText("EOF: " + streamBytesRead);
          EOF = true;
          if (streamBytesRead < 1)
          {
            streamError = 0;
          }
        }
      }
      else
      {
        streamError = 3;
      }
      runThread = false;
      try
      {
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Assembles four bytes little-endian, e.g. 0x10 0x02 0x00 0x00 gives 0x0210 = 528. End of data
   * reopens the source. If that yields null, the thread stops or a read throws, the partial value
   * is returned with no error set.
   */
  private int readInt()
  {
    int b = -1, result = 0, p = 0;
    try
    {
     while (p < 4 && is != null && runThread)
     {
        b = is.read();
        if (b != -1)
        {
          result |= ( b << ( p<<3 ));
          p++;
        }
        else
        {
          is = openStream(url);
        }
      }
    }
    catch (Exception e)
    {
    }
    return result;
  }

  private boolean firstPacket;

  /**
   * The payload's first two bytes give the type, little-endian. The first packet must be type 0,
   * the header, or playback stops with error 3. Type 10000 is a chunk; other types are ignored.
   */
  private void processPacket(byte[] p)
  {
    int pos = 0;
    int packetType = p[pos++] & 0xff | ( p[pos++] & 0xff ) << 8;
    if (firstPacket)
    {
      firstPacket = false;
      if (packetType != 0)
      {
        runThread = false;
        streamError = 3;
      }
    }
    if (packetType == 0 && runThread)
    {
      parseHeader(p, pos);
      return;
    }
    if (packetType == 10000 && runThread)
    {
      processChunk(p, pos, p.length);
      return;
    }
  }

  private boolean frameSeen = false;

  /**
   * Uses fixed positions in the whole payload: byte 2 must be 0xff (read as -1 from a signed
   * byte), byte 5 is the channel, and channel data starts at index 6. Returns the payload size
   * after offset.
   */
  private int processChunk( byte[] data, int offset, int length )
  {
    int pos = 5;
    int cSize = length - offset;

    int channel = data[5] & 0xff;
    pos++;

    if (data[2] != -1)
    {
      return 0;
    }

    // Channel 1 carries width and height (two bytes each, little-endian) and the block size at
    // indices 6 to 10. These set up both the decoder and the canvas size.
    if (channel == 1 && mvqDecoder != null && runThread)
    {
      // Open reference frame.
      int width = data[pos++] & 0xff | ( data[pos++] & 0xff ) << 8;
      int height = data[pos++] & 0xff | ( data[pos++] & 0xff ) << 8;
      int vqBlockSize = data[pos++] & 0xff;
      mvqDecoder.init(width, height, vqBlockSize, 0x05030000);
      controller.setCanvasDimensions(width, height);
    }
    else if (channel == 2 && mvqDecoder != null && runThread)
    {
      // Handle frame stream.

      // Sync video with input stream if buffering.
      if (r != null)
      {
        // Blocks in 100 ms steps until the Reader stops buffering or the thread is stopped.
        while (r.buffering && runThread)
        {
          try
          {
            Thread.sleep(100);
            if (r == null)
            {
              break;
            }
          }
          catch (Exception e)
          {
          }
        }
      }

      // Get the frame delay from the frame header.
      int delay = data[pos + 1] & 0xff | ( data[pos + 2] & 0xff ) << 8 | ( data[pos + 3] & 0xff ) << 16 | ( data[pos + 4] & 0xff ) << 24;

      long now = System.currentTimeMillis();

      // The first frame fixes startTime, which the average rate methods measure from, and switches
      // the controller to the video canvas.
      if (startTime == 0)
      {
        startTime = now;
        controller.showVideoCanvas();
      }

      // Decode the frame and measure the decode time.
      long decodeTime = 0, decodeEnd = 0;
      if (runThread)
      {
        this.mvqDecoder.setInputStream(data, pos, data.length);
        this.mvqDecoder.decode53();
      }

      decodeEnd = System.currentTimeMillis();
      decodeTime = decodeEnd - now;
      totalDecodeTime += decodeTime;
      count++;

      // The Reader is told once, after the first frame has been decoded.
      if (count == 1 && r != null)
      {
        r.firstFrame();
      }

      {
        // Sleep to account for excess play-time
        long sleep = (playbackTime + delay - decodeEnd);
        playbackTime = (decodeEnd - delay);

        // Gaps of 10 ms or less are not slept. A slept time is added to playbackTime for the next
        // frame's calculation.
        if (sleep > 10 && runThread)
        {
          try
          {
            Thread.sleep(sleep);
            playbackTime += sleep;
          }
          catch (Exception e)
          {
          }
        }
      }

      // Queue the decoded data to be drawn.
      long msBeforeScreenUpdate = System.currentTimeMillis();
      if (mvqDecoder != null && runThread)
      {
        controller.frameDecoded(mvqDecoder.getDecodedFrame());
      }
      // Time spent handing the frame to the controller is kept apart from decode time and feeds
      // getAverageMSPScrUpd.
      totalScrUpdTime += (System.currentTimeMillis() - msBeforeScreenUpdate);
      frameSeen = true;

    }
    else if (channel == 5 && mvqDecoder != null && runThread)
    {
      // Channel 5 carries a one-byte library id and a 4-byte value that is not used further. The
      // bytes after them go to the decoder as library data.
      int id = data[pos++] & 0xff;
      int libraryInfo = data[pos++] & 0xff | ( data[pos++] & 0xff ) << 8 | ( data[pos++] & 0xff ) << 16 | ( data[pos++] & 0xff ) << 24;
      mvqDecoder.setLibrary(data, pos, data.length - pos, id);
    }
    else if (channel == 99)
    {
      // Channel 99 marks the end, and run() leaves its loop after this packet.
      EOF = true;
    }

    return cSize;
  }

  /**
   * Only versions 6.0 and 1.0 are looked up. productCode is major | minor << 8, so 6.0 gives 6,
   * which names "Media Composer". Any other pair leaves encoderName unchanged.
   */
  private void readProductCode(byte major, byte minor)
  {
    String ver = "ProductCode: " + major + "." + minor;
    if ((major == 6 && minor == 0) || (major == 1 && minor == 0))
    {
      productCode = major | (minor << 8);
      switch (productCode)
      {
        case 1:
          encoderName = "MVQ encoder";
          break;
        case 2:
          encoderName = "Composer";
          break;
        case 3:
          encoderName = "Composer pro";
          break;
        case 4:
          encoderName = "Live";
          break;
        case 5:
          encoderName = "OMC - Mobile ";
          break;
        case 6:
          encoderName = "Media Composer";
          break;
      }
    }
  }

  public int getTotalFrames()
  {
    return count;
  }

  /**
   * Frames per second times 100: 50 frames in 10000 ms gives 1000*50/(10000/100) = 500, i.e. 5.00.
   * The 100 ms guard keeps the divisor above zero.
   */
  public int getAverage100FPS()
  {
    if (count == 0 || startTime == 0 || System.currentTimeMillis() - startTime < 100)
    {
      return 0;
    }
    return (int) (1000 * count /
                   ((System.currentTimeMillis() - startTime) / 100));
  }

  /**
   * The Reader's contentLength times 8, divided by elapsed time in 100 ms units, e.g. 10000 bytes
   * after 10000 ms gives 80000/100 = 800. Returns 0 without a reader or before 100 ms have passed.
   */
  public int getAverage100Bw()
  {
    if (r != null && startTime != 0 && System.currentTimeMillis() - startTime >= 100)
    {
      return (int) (8L * r.contentLength /
                     ((System.currentTimeMillis() - startTime) / 100));
    }
    return 0;
  }

  /**
   * Average decode time per frame times 100: 600 ms over 30 frames gives 2000, i.e. 20.00 ms.
   */
  public int getAverageMSPF()
  {
    if (totalDecodeTime == 0 || count == 0)
    {
      return 0;
    }
    return (int) (100 * totalDecodeTime / count);
  }

  public int getAverageMSPScrUpd()
  {
    if (totalScrUpdTime == 0 || count == 0)
    {
      return 0;
    }
    return (int) (100 * totalScrUpdTime / count);
  }

  private void checkFormatVersion(byte major, byte minor, byte service, byte build)
  {
    String ver = encoderName + ": " + major + "." + minor + "." + service + "." + build;
    int version = (major << 24) | (minor << 16) | (service << 8) | build;

    // Check if the stream was made with a compatible composer.
    if ((version & 0xffff0000) != 0x06000000 && (version & 0xffff0000) != 0x05050000)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (Exception e)
      {
      }
      streamError = 3;
      runThread = false;
    }
  }

  /**
   * Requires encoder version 5.3, the same value channel 1 passes to the decoder's init.
   */
  private void checkEncoderVersion(byte major, byte minor, byte service, byte build)
  {
    String ver = "Encoder version: " + major + "." + minor + "." + service + "." + build;
    int version = (major << 24) | (minor << 16) | (service << 8) | build;

    if ((version & 0xffff0000) != 0x05030000)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (Exception e)
      {
      }

      streamError = 3;
      runThread = false;
      return;
    }
  }

  private void checkStreamVersion(byte major, byte minor, byte service, byte build)
  {
    String ver = "Stream version: " + major + "." + minor + "." + service + "." + build;

    // Only stream version 1 is supported.
    if (major != 1)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (Exception e)
      {
      }
      streamError = 3;
      runThread = false;
    }
  }

  private void readTimestamp( byte ts0, byte ts1, byte ts2, byte ts3 )
  {
    long timestamp = ts0 & 0xff | ( ts1 & 0xff ) << 8 | ( ts2 & 0xff ) << 16 | ( ts3 & 0xff ) << 24;
  }

  /**
   * After the 2-byte type, the header holds a size byte, width and height (2 bytes each), product
   * code (2), then format, encoder and stream versions, timestamp, audio frequency and audio codec
   * (4 bytes each). Each step runs only while no error is set, so a failed check skips the rest.
   */
  private void parseHeader(byte[] header, int pos)
  {
    int headerSize = header[pos++] & 0xff;

    int width = header[pos++] & 0xff | ( header[pos++] & 0xff ) << 8;
    int height = header[pos++] & 0xff | ( header[pos++] & 0xff ) << 8;

    // Don't allow streams larger than 128 x 96
    if (width > 128 || height > 96)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (Exception e)
      {
      }
      streamError = 3;
      runThread = false;
    }

    if (streamError < 0 && runThread)
    {
      readProductCode( header[pos++], header[pos++] );
    }

    if (streamError < 0 && runThread)
    {
      checkFormatVersion( header[pos++], header[pos++], header[pos++], header[pos++] );
    }

    if (streamError < 0 && runThread)
    {
      checkEncoderVersion( header[pos++], header[pos++], header[pos++], header[pos++] );
    }

    if (streamError < 0 && runThread)
    {
      checkStreamVersion( header[pos++], header[pos++], header[pos++], header[pos++] );
    }

    if (streamError < 0 && runThread)
    {
      readTimestamp( header[pos++], header[pos++], header[pos++], header[pos++] );
    }

    if (streamError < 0 && runThread)
    {
      int audioFreq = header[pos++] & 0xff | ( header[pos++] & 0xff ) << 8 | ( header[pos++] & 0xff ) << 16 | ( header[pos++] & 0xff ) << 24;

      int audioCodec = header[pos++] & 0xff | ( header[pos++] & 0xff ) << 8 | ( header[pos++] & 0xff ) << 16 | ( header[pos++] & 0xff ) << 24;
    }

  }
}
