/**
 * Block-based video decoder that produces RGB444 frames.
 *
 * Usage:
 *   VideoDecoder5312 d = new VideoDecoder5312();
 *   d.init(width, height, 1, 0x05030000);
 *   d.setLibrary(data2, 0, idx, 0);
 *   int n = d.setInputStream(data1, off, len);
 *   while (n-- > 0) {
 *       d.decode53();
 *       short[] rgb = d.getDecodedFrame();
 *       // use rgb ...
 *   }
 */
public class VideoDecoder5312 {

    // ---- instance state ----
    private int format = 0;
    /**
     * Frame width in pixels; blitFrame walks it in steps of 8, and every block writer touches a
     * full 8 columns, so each row of blocks spans the width in 8-pixel slices.
     */
    private int width;
    private int height;
    /**
     * Packed RGB444 pixels in row-major order (index x + y * width); it is both the output and the
     * reference for motion copies, which read and write this same array.
     */
    private short[] frame;
    /**
     * Two shorts (x, y) per 8x8 block, in half-pixel units; for a 64x32 frame that is 2 * 2048 /
     * 64 = 64 entries for 32 blocks, and predictMotion reads the entries stored for neighbouring
     * blocks.
     */
    private short[] motionVectors;
    /**
     * Incremented once per decode53 call.
     */
    private int frameCount = 0;

    /**
     * Copied from chunkPos in setInputStream; blitFrame reads new opcodes only while opcodePos is
     * below it, so the opcode area ends where the per-frame header bytes begin.
     */
    private int dataStart;
    /**
     * The chunk array handed to setInputStream; decode53, blitFrame and the block decoders all
     * index into it through the position fields below.
     */
    private byte[] input;
    /**
     * Quarters whose flag bit selects this buffer get their samples through readSample rather than
     * by indexing; the decoders only compare a quarter's buffer with it by reference.
     */
    private byte[] altBuffer = null;
    /**
     * 4096 signed samples that setLibrary fills; the decoders add 128 back to each value, so a
     * stored -128..127 becomes 0..255 again.
     */
    private byte[] sourceBuffer = new byte[4096];
    /**
     * Position just after the chunk's first header byte.
     */
    private int headerEnd;
    /**
     * Next opcode byte; it starts right after the 16-bit control size read in setInputStream and
     * is shared by all frames of a chunk.
     */
    private int opcodePos;
    /**
     * Next control byte for readControlBytes; decode53 advances it by the count that call returns.
     */
    private int bitsPos;
    /**
     * Next payload byte for motion vectors and coded blocks; it only moves forward, across every
     * frame of the chunk.
     */
    private int payloadPos;
    /**
     * Next per-frame header byte; decode53 consumes one per frame.
     */
    private int chunkPos;
    /**
     * Frames left in the current chunk; decode53 lowers it by one.
     */
    private int pendingFrames;
    /**
     * Opcode that the most recent run opcode expanded to; repeat opcodes reuse it.
     */
    private short lastOpcode;
    /**
     * Blocks still covered by the current run; blitFrame reads a fresh opcode only when it is at
     * most 1.
     */
    private int runCount;

    /**
     * Passed through to copyMotionBlock as its last argument.
     */
    private int step = 1;

    // global colour enhancement flag
    private boolean colorAdjust = true;

    // ---- motion opcodes ----
    private short opMotionBase = 0;
    /**
     * Opcodes 0..120 are short motion vectors: the opcode is split as a base-11 pair, giving each
     * part -5..5 half-pixels; e.g. 60 gives 60/11-5 = 0 and 60%11-5 = 0, a zero vector, while 13
     * gives (1-5, 2-5) = (-4, -3).
     */
    private short opMaxShortMotion = 120;
    /**
     * Opcodes 121..181 take the horizontal part from the opcode and the top bit of one payload
     * byte, and the vertical part from that byte's low 7 bits.
     */
    private short opLongMotionBase = 121;
    private short opMaxLongMotion = 181;
    /**
     * Full-range motion: two payload bytes, each minus 128, so both parts span -128..127
     * half-pixels.
     */
    private short opFullMotion = 182;
    /**
     * Skip leaves the block's pixels as the previous frame left them and stores a zero vector.
     */
    private short opSkip = 183;
    /**
     * Predicted motion takes its vector from already decoded neighbours through predictMotion and
     * reads no payload.
     */
    private short opPredictedMotion = 184;
    /**
     * Every opcode up to this value is routed into the motion branch of blitFrame.
     */
    private short opMaxMotion = 186;

    // ---- intra opcodes ----
    private short opCopyAbove = 192;
    /**
     * Intra opcodes 192..206 rebuild a block from pixels just outside it in the current frame;
     * blitFrame counts each of them as one step of a pending run.
     */
    private short opCopyLeft = 193;
    private short opCopyBelow = 194;
    private short opCopyRight = 195;
    private short opBlendVertical = 196;
    private short opBlendHorizontal = 197;
    private short opDiagonalTopLeft = 198;
    private short opDiagonalBottomLeft = 199;
    private short opDiagonalBottomRight = 200;
    private short opDiagonalTopRight = 201;
    private short opMaxIntra = 206;

    // ---- run opcodes: a count byte follows, the opcode is 24 above the repeated one ----
    private short opRunSkip = 207;
    /**
     * A run opcode minus 24 gives the opcode it repeats, so 207 becomes 183 (skip), 208 becomes
     * 184 (predicted motion) and 216 becomes 192 (copy above); the count byte after it plus 2 is
     * the run length.
     */
    private short opRunPredictedMotion = 208;
    private short opRunReserved185 = 209;
    private short opRunMaxMotion = 210;
    private short opRunReserved187 = 211;
    private short opRunReserved188 = 212;
    private short opRunReserved189 = 213;
    private short opRunReserved190 = 214;
    private short opRunReserved191 = 215;
    private short opRunCopyAbove = 216;
    private short opRunCopyLeft = 217;
    private short opRunCopyBelow = 218;
    private short opRunCopyRight = 219;
    private short opRunBlendVertical = 220;
    private short opRunBlendHorizontal = 221;
    private short opRunDiagonalTopLeft = 222;
    private short opRunDiagonalBottomLeft = 223;
    private short opRunDiagonalBottomRight = 224;
    private short opRunDiagonalTopRight = 225;
    private short opRunMaxIntra = 230;

    // ---- repeat opcodes: repeat the last run opcode, the count is in the opcode ----
    private short opRepeatBase = 231;
    /**
     * Opcodes 231..242 give run lengths 2..13 (opcode minus 231 plus 2) for the opcode saved by
     * the last run opcode.
     */
    private short opMaxRepeat = 242;

    // ---- coded block opcodes ----
    private short opFlatBlock = 247;
    /**
     * Coded blocks carry their own payload; blitFrame advances payloadPos by the byte count that
     * each block decoder returns.
     */
    private short opDctBlock = 248;
    private short opDctBlockAlt = 249;
    private short opSplitBlock = 250;
    private short opQuarterBlock = 251;
    private short opSplitBlockAlt = 252;
    private short opQuarterBlockAlt = 253;
    private short opQuarterBlockFine = 254;
    private short opCustomBlock = 255;

    /**
     * Offsets from the top-left pixel of a 2x2 cell to its right, lower and lower-right pixels;
     * init fills them, since two of them depend on the width.
     */
    private int[] pixelOffsets = new int[3];     // [1, width, width+1]

    // per-sample offsets added to the library samples by readSample()
    private static final byte[] deltaTable = {-1, -1, 1, 1, 1, 22, -5, 19, 13, 10, 14, 10, -21, 5, -21, 5, -13, -16,
            -10, -16, 18, 15, -12, -19, 15, -22, 15, -14, -10, -7, 34, 39, -42, -39, 10, 15, 56, -1, 51, -9, 32, 38,
            28, 29, -29, -29, -41, -34, -16, 50, -16, 53, 21, -51, 15, -66, -63, 17, -54, 24, 42, 44, -47, -49};

    /**
     * Maps a sample index to a value: each group of 64 indices shares four sourceBuffer bytes, one
     * per lane (idx % 4), and the row (idx / 4) % 16 picks which deltaTable entry is added. For
     * idx 70: lane 2, row 17 % 16 = 1, source byte (70 >> 6 << 2) + 2 = 6, table entry 2 + 4 = 6.
     */
    private int readSample(int idx) {
        int lane = idx % 4;
        int row = (idx >> 2) % 16;
        int c;
        // The sum of two signed bytes can leave the byte range, so it is clamped; a sample of 120
        // plus a delta of 20 would give 140 and returns 127.
        if ((c = sourceBuffer[(idx >> 6 << 2) + lane] + deltaTable[lane + (row << 2)]) < -128) return -128;
        if (c > 127) return 127;
        return c;
    }

