import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The block opcodes and colour tables of VideoDecoder5312, frame after frame.
 */
public class VideoDecoder5312Test {

    // Y, U + 128, V + 128 of flat blocks, and the pixels that they give
    static final int[] RED = {62, 0, 255};
    static final int[] GREEN = {104, 0, 0};
    static final int[] BLUE = {15, 255, 67};
    static final int[] YELLOW = {211, 0, 149};
    /**
     * Pixels are 16-bit shorts, compared in hex.
     */
    static final short R = (short) 0xff00, G = (short) 0xf0f0, B = (short) 0xf00f, Y = (short) 0xfff0;

    /** A wide colour table: each flat block carries its own U and V. */
    static final int[] WIDE = {0xf0, 0xf0, 0xf0, 0x00, 0x00};

    /**
     * JUnit makes a new instance per test, so each test gets a fresh decoder. Within a test, each
     * frame builds on the one before.
     */
    VideoDecoder5312 decoder = new VideoDecoder5312();
    int width;

    @Test
    public void blocksFollowTheirOpcodes() {
        init(16, 16);
        // blocks in the order (0,0) (8,0) (8,8) (0,8); the last opcode repeats
        decode(new int[] {247}, WIDE, join(RED, BLUE, YELLOW, GREEN));
        assertPixels(new int[] {0, 0, 8, 0, 8, 8, 0, 8, 15, 15}, new short[] {R, B, Y, G, Y});

        // skip, flat, copy the row above, copy the pixel to the right
        decode(new int[] {183, 247, 192, 195}, new int[] {0}, GREEN);
        // Pixel (7,7) keeps red from the frame before, because its block was skipped.
        assertPixels(new int[] {7, 7, 8, 0, 15, 15, 8, 15, 0, 8, 7, 15}, new short[] {R, G, G, G, G, G});

        // 4 half pixels to the right, then 1, which averages two pixels
        decode(new int[] {104, 183}, new int[] {0}, new int[0]);
        assertPixels(new int[] {5, 0, 6, 0, 7, 7}, new short[] {R, G, G});
        decode(new int[] {71, 183}, new int[] {0}, new int[0]);
        assertPixels(new int[] {4, 0, 5, 3, 6, 0}, new short[] {R, (short) 0xf770, G});
    }

    @Test
    public void runOpcodeRepeatsItsBlockForTheCountByteThatFollows() {
        init(16, 24);
        // blocks (0,0) (8,0), (8,8) (0,8), (0,16) (8,16): flat, flat, copy the row above
        // twice by the run opcode 216 and its count byte 0, flat, flat
        decode(new int[] {247, 247, 216, 0, 247}, WIDE, join(RED, BLUE, YELLOW, GREEN));
        assertPixels(new int[] {0, 0, 15, 15, 0, 15, 0, 16, 15, 23}, new short[] {R, B, R, Y, G});
    }

    @Test
    public void flatBlockOfANarrowColourTableReadsOneByteForUAndV() {
        init(16, 8);
        // Y 0 with table index 0xff, then Y 255 with index 0
        decode(new int[] {247}, new int[] {0xf0, 0x88, 0x88, 0x00, 0x00}, new int[] {0, 0xff, 255, 0});
        assertPixels(new int[] {0, 0, 8, 0}, new short[] {(short) 0xf000, (short) 0xffff});
    }

    void init(int w, int h) {
        width = w;
        decoder.init(w, h, 8, 0x05030000);
    }

    /** Decodes one frame as VideoStream hands it on, from its chunk's byte 6. */
    void decode(int[] opcodes, int[] control, int[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The opcode count goes in bytes 6 and 7, low byte first: 300 opcodes give 44, 1.
        int[] head = {0, 0, 0, 0, 0, 0, opcodes.length & 0xff, opcodes.length >> 8};
        int[][] parts = {head, opcodes, control, payload};
        for (int p = 0; p < parts.length; p++) {
            for (int i = 0; i < parts[p].length; i++) {
                frame.write(parts[p][i]);
            }
        }
        byte[] bytes = frame.toByteArray();
        decoder.setInputStream(bytes, 0, bytes.length);
        decoder.decode53();
    }

    static int[] join(int[] a, int[] b, int[] c, int[] d) {
        int[] all = new int[12];
        int[][] parts = {a, b, c, d};
        for (int i = 0; i < 12; i++) {
            // Four colours of three values each, in order, so index 4 is BLUE[1].
            all[i] = parts[i / 3][i % 3];
        }
        return all;
    }

    /** The pixels at the x, y pairs are the ones given. */
    void assertPixels(int[] xy, short[] pixels) {
        short[] frame = decoder.getDecodedFrame();
        for (int i = 0; i < pixels.length; i++) {
            // The mask keeps the sign off: as a short, 0xff00 is negative and would print as
            // ffffff00.
            assertEquals("pixel " + xy[2 * i] + "," + xy[2 * i + 1],
                         Integer.toHexString(pixels[i] & 0xffff),
                         Integer.toHexString(frame[xy[2 * i + 1] * width + xy[2 * i]] & 0xffff));
        }
    }
}
