/*
 * Writes its segments in a fixed order: SOI, APP0, COM, DQT, SOF0, DHT, SOS, the entropy-coded
 * scan, then EOI. The four Huffman lookup tables are filled from the static count/value arrays
 * before anything is written, because encodeBlock looks up each symbol's code and length in them.
 * Every entropy-coded bit goes through writeBits and its shared bitBuffer/bitCount pair, so bits
 * must be emitted strictly in stream order. The padding at the end of writeScan pushes out the
 * last partial byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

// Baseline JPEG (JFIF) writer after James R. Weeks' 1998 encoder: JpegEncoder gives the YCbCr planes,
// JpegQuantizer the quality-scaled tables; this class adds the DCT, the standard Huffman tables and the file layout.
// The whole file is written to out by the constructor.
public final class JfifWriter {

    /**
     * Maps zig-zag position k to the row-major index in an 8x8 block; for example position 2 is
     * index 8, the first coefficient of row 1. It is used both for writing the quantisation tables
     * and for walking the AC coefficients.
     */
    private static final int[] naturalOrder = {
         0,  1,  8, 16,  9,  2,  3, 10, 17, 24, 32, 25, 18, 11,  4,  5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,  6,  7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };
    // standard Huffman tables (JPEG Annex K.3): class/id byte, 16 code counts, then the values
    private static final int[] bitsDCluminance = {0x00, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] valDCluminance = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] bitsDCchrominance = {0x01, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] valDCchrominance = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] bitsACluminance = {0x10, 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] valACluminance = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };
    private static final int[] bitsACchrominance = {0x11, 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] valACchrominance = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    private OutputStream out;
    private JpegEncoder info;
    private JpegQuantizer quantizer;
    // [table id][value] -> code and code length; DC tables first, then AC
    private int[][] dcCodes = new int[2][12];
    private int[][] dcSizes = new int[2][12];
    private int[][] acCodes = new int[2][256];
    private int[][] acSizes = new int[2][256];
    /**
     * Holds not-yet-written bits in its low bitCount bits; between calls to writeBits bitCount is
     * always below 8.
     */
    private int bitBuffer = 0;
    private int bitCount = 0;

    public JfifWriter(Image image, int quality, OutputStream out) throws IOException {
        this.out = out;
        this.info = new JpegEncoder(image);
        this.quantizer = new JpegQuantizer(quality);
        // Row 0 of each code array is built from the luminance tables and row 1 from the
        // chrominance tables. encodeBlock picks the row with the table ids JpegEncoder assigns to
        // each component.
        buildCodes(bitsDCluminance, valDCluminance, dcCodes[0], dcSizes[0]);
        buildCodes(bitsDCchrominance, valDCchrominance, dcCodes[1], dcSizes[1]);
        buildCodes(bitsACluminance, valACluminance, acCodes[0], acSizes[0]);
        buildCodes(bitsACchrominance, valACchrominance, acCodes[1], acSizes[1]);
        writeHeaders();
        writeScan();
        // 0xD9 is EOI; any partial byte was already pushed out by the padding in writeScan.
        writeMarker(0xD9);
        out.flush();
    }

    /**
     * Builds canonical Huffman codes. bits[0] is the class/id byte, so bits[len] is the number of
     * codes of length len. Codes of one length are consecutive, and the counter doubles when
     * moving to the next length. For DC luminance: value 0 gets 00 (length 2); values 1..5 get
     * 010..110 (length 3); the counter becomes 7, shifts to 14, and value 6 gets 1110 (length 4).
     */
    private static void buildCodes(int[] bits, int[] vals, int[] codes, int[] sizes) {
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int n = 0; n < bits[len]; n++) {
                codes[vals[k]] = code;
                sizes[vals[k]] = len;
                k++;
                code++;
            }
            code <<= 1;
        }
    }

    private void writeMarker(int marker) throws IOException {
        out.write(0xFF);
        out.write(marker);
    }

    /**
     * Big-endian, as JPEG segment lengths and image sizes require.
     */
    private void writeShort(int v) throws IOException {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private void writeHeaders() throws IOException {
        JpegEncoder j = info;
        int i;
        writeMarker(0xD8);
        // APP0 JFIF 1.01, aspect 1:1, no thumbnail
        writeMarker(0xE0);
        // The length 16 covers the length field itself, "JFIF\0", version 1.01, density units,
        // both densities and the two zero thumbnail sizes.
        writeShort(16);
        out.write('J'); out.write('F'); out.write('I'); out.write('F'); out.write(0);
        out.write(1); out.write(1); out.write(0);
        writeShort(1); writeShort(1);
        out.write(0); out.write(0);
        // COM
        byte[] comment = j.copyright.getBytes();
        writeMarker(0xFE);
        // A segment length counts its own two bytes, so it is the comment's byte count plus 2.
        // getBytes uses the platform default charset.
        writeShort(comment.length + 2);
        out.write(comment);
        // DQT, tables in zig-zag order
        writeMarker(0xDB);
        // Two tables of 65 bytes each (an id byte t, whose high nibble 0 means 8-bit entries, plus
        // 64 entries) and the 2-byte length field, giving 132.
        writeShort(2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            int[] q = (int[]) quantizer.quantTables[t];
            out.write(t);
            for (i = 0; i < 64; i++) {
                // q is stored row-major, so naturalOrder[i] selects the entry that belongs at
                // zig-zag position i.
                out.write(q[naturalOrder[i]]);
            }
        }
        // SOF0
        writeMarker(0xC0);
        // SOF0 length is 8 fixed bytes plus 3 per component: id, horizontal/vertical sampling
        // nibbles, and quantisation table id.
        writeShort(8 + 3 * j.numComponents);
        out.write(j.precision);
        writeShort(j.height);
        writeShort(j.width);
        out.write(j.numComponents);
        for (i = 0; i < j.numComponents; i++) {
            out.write(j.componentIds[i]);
            out.write((j.hSampling[i] << 4) + j.vSampling[i]);
            out.write(j.quantTableIds[i]);
        }
        // DHT
        int[][] tables = {bitsDCluminance, valDCluminance, bitsACluminance, valACluminance,
                          bitsDCchrominance, valDCchrominance, bitsACchrominance, valACchrominance};
        // The length is 2 for the field itself plus every byte of the eight arrays, each bits
        // array already starting with its class/id byte: 4×17 + 2×12 + 2×162 + 2 = 418.
        int length = 2;
        for (i = 0; i < tables.length; i++) {
            length += tables[i].length;
        }
        writeMarker(0xC4);
        writeShort(length);
        for (i = 0; i < tables.length; i++) {
            for (int k = 0; k < tables[i].length; k++) {
                out.write(tables[i][k]);
            }
        }
        // SOS
        writeMarker(0xDA);
        // SOS length is 6 fixed bytes plus 2 per component (id, then DC and AC table ids as
        // nibbles).
        writeShort(6 + 2 * j.numComponents);
        out.write(j.numComponents);
        for (i = 0; i < j.numComponents; i++) {
            out.write(j.componentIds[i]);
            out.write((j.dcTableIds[i] << 4) + j.acTableIds[i]);
        }
        out.write(j.spectralStart);
        out.write(j.spectralEnd);
        out.write((j.successiveHigh << 4) + j.successiveLow);
    }

    private void writeScan() throws IOException {
        JpegEncoder j = info;
        // One predictor per component, starting at 0, because each DC coefficient is coded as the
        // difference from the previous block of the same component.
        int[] lastDC = new int[j.numComponents];
        double[] block = new double[64];
        int[] coefs = new int[64];
        // Block counts come from component 0, and every component's block is read at the same
        // full-resolution pixel position. One block per component is coded at each step,
        // interleaved in component order.
        for (int by = 0; by < j.blocksY[0]; by++) {
            for (int bx = 0; bx < j.blocksX[0]; bx++) {
                for (int c = 0; c < j.numComponents; c++) {
                    float[][] plane = (float[][]) j.planes[c];
                    for (int y = 0; y < 8; y++) {
                        // the padding beyond the image repeats its last row and column
                        int py = Math.min(by * 8 + y, j.height - 1);
                        for (int x = 0; x < 8; x++) {
                            // Subtracting 128 shifts samples from 0..255 to -128..127 before the
                            // DCT.
                            block[y * 8 + x] = plane[py][Math.min(bx * 8 + x, j.width - 1)] - 128.0;
                        }
                    }
                    forwardDCT(block);
                    // Each coefficient is multiplied by the factor for its position from the
                    // component's table, then rounded with floor(x + 0.5), so 2.5 becomes 3 and
                    // -2.5 becomes -2.
                    double[] scale = (double[]) quantizer.dctScales[j.quantTableIds[c]];
                    for (int i = 0; i < 64; i++) {
                        coefs[i] = (int) Math.floor(block[i] * scale[i] + 0.5);
                    }
                    encodeBlock(coefs, lastDC[c], j.dcTableIds[c], j.acTableIds[c]);
                    // The rounded DC value becomes the predictor for this component's next block.
                    lastDC[c] = coefs[0];
                }
            }
        }
        // pad the last byte with 1 bits
        writeBits(0x7F, 7);
    }

    // AAN floating point forward DCT on a row-major 8x8 block; output is scaled by 8 * s[u] * s[v]
    private static void forwardDCT(double[] d) {
        // Pass 0 transforms each row in place (stride 1, starting at line*8); pass 1 then
        // transforms each column (stride 8, starting at line).
        for (int pass = 0; pass < 2; pass++) {
            int step = pass == 0 ? 1 : 8;
            for (int line = 0; line < 8; line++) {
                int o = pass == 0 ? line * 8 : line;
                double tmp0 = d[o] + d[o + 7 * step];
                double tmp7 = d[o] - d[o + 7 * step];
                double tmp1 = d[o + step] + d[o + 6 * step];
                double tmp6 = d[o + step] - d[o + 6 * step];
                double tmp2 = d[o + 2 * step] + d[o + 5 * step];
                double tmp5 = d[o + 2 * step] - d[o + 5 * step];
                double tmp3 = d[o + 3 * step] + d[o + 4 * step];
                double tmp4 = d[o + 3 * step] - d[o + 4 * step];

                double tmp10 = tmp0 + tmp3;
                double tmp13 = tmp0 - tmp3;
                double tmp11 = tmp1 + tmp2;
                double tmp12 = tmp1 - tmp2;
                // Even part: produces outputs 0, 4, 2 and 6 of the line from the sums of mirrored
                // inputs.
                d[o] = tmp10 + tmp11;
                d[o + 4 * step] = tmp10 - tmp11;
                double z1 = (tmp12 + tmp13) * 0.707106781;
                d[o + 2 * step] = tmp13 + z1;
                d[o + 6 * step] = tmp13 - z1;

                // Odd part: produces outputs 5, 3, 1 and 7 from the differences of mirrored
                // inputs.
                tmp10 = tmp4 + tmp5;
                tmp11 = tmp5 + tmp6;
                tmp12 = tmp6 + tmp7;
                double z5 = (tmp10 - tmp12) * 0.382683433;
                double z2 = 0.541196100 * tmp10 + z5;
                double z4 = 1.306562965 * tmp12 + z5;
                double z3 = tmp11 * 0.707106781;
                double z11 = tmp7 + z3;
                double z13 = tmp7 - z3;
                d[o + 5 * step] = z13 + z2;
                d[o + 3 * step] = z13 - z2;
                d[o + step] = z11 + z4;
                d[o + 7 * step] = z11 - z4;
            }
        }
    }

    private void encodeBlock(int[] coefs, int lastDC, int dcTable, int acTable) throws IOException {
        // The DC difference is sent as its size category's code followed by nbits of value.
        // Negative values are sent as diff - 1 cut to nbits. Example: diff -3 has size 2, and -4
        // masked to 2 bits is 00, while +3 is 11.
        int diff = coefs[0] - lastDC;
        int nbits = bitLength(diff);
        writeBits(dcCodes[dcTable][nbits], dcSizes[dcTable][nbits]);
        if (nbits != 0) {
            writeBits(diff < 0 ? diff - 1 : diff, nbits);
        }
        int run = 0;
        // AC coefficients are walked in zig-zag order while counting zeros. Each full 16 zeros
        // before a nonzero value emits symbol 0xF0. Example: 17 zeros and then 5 give one 0xF0,
        // then symbol 0x13 (run 1, size 3), then the bits 101.
        for (int k = 1; k < 64; k++) {
            int v = coefs[naturalOrder[k]];
            if (v == 0) {
                run++;
            } else {
                while (run > 15) {
                    writeBits(acCodes[acTable][0xF0], acSizes[acTable][0xF0]);
                    run -= 16;
                }
                nbits = bitLength(v);
                int symbol = (run << 4) + nbits;
                writeBits(acCodes[acTable][symbol], acSizes[acTable][symbol]);
                writeBits(v < 0 ? v - 1 : v, nbits);
                run = 0;
            }
        }
        // Trailing zeros end with EOB (symbol 0); when coefficient 63 is nonzero the run is 0 and
        // no EOB is written.
        if (run > 0) {
            writeBits(acCodes[acTable][0], acSizes[acTable][0]);
        }
    }

    /**
     * Size category: the number of bits in |v|, and 0 for 0; for example 5 gives 3 and -8 gives 4.
     */
    private static int bitLength(int v) {
        if (v < 0) {
            v = -v;
        }
        int n = 0;
        while (v != 0) {
            n++;
            v >>= 1;
        }
        return n;
    }

    private void writeBits(int code, int size) throws IOException {
        // Only the low size bits of code are kept, which is what turns the negative diff - 1
        // values into their one's-complement bit patterns.
        bitBuffer = (bitBuffer << size) | (code & ((1 << size) - 1));
        bitCount += size;
        while (bitCount >= 8) {
            int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
            out.write(b);
            // A 0xFF byte in the scan is followed by a 0x00 stuff byte, so decoders do not read it
            // as a marker.
            if (b == 0xFF) {
                out.write(0);
            }
            bitCount -= 8;
        }
        // Clears the bits already sent, leaving only the bitCount pending ones so the int doesn't
        // fill up across calls.
        bitBuffer &= (1 << bitCount) - 1;
    }
}