    /**
     * Per-column carry for the half-pixel-in-both-axes copy: it holds the horizontal average of
     * the previous source row, so each source row is averaged only once.
     */
    private int[] columnState = new int[8];
    /**
     * Eight-entry row pattern; decodeDctBlock scales it by a quantTable value and adds it to
     * rowCoeffs.
     */
    private short[] basisA = { 5681, 4816, 3218, 1130,-1130,-3218,-4816,-5681};
    private short[] basisB = { 5352, 2217,-2217,-5352,-5352,-2217, 2217, 5352};
    private short[] basisC  = { 4816,-1130,-5681,-3218, 3218, 5681, 1130,-4816};
    /**
     * 64-entry pattern added across the whole block, scaled by a quantTable row 3 value, when flag
     * bit 0x02 is set.
     */
    private short[] basisWideA = { 7880, 6681, 4464, 1567,-1567,-4464,-6681,-7880, 6681, 5663, 3784,
        1329,-1329,-3784,-5663,-6681, 4464, 3784, 2529,  888, -888,-2529,-3784,-4464, 1567,
        1329,  888,  312, -312, -888,-1329,-1567,-1567,-1329, -888, -312,  312,  888, 1329,
        1567,-4464,-3784,-2529, -888,  888, 2529, 3784, 4464,-6681,-5663,-3784,-1329, 1329,
        3784, 5663, 6681,-7880,-6681,-4464,-1567, 1567, 4464, 6681, 7880 };
    /**
     * 64-entry pattern added across the whole block, scaled by a quantTable row 7 value, when a
     * low nibble is left over after all flagged terms.
     */
    private short[] basisWideB = { 7423, 3075,-3075,-7423,-7423,-3075, 3075, 7423, 6293, 2607,
        -2607,-6293,-6293,-2607, 2607, 6293, 4205, 1742,-1742,-4205,-4205,-1742, 1742, 4205,
        1477,  612, -612,-1477,-1477, -612,  612, 1477,-1477, -612,  612, 1477, 1477,  612,
        -612,-1477,-4205,-1742, 1742, 4205, 4205, 1742,-1742,-4205,-6293,-2607, 2607, 6293,
        6293, 2607,-2607,-6293,-7423,-3075, 3075, 7423, 7423, 3075,-3075,-7423 };
    /**
     * Eight rows of 16 levels; a 4-bit nibble from the stream picks the level, and the flag bit
     * being decoded picks the row (0x80 row 0, 0x40 row 4, 0x20 row 5, 0x10 row 1, 0x08 row 2,
     * 0x04 row 6, 0x02 row 3, leftover row 7).
     */
    private short[][] quantTable = {
        { -4409,-3165,-2296,-1672,-1158,-752,-423,-171,   0, 206, 504, 897,1442,2113,3006,4184 },
        { -4761,-3846,-3177,-2200,-1394,-794,-339,   0, 161, 408, 715,1093,1566,2151,2908,4040 },
        { -2976,-2281,-1764,-1275,-896,-586,-335,-139,   0, 158, 390, 717,1164,1800,2768,3143 },
        { -2104,-1450,-1056,-760,-526,-340,-193,-79,   0,  94, 229, 404, 629,  928,1327,1959 },
        { -3906,-2732,-1897,-1330,-894,-561,-308,-119,   0, 128, 335, 627,1027,1585,2415,3160 },
        { -3485,-2636,-2135,-1533,-976,-583,-308,-117,   0,  82, 236, 462, 770,1199,1825,2795 },
        { -2864,-2387,-2003,-1454,-941,-586,-312,-123,   0,  91, 235, 435, 684,1047,1564,3648 },
        { -1729,-1157, -826,-580,-398,-256,-143,-57,   0,  63, 162, 297, 478,  732,1085,1729 } };
    /**
     * Fixed-point sums for the 64 pixels of a DCT block, row by row; reading a pixel resets its
     * entry to zero, which the += steps of the next block rely on.
     */
    private int[] blockCoeffs = new int[64];
    /**
     * Eight partial sums that are spread along a row or down a column of blockCoeffs.
     */
    private int[] rowCoeffs = new int[8];
    /**
     * Chroma lookup built by buildColorTable; the two 4-bit indices are [uIdx][vIdx], and vTable
     * uses the same indexing.
     */
    private byte[][] uTable;
    private byte[][] vTable;
    /**
     * When set, chroma comes from base + slope * sample / 256 instead of from the 16x16 tables;
     * buildColorTable decides it per control word.
     */
    private boolean wideRange;
    /**
     * Slopes and bases of the linear chroma mapping: a sample of 0..255 is mapped onto the range
     * between the base and base + slope.
     */
    private int slopeU;
    private int slopeV;
    private int baseU;
    private int baseV;
    /**
     * Last 32-bit control word; readControlBytes takes the bytes that are not sent from it, and
     * buildColorTable skips the rebuild when a word matches it, so a first word of 0 leaves the
     * zero-filled tables in place.
     */
    private int lastControl = 0;

    /**
     * Initialise the decoder for a given frame geometry.
     */
    public void init(int width, int height, int frames, int format) {
        // Only the top 16 bits of the format are checked, by setInputStream.
        this.format = format;
        this.width = width;
        this.height = height;
        // One short per pixel; this array is handed out by getDecodedFrame and is reused for every
        // frame.
        this.frame = new short[width * height];
        // Two entries per 8x8 block, e.g. 2 * 320 * 240 / 64 = 2400 for 1200 blocks.
        this.motionVectors = new short[2 * width * height / 64];
        // Both tables start as zeros, so chroma is zero until a control word triggers
        // buildColorTable.
        this.uTable = new byte[16][16];
        this.vTable = new byte[16][16];
        // Neighbour offsets of a 2x2 cell; they must follow the width because the second and third
        // are one row down.
        pixelOffsets[0] = 1;
        pixelOffsets[1] = width;
        pixelOffsets[2] = width + 1;
    }

    /**
     * Mode 0 copies count bytes from offset into sourceBuffer starting at index 0; any other mode
     * leaves the buffer as it was, and count must not exceed the 4096-byte buffer.
     */
    public void setLibrary(byte[] src, int offset, int count, int mode) {
        int i = 0;
        if (mode == 0) {
            for (int srcPos = offset; srcPos < offset + count; srcPos++) {
                // Subtracting 0x80 re-centres 0..255 to -128..127, which the decoders undo by
                // adding 128.
                sourceBuffer[i++] = (byte) (src[srcPos] - 0x80);
            }
        }
    }

    /**
     * Return the most recently decoded frame as a packed RGB444 array.
     * Each element contains (0xF000 | R<<8 | G<<4 | B) with the top 4 bits of each channel.
     */
    public final short[] getDecodedFrame() {
        return this.frame;
    }

    /**
     * Set up the input stream for one or more frames.
     * Returns the number of frames that can be decoded in this chunk.
     */
    public int setInputStream(byte[] src, int offset, int length) {
        // A chunk whose format does not match yields 0 frames and leaves the stream positions
        // unchanged.
        pendingFrames = 0;
        if ((format & 0xffff0000) != 0x05030000) {
            return pendingFrames;
        }
        this.input = src;
        int pos = offset;
        // The high nibble plus one is the frame count: a header of 0x30 gives 4 frames.
        int header = src[pos++] & 0xFF;
        pendingFrames = ((header >> 4) & 0xF) + 1;
        headerEnd = pos;
        // Skips 2 * frames + 2 bytes after the header and one more; with 4 frames and the header
        // at offset, the 16-bit size sits at offset + 12 and offset + 13, low byte first, and
        // opcodes start at offset + 14.
        int controlPos = pos + (2 * pendingFrames + 2) + 1;
        int ctrlSize = (src[controlPos++] & 0xFF) | ((src[controlPos++] & 0xFF) << 8);
        opcodePos = controlPos;
        // Only when header bits 1..3 are clear are the per-frame bytes placed right after the
        // opcode area; otherwise chunkPos keeps the value left by the previous chunk.
        if ((header & 0x0e) == 0) {
            chunkPos = opcodePos + ctrlSize;
        }
        int cp = chunkPos;
        int numBits = 0;
        // each frame byte flags in its high nibble how many control bytes follow
        for (int f = 0; f < pendingFrames; ++f) {
            // The high nibble of each frame byte has one bit per control byte the frame will read;
            // a frame byte of 0xA0 has nibble 1010 and so two control bytes.
            int b4 = ((input[cp++] & 0xFF) >> 4) & 0x0F;
            int bc = 4;
            while (bc-- > 0) {
                if ((b4 & 1) == 1) {
                    numBits++;
                }
                b4 >>= 1;
            }
        }
        // Layout after this: per-frame bytes start at chunkPos, the control bytes of all frames
        // follow them (cp is chunkPos + frames), and the block payload follows the control bytes.
        dataStart = chunkPos;
        bitsPos = cp;
        payloadPos = cp + numBits;
        return pendingFrames;
    }

    /**
     * Decode a single frame.
     */
    public void decode53() {
        // Frames must be decoded in order, since each call takes the next per-frame byte and the
        // next control bytes.
        int header = input[chunkPos++] & 0xFF;
        // The control bytes update the chroma tables before blitFrame, because the block decoders
        // read those tables.
        int bytesConsumed = readControlBytes(input, bitsPos, header);
        bitsPos += bytesConsumed;
        blitFrame();
        frameCount++;
        pendingFrames--;
    }

    /**
     * Reconstructs one frame, walking the 8x8 blocks in a serpentine order.
     */
    private void blitFrame() {
        // Vector of the current block in half-pixels; reset to zero per block so that intra and
        // coded blocks store a zero vector.
        int[] mv = new int[2];
        short opcode = 0;
        // 1 when the next block must read a new opcode, 0 while a run keeps the current opcode.
        int readOpcode = 1;
        int dir = 1;
        // Starting with skip means a repeat opcode seen before any run opcode repeats skip.
        lastOpcode = opSkip;
        runCount = 0;
        // Rows of blocks alternate direction: even rows go left to right, odd rows right to left,
        // and predictMotion depends on this order.
        for (int y = 0; y < height; y += 8) {
            int x;
            int mvPos;
            if (dir == 1) {
                x = 0;
                // Block rows hold width / 8 blocks of two entries each, which is (y * width) >> 5
                // entries for y a multiple of 8; at y = 8, width = 64 this is 16.
                mvPos = (y * width) >> 5;
            } else {
                // Right-to-left rows start at the last block; x >> 2 is its entry offset, two per
                // block.
                x = width - 8;
                mvPos = ((y * width) >> 5) + (x >> 2);
            }
            for (int cnt = 0; cnt < width; cnt += 8) {
                if (readOpcode == 1) {
                    // Past the end of the opcode area no byte is read, so the previous opcode is
                    // used again.
                    if (opcodePos < dataStart) {
                        opcode = (short) (input[opcodePos++] & 0xFF);
                    }
                }
                readOpcode = 1;
                mv[0] = 0;
                mv[1] = 0;
                // Example: opcode 216 followed by count byte 3 gives a run of 5 blocks of 192
                // (copy above), and 192 is saved for later repeat opcodes.
                if ((opcode >= opRunSkip) && (opcode <= opRunMaxIntra)) {
                    runCount = (input[opcodePos++] & 0xFF) + 2;
                    opcode -= 24;
                    lastOpcode = opcode;
                } else if ((opcode >= opRepeatBase) && (opcode <= opMaxRepeat)) {
                    // Example: opcode 235 gives runCount 6 and reuses lastOpcode.
                    runCount = opcode - opRepeatBase + 2;
                    opcode = lastOpcode;
                }
                // while a run is pending the current opcode is reused
                if (runCount > 1) {
                    readOpcode = 0;
                }

                if (opcode <= opMaxMotion) {
                    // Skip leaves the pixels untouched and only counts down the run.
                    if (opcode == opSkip) {
                        runCount--;
                    } else if (opcode <= opMaxShortMotion) {
                        // Short motion copies the block within the frame; the vector is in
                        // half-pixels.
                        mv[0] = ((opcode - opMotionBase) / 11) - 5;
                        mv[1] = ((opcode - opMotionBase) % 11) - 5;
                        copyMotionBlock(x, y, x, y, mv, 8, frame, width, height, frame, width, height, step);
                    } else if (opcode <= opMaxLongMotion) {
                        // Opcode minus 121 gives 0..60 and the byte's top bit subtracts 60; e.g.
                        // opcode 131 with byte 0x85 gives x = 10 - 60 = -50 and y = 5 - 60 = -55,
                        // so x spans -60..60 and y spans -60..67.
                        mv[0] = opcode - opLongMotionBase - (60 * ((input[payloadPos] & 0xFF) >> 7));
                        mv[1] = (input[payloadPos] & 0x7F) - 60;
                        payloadPos++;
                        copyMotionBlock(x, y, x, y, mv, 8, frame, width, height, frame, width, height, step);
                    } else if (opcode == opFullMotion) {
                        mv[0] = (input[payloadPos++] & 0xFF) - 128;
                        mv[1] = (input[payloadPos++] & 0xFF) - 128;
                        copyMotionBlock(x, y, x, y, mv, 8, frame, width, height, frame, width, height, step);
                    } else if (opcode == opPredictedMotion) {
                        // A zero predicted vector would copy the block onto itself, so the copy is
                        // skipped in that case.
                        predictMotion(x, y, mvPos, mv);
                        if ((mv[0] != 0) || (mv[1] != 0)) {
                            copyMotionBlock(x, y, x, y, mv, 8, frame, width, height, frame, width, height, step);
                        }
                        runCount--;
                    }
                } else if (opcode <= opMaxIntra) {
                    // Copy above and copy below share one routine, which picks the source row from
                    // the opcode, and so do copy left and copy right.
                    if ((opcode == opCopyAbove) || (opcode == opCopyBelow)) {
                        copyFromAbove(x, y, opcode, frame);
                    } else if ((opcode == opCopyLeft) || (opcode == opCopyRight)) {
                        copyFromLeft(x, y, opcode, frame);
                    } else if (opcode <= opBlendHorizontal) {
                        blendEdges(x, y, opcode, frame);
                    } else if (opcode <= opDiagonalBottomLeft) {
                        blendDiagonalA(x, y, opcode, frame);
                    } else if (opcode <= opDiagonalTopRight) {
                        blendDiagonalB(x, y, opcode, frame);
                    }
                    runCount--;
                } else if (opcode >= opFlatBlock) {
                    if (opcode == opFlatBlock) {
                        payloadPos += fillFlatBlock(x, y, input, payloadPos, frame);
                    } else if ((opcode == opSplitBlock) || (opcode == opSplitBlockAlt) || ((opcode == opCustomBlock) && ((input[payloadPos] & 0x03) == 0))) {
                        payloadPos += decodeSplitBlock(x, y, opcode, input, payloadPos, frame);
                    } else if ((opcode == opQuarterBlock) || (opcode == opQuarterBlockAlt) || (opcode == opQuarterBlockFine) || ((opcode == opCustomBlock) && ((input[payloadPos] & 0x03) != 0))) {
                        payloadPos += decodeQuarterBlock(x, y, opcode, input, payloadPos, frame);
                    } else if ((opcode == opDctBlock) || (opcode == opDctBlockAlt)) {
                        payloadPos += decodeDctBlock(x, y, opcode, input, payloadPos, frame);
                    }
                }

                // Stores the vector for later neighbours; intra, coded and skip blocks store (0,
                // 0).
                motionVectors[mvPos] = (short) mv[0];
                motionVectors[mvPos + 1] = (short) mv[1];
                // Moves 8 pixels and one entry pair in the row's direction.
                x += dir << 3;
                mvPos += 2 * dir;
            }
            // Reverses the direction for the next row of blocks.
            dir *= -1;
        }
    }

    /**
     * Clamp motion vectors to stay inside frame boundaries.
     */
    private void clampMotionVector(int x, int y, int[] mv, int blockSize, int frameW, int frameH) {
        // Works in half-pixels: the block may start between 0 and 2 * (frameW - blockSize); with
        // frameW 64, x 56 and mv 6 the sum is 118, above 112, so mv becomes 0.
        int halfPelX = 2 * x + mv[0];
        if (halfPelX < 0) {
            // Example: x 0 with mv -4 gives -4, so mv is raised to 0.
            mv[0] -= halfPelX;
        } else if (halfPelX > 2 * (frameW - blockSize)) {
            mv[0] -= halfPelX - 2 * (frameW - blockSize);
        }
        int halfPelY = 2 * y + mv[1];
        if (halfPelY < 0) {
            mv[1] -= halfPelY;
        } else if (halfPelY > 2 * (frameH - blockSize)) {
            mv[1] -= halfPelY - 2 * (frameH - blockSize);
        }
    }

    /**
     * Copy a block displaced by a half-pixel motion vector; odd vector parts average
     * neighbouring RGB444 pixels per channel.
     */
    private void copyMotionBlock(int srcX, int srcY, int dstX, int dstY,
            int[] mv, int size, short[] src, int srcW, int srcH,
            short[] dst, int dstW, int dstH, int step) {
        // An arithmetic shift floors, so mv -3 gives an offset of -2 plus a half step, i.e. -1.5
        // pixels.
        int srcXOff = srcX + (mv[0] >> 1);
        int srcYOff = srcY + (mv[1] >> 1);
        // Bit 0 marks a horizontal half step and bit 1 a vertical one; mode 3 averages both ways.
        int mode = (mv[0] & 0x01) + ((mv[1] & 0x01) << 1);
        int dstOffset = dstX + (dstY * dstW);
        int srcOffset = srcXOff + (srcYOff * srcW);
        // When the source starts at or after the destination in memory, a forward copy reads every
        // overlapping pixel before it is overwritten.
        if ((mv[1] > 0) || ((mv[1] == 0) && (mv[0] >= 0))) {
            // source lies ahead of the destination: copy forwards
            if (mode == 0) {
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        dst[dstOffset++] = src[srcOffset++];
                    }
                    dstOffset += dstW - size;
                    srcOffset += srcW - size;
                }
            } else if (mode == 1) {
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcOffset++];
                        int b = src[srcOffset];
                        // Per-nibble floor average of two RGB444 pixels: the 0xfeee mask drops the
                        // low bit of each channel so the shift cannot spill into the next nibble.
                        // For 0xF135 and 0xF311: (0x0224 >> 1) + 0xF111 = 0xF223, i.e. (1+3)/2,
                        // (3+1)/2, (5+1)/2.
                        int avg = (((a^b)&0xfeee)>>1) + (a&b);
                        dst[dstOffset++] = (short) avg;
                    }
                    dstOffset += dstW - size;
                    srcOffset += srcW - size;
                }
            } else if (mode == 2) {
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcOffset];
                        int b = src[srcOffset + srcW];
                        int avg = (((a^b)&0xfeee)>>1) + (a&b);
                        dst[dstOffset++] = (short) (avg);
                        srcOffset++;
                    }
                    dstOffset += dstW - size;
                    srcOffset += srcW - size;
                }
            } else if (mode == 3) {
                // Primes the column carry with the horizontal average of the first source row;
                // adding (a^b) & 0x111 rounds each channel up instead of down.
                for (int i = 0; i < size; ++i) {
                    int a = src[srcOffset++];
                    int b = src[srcOffset];
                    columnState[i] = (((a^b)&0xfeee)>>1) + (a&b) + ((a^b)&0x111);
                }
                srcOffset += srcW - size;
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcOffset++];
                        int b = src[srcOffset];
                        // Horizontal average of this source row, rounded up per channel.
                        int err = (((a^b)&0xfeee)>>1) + (a&b) + (((a^b))&0x111);
                        int state = columnState[i];
                        // Averages this row with the row above (from columnState) and rounds down,
                        // which gives the four-pixel average.
                        dst[dstOffset++] = (short) ((((err^state)&0xfeee)>>1) + (err&state));
                        // The current row becomes the upper row for the next output row.
                        columnState[i] = err;
                    }
                    dstOffset += dstW - size;
                    srcOffset += srcW - size;
                }
            }
        } else {
            // source lies behind the destination: copy backwards so overlapping pixels are read first
            int dstEnd = dstOffset + (size - 1) + ((size - 1) * dstW);
            int srcEnd = srcOffset + (size - 1) + ((size - 1) * srcW);
            if (mode == 0) {
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        dst[dstEnd--] = src[srcEnd--];
                    }
                    dstEnd -= (dstW - size);
                    srcEnd -= (srcW - size);
                }
            } else if (mode == 1) {
                // Moved one pixel right so that each step reads the pair (x + 1, x) while walking
                // left.
                srcEnd++;
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcEnd--];
                        int b = src[srcEnd];
                        int avg = (((a^b)&0xfeee)>>1) + (a&b);
                        dst[dstEnd--] = (short) (avg);
                    }
                    dstEnd -= (dstW - size);
                    srcEnd -= (srcW - size);
                }
            } else if (mode == 2) {
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcEnd];
                        int b = src[srcEnd + srcW];
                        int avg = (((a^b)&0xfeee)>>1) + (a&b);
                        dst[dstEnd--] = (short) (avg);
                        srcEnd--;
                    }
                    dstEnd -= (dstW - size);
                    srcEnd -= (srcW - size);
                }
            } else if (mode == 3) {
                // Starts one row below and one column right of the block's last source pixel,
                // because mode 3 needs both an extra row and an extra column.
                int srcPos = srcEnd + (1 + srcW);
                for (int i = 0; i < size; ++i) {
                    int a = src[srcPos--];
                    int b = src[srcPos];
                    columnState[i] = (((a^b)&0xfeee)>>1) + (a&b) + ((a^b)&0x111);
                }
                // Moves up one row and back to the block's right edge plus one.
                srcPos -= (srcW - size);
                for (int j = 0; j < size; ++j) {
                    for (int i = 0; i < size; ++i) {
                        int a = src[srcPos--];
                        int b = src[srcPos];
                        int err = (((a^b)&0xfeee)>>1) + (a&b) + (((a^b))&0x111);
                        int state = columnState[i];
                        dst[dstEnd--] = (short) ((((err^state)&0xfeee)>>1) + (err&state));
                        columnState[i] = err;
                    }
                    dstEnd -= (dstW - size);
                    srcPos -= (srcW - size);
                }
            }
        }
    }

    /**
     * Fill the current 8x8 block with a single colour.
     *
     * @return number of bytes consumed
     */
    private int fillFlatBlock(int blockX, int blockY, byte[] stream, int startIdx, short[] pixels) {
        // The block's top-left pixel in the frame.
        int dstIdx = blockX + (blockY * width);
        int idx = startIdx;
        // Luma comes first and is not re-centred; chroma follows in one of two layouts.
        int base = stream[idx++] & 0xFF;
        int u, v;
        // Wide-range chroma uses two raw bytes minus 128, so the block takes 3 bytes; otherwise
        // one byte's two nibbles index the chroma tables, and the block takes 2.
        if (wideRange) {
            u = (stream[idx++] & 0xFF) - 128;
            v = (stream[idx++] & 0xFF) - 128;
        } else {
            int uIdx = (stream[idx] >> 4) & 0xF;
            int vIdx = (stream[idx++] & 0xF);
            u = uTable[uIdx][vIdx];
            v = vTable[uIdx][vIdx];
        }
        int rgb = yuvToArgb(base, u, v, true);
        // Keeps the top four bits of each 8-bit channel: 0xFF8040A0 becomes 0x800 | 0x040 | 0x00A,
        // giving 0xF84A.
        int r = (rgb >> 12) & 0x0f00;
        int g = (rgb >> 8) & 0x00f0;
        int b = (rgb >> 4) & 0x000f;
        short color = (short) (0xf000 | r | g | b);
        for (int yy = 0; yy < 8; yy++) {
            for (int xx = 0; xx < 8; ++xx) {
                pixels[dstIdx + xx] = color;
            }
            dstIdx += width;
        }
        // The count of bytes read: 2 or 3.
        return idx - startIdx;
    }

    /**
     * Decode an 8x8 block as four 4x4 quarters of luma samples sharing one chroma pair.
     *
     * @return bytes consumed
     */
    private int decodeSplitBlock(int blockX, int blockY, short opcode, byte[] stream, int startIdx, short[] pixels) {
        int idx = startIdx;
        int b0 = 0;
        int samplePos = 0;
        int baseLum = 0;
        int baseRgb = 0;
        int baseChroma = 0;
        int sign = 0;
        boolean needBase = true;
        // One luma address byte per quarter is counted up front; the chroma pair is added below.
        int bytesConsumed = 4;
        // One sample source per quarter, in the order top-left, top-right, bottom-left,
        // bottom-right.
        byte[][] buf = {{}, {}, {}, {}};
        int subOpCode = 0;
        if (opcode == opSplitBlock) {
            subOpCode = 0;
        } else if (opcode == opSplitBlockAlt) {
            // 0x3c sets all four quarter flags (0x20, 0x10, 0x08, 0x04).
            subOpCode = 0x3c;
        } else if (opcode == opCustomBlock) {
            // A custom block's first byte is its flag set, which also shifts every later field by
            // one.
            subOpCode = stream[startIdx];
            ++bytesConsumed;
            ++idx;
        }
        // one flag bit per quarter selects the sample source
        int opMask = 0x20;
        for (int i = 0; i < 4; ++i) {
            if ((subOpCode & opMask) != 0) {
                buf[i] = altBuffer;
                // A flagged quarter also carries two nibble bytes, one for each row of 2x2 cells.
                bytesConsumed += 2;
            } else {
                buf[i] = sourceBuffer;
            }
            opMask >>= 1;
        }
        // The chroma pair follows the address and nibble bytes: for opcode 250 it sits at +4 and
        // +5 (6 bytes in all), and for a custom block with only flag 0x20 it sits at +7 and +8 (9
        // bytes in all).
        int u = (stream[startIdx + bytesConsumed] & 0xFF) - 128;
        int v = (stream[startIdx + bytesConsumed + 1] & 0xFF) - 128;
        bytesConsumed += 2;
        int dstOffset;
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                byte[] tb = buf[x + (y << 1)];
                dstOffset = (blockY + (y << 2)) * width + (blockX + (x << 2));
                if (tb == sourceBuffer) {
                    // A sourceBuffer quarter reads 16 consecutive samples (4 per 2x2 cell)
                    // starting at byte * 16.
                    samplePos = (stream[idx++] & 0xFF) * 16;
                } else {
                    // A readSample quarter starts at byte * 256; each cell then picks a group of 4
                    // samples with a nibble.
                    b0 = (stream[idx++] & 0xFF) * 16 * 16;
                }
                for (int yy = 0; yy < 2; ++yy) {
                    for (int xx = 0; xx < 2; ++xx) {
                        if (tb == altBuffer) {
                            // The left cell uses the low nibble and the right cell the high nibble
                            // of the current nibble byte; nibble 5 selects samples b0 + 20..23.
                            samplePos = b0 + ((stream[idx] >> 4 * xx & 0xf) << 2);
                        }
                        int pixel;
                        // needBase is set once per call, so only the block's first sample fixes
                        // baseLum and baseRgb; every later sample, even in another quarter, is
                        // applied as a difference from it.
                        if (needBase) {
                            if (tb == altBuffer) {
                                baseLum = readSample(samplePos++) + 128;
                            } else {
                                baseLum = tb[samplePos++] + 128;
                            }
                            baseRgb = yuvToArgb(baseLum, u, v, true);
                            pixels[dstOffset] = (short) (0xf000 | ((baseRgb >> 12) & 0x0f00) | ((baseRgb >> 8) & 0x00f0) | ((baseRgb >> 4) & 0x000f));
                            needBase = false;
                        } else {
                            if (tb == altBuffer) {
                                baseChroma = readSample(samplePos++) + 128 - baseLum;
                            } else {
                                baseChroma = tb[samplePos++] + 128 - baseLum;
                            }
                            sign = baseChroma < 0 ? -1 : 1;
                            // Adds the luma difference to all three 8-bit channels at once; for a
                            // difference of -3 the packed 0x030303 is built from the positive
                            // value and then subtracted.
                            pixel = baseRgb + (sign * ((sign * baseChroma << 16) | (sign * baseChroma << 8) | (sign * baseChroma)));
                            pixels[dstOffset] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                        }
                        for (int c = 0; c < 3; c++) {
                            if (tb == altBuffer) {
                                baseChroma = readSample(samplePos++) + 128 - baseLum;
                            } else {
                                baseChroma = tb[samplePos++] + 128 - baseLum;
                            }
                            sign = baseChroma < 0 ? -1 : 1;
                            pixel = baseRgb + (sign * ((sign * baseChroma << 16) | (sign * baseChroma << 8) | (sign * baseChroma)));
                            // The other three pixels of the cell go right, down and down-right via
                            // pixelOffsets.
                            pixels[dstOffset + pixelOffsets[c]] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                        }
                        // Next 2x2 cell in the same pair of rows.
                        dstOffset += 2;
                        if (tb == altBuffer) {
                            // Each cell's nibble indexes the next 64 samples.
                            b0 += 64;
                        }
                    }
                    // Down two rows and back to the quarter's left edge, 4 columns left.
                    dstOffset += 2 * width - 4;
                    if (tb == altBuffer) {
                        // The next row of cells uses the next nibble byte.
                        ++idx;
                    }
                }
            }
        }
        return bytesConsumed;
    }

    /**
     * Decode an 8x8 block as four 4x4 quarters whose chroma is taken per pixel from sample tables.
     *
     * @return bytes consumed
     */
    private int decodeQuarterBlock(int blockX, int blockY, short opcode, byte[] stream, int startIdx, short[] pixels) {
        int idx = startIdx;
        int b0 = 0;
        int b1 = 0;
        int b2 = 0;
        int pixel = 0;
        int uPos = 0;
        int vPos = 0;
        int dU = 0;
        int dV = 0;
        // One luma address byte per quarter is counted up front; the chroma fields are added at
        // the end.
        int bytesConsumed = 4;
        byte[][] buf = {{}, {}, {}, {}};
        int subOpCode = 0;
        if (opcode == opQuarterBlock) {
            // 0x02 flags no quarter and has bit 0 clear, so chroma uses the two-address layout.
            subOpCode = 0x02;
        } else if (opcode == opQuarterBlockAlt) {
            // 0x3e flags all four quarters and keeps the two-address chroma layout, while 0x3f
            // also sets bit 0 for the nibble-indexed layout.
            subOpCode = 0x3e;
        } else if (opcode == opQuarterBlockFine) {
            subOpCode = 0x3f;
        } else if (opcode == opCustomBlock) {
            subOpCode = stream[startIdx];
            ++bytesConsumed;
            ++idx;
        }
        int opMask = 0x20;
        for (int i = 0; i < 4; ++i) {
            if ((subOpCode & opMask) != 0) {
                buf[i] = altBuffer;
                bytesConsumed += 2;
            } else {
                buf[i] = sourceBuffer;
            }
            opMask >>= 1;
        }
        int numQuarters;
        // Bit 0 picks the chroma layout: clear means two bytes giving sourceBuffer addresses (byte
        // * 16), set means six bytes, two base bytes (byte * 256) at +0 and +3, each followed by
        // two nibble bytes.
        if ((subOpCode & 0x01) != 0) {
            numQuarters = 3;
        } else {
            numQuarters = 2;
        }
        if (numQuarters == 2) {
            // Two-address chroma: b1 and b2 run through 16 consecutive samples each, one per 2x2
            // cell over the whole block.
            b1 = (stream[startIdx + bytesConsumed] & 0xFF) * 16;
            b2 = (stream[startIdx + bytesConsumed + 1] & 0xFF) * 16;
        } else if (numQuarters == 3) {
            b1 = (stream[startIdx + bytesConsumed] & 0xFF) * 16 * 16;
            b2 = (stream[startIdx + bytesConsumed + 3] & 0xFF) * 16 * 16;
        }
        int dstOffset;
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                byte[] tb = buf[x + (y << 1)];
                dstOffset = (blockY + (y << 2)) * width + (blockX + (x << 2));
                if (tb == sourceBuffer) {
                    pixel = (stream[idx++] & 0xFF) * 16;
                } else {
                    b0 = (stream[idx++] & 0xFF) * 16 * 16;
                }
                if (numQuarters == 3) {
                    // Nibble-indexed chroma: row y of quarters uses byte +1 + y (U) or +4 + y (V),
                    // and column x picks its nibble; nibble 3 selects samples base + 12..15 for
                    // the quarter's four cells.
                    uPos = b1 + ((stream[startIdx + bytesConsumed + 1 + y] >> 4 * x & 0xf) << 2);
                    vPos = b2 + ((stream[startIdx + bytesConsumed + 4 + y] >> 4 * x & 0xf) << 2);
                }
                for (int yy = 0; yy < 2; ++yy) {
                    for (int xx = 0; xx < 2; ++xx) {
                        if (tb == altBuffer) {
                            pixel = b0 + ((stream[idx] >> 4 * xx & 0xf) << 2);
                        }
                        int lum;
                        if (numQuarters == 2) {
                            if (wideRange) {
                                // Linear mapping with rounding: base + (slope * sample + 128) /
                                // 256; a slope of 64 and a sample of 128 give base + 32.
                                dU = baseU + (((slopeU * (sourceBuffer[b1++] + 128)) + 128) >> 8);
                                dV = baseV + (((slopeV * (sourceBuffer[b2++] + 128)) + 128) >> 8);
                            } else {
                                // The top four bits of a 0..255 sample give a 0..15 table index.
                                int uIdx = (sourceBuffer[b1++] + 128) >> 4;
                                int vIdx = (sourceBuffer[b2++] + 128) >> 4;
                                dU = uTable[uIdx][vIdx];
                                dV = vTable[uIdx][vIdx];
                            }
                        } else if (numQuarters == 3) {
                            if (wideRange) {
                                dU = baseU + (((slopeU * (readSample(uPos++) + 128)) + 128) >> 8);
                                dV = baseV + (((slopeV * (readSample(vPos++) + 128)) + 128) >> 8);
                            } else {
                                int uIdx = (readSample(uPos++) + 128) >> 4;
                                int vIdx = (readSample(vPos++) + 128) >> 4;
                                dU = uTable[uIdx][vIdx];
                                dV = vTable[uIdx][vIdx];
                            }
                        }
                        if (tb == altBuffer) {
                            // Luma is read per pixel while chroma is read once per 2x2 cell, so
                            // the cell's other three pixels reuse this chroma as deltas from the
                            // first pixel's colour.
                            lum = readSample(pixel++) + 128;
                        } else {
                            lum = tb[pixel++] + 128;
                        }
                        int rgb = yuvToArgb(lum, dU, dV, true);
                        pixels[dstOffset] = (short) (0xf000 | ((rgb >> 12) & 0x0f00) | ((rgb >> 8) & 0x00f0) | ((rgb >> 4) & 0x000f));
                        for (int c = 0; c < 3; c++) {
                            int delta;
                            if (tb == altBuffer) {
                                delta = readSample(pixel++) + 128 - lum;
                            } else {
                                delta = tb[pixel++] + 128 - lum;
                            }
                            int sign = delta < 0 ? -1 : 1;
                            int out = rgb + (sign * ((sign * delta << 16) | (sign * delta << 8) | (sign * delta)));
                            pixels[dstOffset + pixelOffsets[c]] = (short) (0xf000 | ((out >> 12) & 0x0f00) | ((out >> 8) & 0x00f0) | ((out >> 4) & 0x000f));
                        }
                        dstOffset += 2;
                        if (tb == altBuffer) {
                            b0 += 64;
                        }
                    }
                    dstOffset += 2 * width - 4;
                    if (tb == altBuffer) {
                        ++idx;
                    }
                }
                if (numQuarters == 3) {
                    // The next quarter's nibble-indexed groups start 64 samples further on.
                    b1 += (4 * 16);
                    b2 += (4 * 16);
                }
            }
        }
        // Totals: opcode 251 reads 4 + 2 = 6 bytes; opcode 254 reads 4 + 8 + 6 = 18 bytes.
        if (numQuarters == 1) {
            bytesConsumed += 1;
        } else if (numQuarters == 2) {
            bytesConsumed += 2;
        } else {
            bytesConsumed += 6;
        }
        return bytesConsumed;
    }

    /**
     * Copy the row just above (or just below) the block into each of its rows.
     */
    private void copyFromAbove(int blockX, int blockY, short opcode, short[] pixels) {
        int dstOffset = blockX + (blockY * width);
        // The source is the row just above the block; for copy below it moves 9 rows down, to the
        // row just under the block.
        int srcOffset = dstOffset - width;
        if (opcode == opCopyBelow) {
            srcOffset += 9 * width;
        }
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                // Every row of the block receives the same 8 source pixels.
                pixels[dstOffset++] = pixels[srcOffset + x];
            }
            dstOffset += width - 8;
        }
    }

    /**
     * Fill each row with the pixel just left (or just right) of the block.
     */
    private void copyFromLeft(int blockX, int blockY, short opcode, short[] pixels) {
        int dstOffset = blockX + (blockY * width);
        // The source is the column just left of the block; for copy right it moves 9 columns on,
        // to the column just right of the block.
        int srcOffset = dstOffset - 1;
        if (opcode == opCopyRight) {
            srcOffset += 9;
        }
        for (int y = 0; y < 8; ++y) {
            // Each row takes its own edge pixel, so the block becomes horizontal stripes.
            short continuousColor = pixels[srcOffset];
            for (int x = 0; x < 8; ++x) {
                pixels[dstOffset++] = continuousColor;
            }
            dstOffset += width - 8;
            srcOffset += width;
        }
    }

    /**
     * Diagonal interpolation starting from the left edge, from the top or bottom neighbouring row.
     */
    private void blendDiagonalA(int blockX, int blockY, short opcode, short[] pixels) {
        // alternates which pixels receive the rounding term
        int round = 0;
        int avg, prev, rowStep;
        int dstOff, prevRowOff;
        // Top-left works downward from the row above; the other case starts at the bottom row,
        // reads the row below, and steps up with -(width + 8).
        if (opcode == opDiagonalTopLeft) {
            dstOff = blockX + (blockY * width);
            prevRowOff = dstOff - width;
            rowStep = width - 8;
        } else {
            dstOff = blockX + ((blockY + 7) * width);
            prevRowOff = dstOff + width;
            rowStep = -(width + 8);
        }
        for (int y = 0; y < 8; y++) {
            // Each row starts from the pixel just left of the block and runs right, so every pixel
            // averages its left neighbour (already written) with the pixel in the previous row.
            avg = pixels[dstOff - 1];
            for (int x = 0; x < 8; x++) {
                prev = pixels[prevRowOff++];
                int diff = avg ^ prev;
                // Per-channel average; when round is 1, adding the dropped low bits rounds each
                // channel up.
                avg = ((diff & 0xfeee) >> 1) + (avg & prev) + round * (diff & 0x111);
                pixels[dstOff++] = (short) avg;
                round = -round + 1;
            }
            dstOff += rowStep;
            // The row just written becomes the previous row for the next one.
            prevRowOff += rowStep;
            round = -round + 1;
        }
    }

    /**
     * Diagonal interpolation starting from the right edge, from the top or bottom neighbouring row.
     */
    private void blendDiagonalB(int blockX, int blockY, short opcode, short[] pixels) {
        int round = 0;
        int avg, prev, rowStep;
        int dstOff, prevRowOff;
        // The mirror of blendDiagonalA: rows run right to left from the pixel just right of the
        // block, and width + 8 or -(width - 8) returns to column 7 of the next or the previous
        // row.
        if (opcode == opDiagonalTopRight) {
            dstOff = blockX + (blockY * width) + 7;
            prevRowOff = dstOff - width;
            rowStep = width + 8;
        } else {
            dstOff = blockX + ((blockY + 7) * width) + 7;
            prevRowOff = dstOff + width;
            rowStep = -(width - 8);
        }
        for (int y = 0; y < 8; y++) {
            avg = pixels[dstOff + 1];
            for (int x = 0; x < 8; x++) {
                prev = pixels[prevRowOff--];
                int diff = avg ^ prev;
                avg = ((diff & 0xfeee) >> 1) + (avg & prev) + round * (diff & 0x111);
                pixels[dstOff--] = (short) avg;
                round = -round + 1;
            }
            dstOff += rowStep;
            prevRowOff += rowStep;
            round = -round + 1;
        }
    }

    /**
     * Interpolate each line of the block between the pixels just outside its two opposite edges.
     * The centre pixels repeat the same result twice.
     */
    private void blendEdges(int blockX, int blockY, short opcode, short[] pixels) {
        int py = blockX + (blockY * width);
        int rowOff, colOff;
        // Vertical blending interpolates down each column between the pixel above and the pixel
        // below the block, stepping across columns; horizontal blending does the same along rows.
        if (opcode == opBlendVertical) {
            rowOff = 1;
            colOff = width;
        } else {
            rowOff = width;
            colOff = 1;
        }
        for (int y = 0; y < 8; y++) {
            short before = pixels[py - colOff];
            short after = pixels[py + 8 * colOff];
            int diff = before ^ after;
            // Midpoint rounded up per channel; for channel values 2 and 9 the line becomes 2, 4,
            // 4, 6, 6, 7, 7, 9.
            int middle = ((diff & 0xfeee) >> 1) + (before & after) + (diff & 0x111);
            pixels[py] = before;
            pixels[py + 7 * colOff] = after;
            pixels[py + 3 * colOff] = (short) middle;
            pixels[py + 4 * colOff] = (short) middle;
            // The near and far values are floor averages of an edge pixel and the midpoint, each
            // written to two pixels.
            int near = (((before ^ middle) & 0xfeee) >> 1) + (before & middle);
            pixels[py + colOff] = (short) near;
            pixels[py + 2 * colOff] = (short) near;
            int far = (((after ^ middle) & 0xfeee) >> 1) + (after & middle);
            pixels[py + 5 * colOff] = (short) far;
            pixels[py + 6 * colOff] = (short) far;
            py += rowOff;
        }
    }

    /**
     * Decode a block from a DC value and quantised basis coefficients.
     *
     * @return bytes consumed
     */
    private int decodeDctBlock(int blockX, int blockY, short opcode, byte[] stream, int startIdx, short[] pixels) {
        int idx = startIdx;

        boolean isUpsampled = true;
        int baseIdx = 0;
        int colorIdx = 0;
        int uBase = 0;
        int vBase = 0;
        int dc = 0;
        short acBits = 0;
        // Bit 0 of the first byte chooses one chroma pair for the whole block; bits 7..1 flag
        // which coefficient terms follow.
        isUpsampled = (stream[idx++] & 0x01) == 1;
        if (isUpsampled) {
            uBase = (stream[idx++] & 0xFF) - 128;
            vBase = (stream[idx++] & 0xFF) - 128;
        } else {
            // Otherwise two sourceBuffer addresses (byte * 16) give a chroma pair for each of the
            // 16 2x2 cells.
            baseIdx = (stream[idx++] & 0xFF) * 16;
            colorIdx = (stream[idx++] & 0xFF) * 16;
        }
        // DC is scaled by 8 with a bias of 4, which the clamp caps at 2040; byte 100 gives 804,
        // and a block with no other terms then reads as luma (804 * 32768 + 0x20000) >> 18 = 101.
        dc = (stream[idx++] & 0xFF) << 3;
        dc += 4; // rounding bias
        if (dc < 0) {
            dc = 0;
        }
        if (dc > 2040) {
            dc = 2040;
        }
        // dc * 4096 << 3 equals dc << 15; reading a pixel adds 0x20000 and shifts by 18, which
        // rounds dc / 8.
        int dcCoeff = 4096 * dc << 3;
        // With no row or column terms (bits 7..2 clear), DC goes straight into all 64 sums;
        // otherwise it rides in rowCoeffs and reaches the block when those are spread.
        if (((stream[startIdx] & 0xfe) & 0xfc) == 0) {
            for (int i = 0; i < 64; ++i) {
                blockCoeffs[i] = dcCoeff;
            }
        } else {
            for (int i = 0; i < 8; ++i) {
                rowCoeffs[i] = dcCoeff;
            }
        }
        if ((stream[startIdx] & 0xfe) > 0) {
            // true when the next coefficient needs a fresh byte (high nibble), false for the low nibble
            boolean acSwitch = true;
            // Flags 0x80, 0x40 and 0x20 build a pattern that varies across columns, copied into
            // every row below.
            if (((stream[startIdx] & 0xfe) & 0xe0) > 0) {
                if (((stream[startIdx] & 0xfe) & 0x80) > 0) {
                    acBits = (short) (stream[idx++] & 0xFF);
                    short ac = quantTable[0][(acBits >> 4) & 0xF];
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisA[i];
                    }
                }
                if (((stream[startIdx] & 0xfe) & 0x40) > 0) {
                    short ac;
                    if (acSwitch) {
                        acBits = (short) (stream[idx++] & 0xFF);
                        ac = quantTable[4][(acBits >> 4) & 0xF];
                    } else {
                        ac = quantTable[4][acBits & 0xF];
                    }
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisB[i];
                    }
                }
                if (((stream[startIdx] & 0xfe) & 0x20) > 0) {
                    short ac;
                    if (acSwitch) {
                        acBits = (short) (stream[idx++] & 0xFF);
                        ac = quantTable[5][(acBits >> 4) & 0xF];
                    } else {
                        ac = quantTable[5][acBits & 0xF];
                    }
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisC[i];
                    }
                }
                int k = 0;
                for (int x = 0; x < 8; ++x) {
                    for (int y = 0; y < 8; ++y) {
                        // k = x * 8 + y, so column y of each row gets rowCoeffs[y].
                        blockCoeffs[k++] = rowCoeffs[y];
                    }
                }
                // Cleared so the column terms below start from zero; the DC already sits in
                // blockCoeffs.
                for (int i = 0; i < 8; ++i) {
                    rowCoeffs[i] = 0;
                }
            }
            // Flags 0x10, 0x08 and 0x04 build a pattern that varies down the rows, added to every
            // pixel of a row.
            if (((stream[startIdx] & 0xfe) & 0x1c) > 0) {
                if (((stream[startIdx] & 0xfe) & 0x10) > 0) {
                    short ac;
                    if (acSwitch) {
                        acBits = (short) (stream[idx++] & 0xFF);
                        ac = quantTable[1][(acBits >> 4) & 0xF];
                    } else {
                        ac = quantTable[1][acBits & 0xF];
                    }
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisA[i];
                    }
                }
                if (((stream[startIdx] & 0xfe) & 0x08) > 0) {
                    short ac;
                    if (acSwitch) {
                        acBits = (short) (stream[idx++] & 0xFF);
                        ac = quantTable[2][(acBits >> 4) & 0xF];
                    } else {
                        ac = quantTable[2][acBits & 0xF];
                    }
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisB[i];
                    }
                }
                if (((stream[startIdx] & 0xfe) & 0x04) > 0) {
                    short ac;
                    if (acSwitch) {
                        acBits = (short) (stream[idx++] & 0xFF);
                        ac = quantTable[6][(acBits >> 4) & 0xF];
                    } else {
                        ac = quantTable[6][acBits & 0xF];
                    }
                    acSwitch = !acSwitch;
                    for (int i = 0; i < 8; ++i) {
                        rowCoeffs[i] += ac * basisC[i];
                    }
                }
                int k = 0;
                for (int x = 0; x < 8; ++x) {
                    for (int y = 0; y < 8; ++y) {
                        // Row x gets rowCoeffs[x] added to each of its 8 pixels.
                        blockCoeffs[k++] += rowCoeffs[x];
                    }
                }
            }
            if (((stream[startIdx] & 0xfe) & 0x02) > 0) {
                short ac;
                if (acSwitch) {
                    acBits = (short) (stream[idx++] & 0xFF);
                    ac = quantTable[3][(acBits >> 4) & 0xF];
                } else {
                    ac = quantTable[3][acBits & 0xF];
                }
                acSwitch = !acSwitch;
                for (int i = 0; i < 64; ++i) {
                    blockCoeffs[i] += ac * basisWideA[i];
                }
            }
            // An odd number of flagged terms leaves the low nibble of the last byte unused, and it
            // drives one more whole-block term: first byte 0x81 reads one coefficient byte whose
            // high nibble feeds quantTable[0] and whose low nibble feeds quantTable[7].
            if (!acSwitch) {
                short ac = quantTable[7][acBits & 0xF];
                for (int i = 0; i < 64; ++i) {
                    blockCoeffs[i] += ac * basisWideB[i];
                }
            }
        }
        int idcOffset = 0;
        // One chroma pair: the first pixel is converted in full and the other 63 add their luma
        // difference from it to that colour.
        if (isUpsampled) {
            int coefIdx = 0;
            idcOffset = blockX + (blockY * width);
            int l0 = blockCoeffs[coefIdx] + 0x20000;
            l0 >>= 18;
            if (l0 < 0) {
                l0 = 0;
            } else if (l0 > 255) {
                l0 = 255;
            }
            // Zeroed as it is read, so the next block's += steps start from zero.
            blockCoeffs[coefIdx++] = 0;
            int rgb = yuvToArgb(l0, uBase, vBase, true);
            pixels[idcOffset++] = (short) (0xf000 | ((rgb >> 12) & 0x0f00) | ((rgb >> 8) & 0x00f0) | ((rgb >> 4) & 0x000f));
            int val;
            for (int i = 0; i < 7; ++i) {
                val = blockCoeffs[coefIdx] + 0x20000;
                val >>= 18;
                if (val < 0) {
                    val = 0;
                } else if (val > 255) {
                    val = 255;
                }
                int dl = val - l0;
                blockCoeffs[coefIdx++] = 0;
                int rgbAdj = dl < 0 ? -1 : 1;
                int pixel = rgb + (rgbAdj * ((rgbAdj * dl << 16) | (rgbAdj * dl << 8) | (rgbAdj * dl)));
                pixels[idcOffset++] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
            }
            // From the block's end column to the start of the next row.
            idcOffset += (width - 8);
            for (int i = 0; i < 7; ++i) {
                for (int x = 0; x < 8; ++x) {
                    val = blockCoeffs[coefIdx] + 0x20000;
                    val >>= 18;
                    if (val < 0) {
                        val = 0;
                    } else if (val > 255) {
                        val = 255;
                    }
                    int dl = val - l0;
                    blockCoeffs[coefIdx++] = 0;
                    int rgbAdj = dl < 0 ? -1 : 1;
                    int pixel = rgb + (rgbAdj * ((rgbAdj * dl << 16) | (rgbAdj * dl << 8) | (rgbAdj * dl)));
                    pixels[idcOffset++] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                }
                idcOffset += (width - 8);
            }
        } else {
            // Per-cell chroma: the quarters are visited in 2x2 order, and each cell's top-left
            // pixel is converted with its own chroma while the other three are luma differences
            // from it.
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 2; x++) {
                    idcOffset = (blockY + (y << 2)) * width + (blockX + (x << 2));
                    // The coefficient index of the quarter's top-left pixel: row y * 4, column x *
                    // 4, eight per row.
                    int idcIdx = ((y << 2) << 3) + (x << 2);
                    for (int yy = 0; yy < 2; ++yy) {
                        for (int xx = 0; xx < 2; ++xx) {
                            int u;
                            int v;
                            if (wideRange) {
                                u = baseU + (((slopeU * (sourceBuffer[baseIdx++] + 128)) + 128) >> 8);
                                v = baseV + (((slopeV * (sourceBuffer[colorIdx++] + 128)) + 128) >> 8);
                            } else {
                                int uIdx = (sourceBuffer[baseIdx++] + 128) >> 4;
                                int vIdx = (sourceBuffer[colorIdx++] + 128) >> 4;
                                u = uTable[uIdx][vIdx];
                                v = vTable[uIdx][vIdx];
                            }
                            int val = blockCoeffs[idcIdx] + 0x20000;
                            val >>= 18;
                            if (val < 0) {
                                val = 0;
                            } else if (val > 255) {
                                val = 255;
                            }
                            blockCoeffs[idcIdx] = 0;
                            int lum = val;
                            int rgb = yuvToArgb(lum, u, v, true);
                            pixels[idcOffset] = (short) (0xf000 | ((rgb >> 12) & 0x0f00) | ((rgb >> 8) & 0x00f0) | ((rgb >> 4) & 0x000f));
                            // Neighbours in the coefficient grid are +1 (right), +8 (below) and +9
                            // (below-right), matching the pixel offsets 1, width and width + 1.
                            val = blockCoeffs[idcIdx + 1] + 0x20000;
                            val >>= 18;
                            if (val < 0) {
                                val = 0;
                            } else if (val > 255) {
                                val = 255;
                            }
                            int dl = val - lum;
                            blockCoeffs[idcIdx + 1] = 0;
                            int rgbAdj = dl < 0 ? -1 : 1;
                            int pixel = rgb + (rgbAdj * ((rgbAdj * dl << 16) | (rgbAdj * dl << 8) | (rgbAdj * dl)));
                            pixels[idcOffset + 1] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                            val = blockCoeffs[idcIdx + 8] + 0x20000;
                            val >>= 18;
                            if (val < 0) {
                                val = 0;
                            } else if (val > 255) {
                                val = 255;
                            }
                            dl = val - lum;
                            blockCoeffs[idcIdx + 8] = 0;
                            rgbAdj = dl < 0 ? -1 : 1;
                            pixel = rgb + (rgbAdj * ((rgbAdj * dl << 16) | (rgbAdj * dl << 8) | (rgbAdj * dl)));
                            pixels[idcOffset + width] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                            val = blockCoeffs[idcIdx + 8 + 1] + 0x20000;
                            val >>= 18;
                            if (val < 0) {
                                val = 0;
                            } else if (val > 255) {
                                val = 255;
                            }
                            dl = val - lum;
                            blockCoeffs[idcIdx + 8 + 1] = 0;
                            rgbAdj = dl < 0 ? -1 : 1;
                            pixel = rgb + (rgbAdj * ((rgbAdj * dl << 16) | (rgbAdj * dl << 8) | (rgbAdj * dl)));
                            pixels[idcOffset + width + 1] = (short) (0xf000 | ((pixel >> 12) & 0x0f00) | ((pixel >> 8) & 0x00f0) | ((pixel >> 4) & 0x000f));
                            idcIdx += 2;
                            idcOffset += 2;
                        }
                        // After two cells (+4), moves two coefficient rows down and back: 2 * 8 -
                        // 4 = 12.
                        idcIdx += 12;
                        idcOffset += (2 * width - 4);
                    }
                }
            }
        }
        // Bytes read: flag byte, two chroma or address bytes, DC byte and one byte per two terms.
        return idx - startIdx;
    }

    /**
     * Predict the motion vector from neighbouring blocks by median filter.
     */
    private void predictMotion(int blockX, int blockY, int mvIndex, int[] mv) {
        // Entries per row of blocks: two per block, width / 8 blocks.
        int stride = 2 * width / 8;
        // The first block decoded has no neighbours and predicts (0, 0).
        if (mvIndex == 0) {
            mv[0] = 0;
            mv[1] = 0;
            return;
        } else {
            // rows are walked alternately left to right and right to left
            int rightRow = (mvIndex / stride) % 2 == 0 ? -2 : 2;
            // In the first row only that neighbour exists.
            if (mvIndex < stride) {
                mv[0] = motionVectors[mvIndex + rightRow];
                mv[1] = motionVectors[mvIndex + rightRow + 1];
            } else if (((mvIndex % stride) == 0) || ((mvIndex % stride) == stride - 2)) {
                mv[0] = motionVectors[mvIndex - stride];
                mv[1] = motionVectors[mvIndex - stride + 1];
            } else {
                short[][] vectors = new short[3][2];
                vectors[0][0] = motionVectors[mvIndex + rightRow];
                vectors[0][1] = motionVectors[mvIndex + rightRow + 1];
                vectors[1][0] = motionVectors[mvIndex - stride];
                vectors[1][1] = motionVectors[mvIndex - stride + 1];
                // The third candidate is above and one block further along the walk direction.
                vectors[2][0] = motionVectors[mvIndex - stride - rightRow];
                vectors[2][1] = motionVectors[mvIndex - stride - rightRow + 1];
                short[] median = medianVector(vectors);
                mv[0] = median[0];
                mv[1] = median[1];
            }
            // clamp motion vectors to the frame boundaries
            clampMotionVector(blockX, blockY, mv, 8, width, height);
            // keep vectors off the half-pixel position next to the border
            if ((2 * blockX + mv[0]) == 1) {
                mv[0]--;
            } else if ((2 * blockX + mv[0]) == 2 * width - 17) {
                mv[0]++;
            }
            if ((2 * blockY + mv[1]) == 1) {
                mv[1]--;
            } else if ((2 * blockY + mv[1]) == 2 * height - 17) {
                mv[1]++;
            }
        }
    }

    /**
     * Return the median of three motion vectors; zero vectors are left out,
     * and two remaining vectors are averaged.
     */
    private short[] medianVector(short[][] mv) {
        // Zero vectors count as missing: two remaining vectors are averaged with truncation, and
        // one or none returns that vector or a zero one.
        short[] tmp = new short[2];
        int validCount = 3;
        if ((mv[2][0] == 0) && (mv[2][1] == 0)) {
            validCount--;
        }
        if ((mv[0][0] == 0) && (mv[0][1] == 0)) {
            // The first and last are both zero, so the middle one is returned as it is, even if it
            // is zero too.
            if (validCount == 2) {
                return mv[1];
            }
            // A zero first vector is replaced by the third so that the two survivors sit in slots
            // 0 and 1.
            mv[0] = mv[2];
            validCount--;
        }
        if ((mv[1][0] == 0) && (mv[1][1] == 0)) {
            if (validCount == 2) {
                return mv[0];
            }
            mv[1] = mv[2];
            validCount--;
        }
        switch (validCount) {
            case 2:
                // Integer division truncates toward zero: x parts 3 and -4 give 0.
                tmp[0] = (short) ((mv[0][0] + mv[1][0]) / 2);
                tmp[1] = (short) ((mv[0][1] + mv[1][1]) / 2);
                break;
            case 3:
                // Each axis is taken on its own: slots 1 and 2 are sorted, then slot 0 is clamped
                // between them. For x parts 3, 7, -2 the sort gives -2 and 7, and 3 lies between
                // them.
                if (mv[1][0] > mv[2][0]) {
                    tmp[0] = mv[1][0];
                    mv[1][0] = mv[2][0];
                    mv[2][0] = tmp[0];
                }
                if (mv[0][0] < mv[1][0]) {
                    tmp[0] = mv[1][0];
                } else if (mv[0][0] > mv[2][0]) {
                    tmp[0] = mv[2][0];
                } else {
                    tmp[0] = mv[0][0];
                }
                if (mv[1][1] > mv[2][1]) {
                    tmp[1] = mv[1][1];
                    mv[1][1] = mv[2][1];
                    mv[2][1] = tmp[1];
                }
                if (mv[0][1] < mv[1][1]) {
                    tmp[1] = mv[1][1];
                } else if (mv[0][1] > mv[2][1]) {
                    tmp[1] = mv[2][1];
                } else {
                    tmp[1] = mv[0][1];
                }
                break;
            default:
                break;
        }
        return tmp;
    }

    /**
     * Read the control bytes that signal the U,V tables.
     * Bytes whose flag bit is clear keep the previous value.
     */
    private int readControlBytes(byte[] data, int startPos, int control) {
        int pos = startPos;
        int controlVal = 0;
        int bytesUsed = 0;
        // Each of bits 7..4 stands for one byte of the 32-bit control word, highest byte first; a
        // clear high nibble reads nothing and leaves the tables as they are.
        boolean hasTableUpdate = (control & 0xf0) != 0;
        int shamt = 24;
        if (hasTableUpdate) {
            for (int b = 7; b >= 4; --b) {
                if (((control >> b) & 0x01) == 1) {
                    // Example: control 0xA0 reads new bytes for bits 31..24 and 15..8 and keeps
                    // the other two from lastControl.
                    controlVal |= ((data[pos++] & 0xFF) << shamt);
                    ++bytesUsed;
                } else {
                    controlVal |= (lastControl & (0xff << shamt));
                }
                shamt -= 8;
            }
            // Called with the merged word; a word equal to the last one does not rebuild.
            buildColorTable(controlVal);
        }
        return bytesUsed;
    }

    /**
     * Build the colour tables.
     */
    private void buildColorTable(int control) {
        if (control != lastControl) {
            int top = (control >> 28) & 0xF;
            int bot = (control >> 24) & 0xF;
            int third = (control >> 20) & 0xF;
            int fourth = (control >> 16) & 0xF;
            int fifth = (control >> 12) & 0xF;
            int sixth = (control >> 8) & 0xF;
            int seventh = (control >> 4) & 0xF;
            int eighth = control & 0xF;
            // The larger of the two nibble spans decides the mode: wide range when it exceeds 6.
            int delta = (top - bot > third - fourth) ? top - bot : third - fourth;
            wideRange = delta > 6;
            // Each nibble maps to the centre of a 16-wide bucket minus 128, i.e. -120..120; nibble
            // 15 gives 120 and nibble 0 gives -120.
            int v0 = (top * 16 + 8) - 128;
            int v1 = (bot * 16 + 8) - 128;
            int v2 = (third * 16 + 8) - 128;
            int v3 = (fourth * 16 + 8) - 128;
            // The linear mapping sends sample 0 to v1 and sample 255 to almost v0.
            baseU = v1;
            baseV = v3;
            slopeU = v0 - v1;
            slopeV = v2 - v3;
            // The lower four nibbles give limits of 16..256 that bound the second axis in the
            // tables.
            int hi0 = (fifth * 16) + 16;
            int lo0 = (sixth * 16) + 16;
            int hi1 = (seventh * 16) + 16;
            int lo1 = (eighth * 16) + 16;
            int sign0 = 1;
            int sign1 = 1;
            // v1 < -v0 means v0 + v1 < 0; the range is mirrored so its midpoint is not negative,
            // and sign0 restores the sign on output. Nibbles 7 and 2 give v0 -8 and v1 -88, which
            // become 88 and 8.
            if (v1 < -v0) {
                sign0 = -1;
                int swap = v1;
                v1 = -v0;
                v0 = -swap;
                swap = hi0;
                hi0 = hi1;
                hi1 = swap;
                swap = lo0;
                lo0 = lo1;
                lo1 = swap;
            }
            if (v3 < -v2) {
                sign1 = -1;
                int swap = v3;
                v3 = -v2;
                v2 = -swap;
                swap = hi0;
                hi0 = lo0;
                lo0 = swap;
                swap = hi1;
                hi1 = lo1;
                lo1 = swap;
            }
            int i, j, o;
            // The axis with the larger span is the inner one spread across [o, q] in 16 steps; the
            // other is stepped by scale from its low end. A span of 240 gives scale (240 + 7) / 15
            // = 16, i.e. -120, -104, ..., 120.
            if (v2 - v3 > v0 - v1) {
                int scale = (v0 - v1 + 7) / 15;
                for (i = 0; i < 16; ++i) {
                    int base = v1 + (i * scale);
                    if (base < -v3 - lo1) {
                        o = -base - lo1;
                    } else if (base < v3 + lo0) {
                        o = v3;
                    } else {
                        o = base - lo0;
                    }
                    int q;
                    if (base < v2 - hi1) {
                        q = base + hi1;
                    } else if (base < hi0 - v2) {
                        q = v2;
                    } else {
                        q = hi0 - base;
                    }
                    // Rounds the span up into 15 steps, at least 1, then clamps each value to [o,
                    // q].
                    int step = (q - o + 7) / 15;
                    if (step < 1) {
                        step = 1;
                    }
                    for (j = 0; j < 16; ++j) {
                        int uVal = sign0 * base;
                        if (uVal < -128) {
                            uVal = -128;
                        } else if (uVal > 127) {
                            uVal = 127;
                        }
                        uTable[i][j] = (byte) uVal;
                        int vVal = o + (j * step);
                        if (vVal < o) {
                            vVal = o;
                        } else if (vVal > q) {
                            vVal = q;
                        }
                        vTable[i][j] = (byte) (sign1 * vVal);
                    }
                }
            } else {
                int scale = (v2 - v3 + 7) / 15;
                for (i = 0; i < 16; ++i) {
                    int base = v3 + (i * scale);
                    if (base < -v1 - lo1) {
                        o = -base - lo1;
                    } else if (base < v1 + hi1) {
                        o = v1;
                    } else {
                        o = base - hi1;
                    }
                    int q;
                    if (base < v0 - lo0) {
                        q = base + lo0;
                    } else if (base < hi0 - v0) {
                        q = v0;
                    } else {
                        q = hi0 - base;
                    }
                    int step = (q - o + 7) / 15;
                    if (step < 1) {
                        step = 1;
                    }
                    for (j = 0; j < 16; ++j) {
                        int uVal = o + (j * step);
                        if (uVal < o) {
                            uVal = o;
                        } else if (uVal > q) {
                            uVal = q;
                        }
                        // Written as [j][i] so the tables stay indexed [U index][V index] in both
                        // branches.
                        uTable[j][i] = (byte) (sign0 * uVal);
                        int vVal = sign1 * base;
                        if (vVal < -128) {
                            vVal = -128;
                        } else if (vVal > 127) {
                            vVal = 127;
                        }
                        vTable[j][i] = (byte) vVal;
                    }
                }
            }
            lastControl = control;
        }
    }

    /**
     * Convert a luma/chroma triple to an opaque ARGB colour.
     * Luma at or beyond the range limits gives white or black.
     *
     * @param y      luminance
     * @param u      blue colour difference
     * @param v      red colour difference
     * @param adjust apply the colour enhancement when it is enabled
     */
    private int yuvToArgb(int y, int u, int v, boolean adjust) {
        // Luma at the ends maps straight to opaque white or black without using chroma.
        if (y >= 255) {
            return 0xffffffff;
        }
        if (y <= 0) {
            return 0xff000000;
        }
        if (adjust && colorAdjust) {
            // Boosts V by 1.40 and U by 1.77, rounding half away from zero: 10 becomes 14 for V
            // and 18 for U.
            v = (v * 140 + (v >= 0 ? 50 : -50)) / 100;
            u = (u * 177 + (u >= 0 ? 50 : -50)) / 100;
        }
        // The green term with rounding, since the shift applies to the whole sum: u 18, v 14 give
        // (1782 + 3682 + 256) >> 9 = 11, so luma 100 yields r 114, g 89, b 118, i.e. 0xFF725976.
        int gDelta = 99 * u + 263 * v + 256 >> 9;
        int r = y + v;
        int g = y - gDelta;
        int b = y + u;
        // Each channel is clamped to 0..255 so the packed bytes cannot overlap.
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }
        return 0xff000000 | r << 16 | g << 8 | b;
    }

}
