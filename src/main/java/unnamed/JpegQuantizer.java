/*
 * Builds two 64-entry JPEG quantization tables, luma and chroma, scaled to a quality value, plus a
 * matching table of per-coefficient reciprocal scales for each. The constructor allocates the
 * arrays and calls buildTables once. buildTables fills each base table, scales and clamps it, and
 * derives its reciprocal table. It then publishes both pairs through quantTables and dctScales,
 * with luma at index 0 and chroma at index 1, for callers to read after construction.
 */
package unnamed;

// JPEG quantization tables scaled for a quality setting
public final class JpegQuantizer {

    public int blockSize;
    /**
     * Index 0 holds the luma int[] and index 1 the chroma int[]; the elements are typed Object, so
     * readers must cast them back.
     */
    public Object[] quantTables;
    /**
     * Same layout as quantTables, but each slot holds the double[] reciprocal scales that match
     * that table.
     */
    public Object[] dctScales;
    private int[] lumaQuant;
    private double[] lumaScale;
    private int[] chromaQuant;
    private double[] chromaScale;

    public JpegQuantizer(int quality) {
        blockSize = 8;
        quantTables = new Object[2];
        dctScales = new Object[2];
        lumaQuant = new int[blockSize * blockSize];
        lumaScale = new double[blockSize * blockSize];
        chromaQuant = new int[blockSize * blockSize];
        chromaScale = new double[blockSize * blockSize];
        buildTables(quality);
    }
    private void buildTables(int quality) {
        // Per-row and per-column multipliers; each entry's reciprocal below combines its quantizer
        // value with one multiplier for its row and one for its column.
        double[] scales = {1.0, 1.387039845, 1.306562965, 1.175875602,
                           1.0, 0.785694958, 0.5411961, 0.275899379};
        // Quality is clamped to 1..100 first, so the 5000/q division below never sees zero.
        int q = quality;
        if (q <= 0) q = 1;
        if (q > 100) q = 100;
        int scaleFactor;
        // Below 50 the factor grows as 5000/q, and from 50 up it falls linearly: q=25 gives 200,
        // q=50 gives 100, q=75 gives 50 and q=100 gives 0.
        if (q < 50) scaleFactor = 5000 / q;
        else scaleFactor = 200 - (q << 1);
        int i, x, y, val;
        // Luma quant table (64 values inline)
        lumaQuant[ 0] = 16;lumaQuant[ 1] = 11;lumaQuant[ 2] = 10;lumaQuant[ 3] = 16;
        lumaQuant[ 4] = 24;lumaQuant[ 5] = 40;lumaQuant[ 6] = 51;lumaQuant[ 7] = 61;
        lumaQuant[ 8] = 12;lumaQuant[ 9] = 12;lumaQuant[10] = 14;lumaQuant[11] = 19;
        lumaQuant[12] = 26;lumaQuant[13] = 58;lumaQuant[14] = 60;lumaQuant[15] = 55;
        lumaQuant[16] = 14;lumaQuant[17] = 13;lumaQuant[18] = 16;lumaQuant[19] = 24;
        lumaQuant[20] = 40;lumaQuant[21] = 57;lumaQuant[22] = 69;lumaQuant[23] = 56;
        lumaQuant[24] = 14;lumaQuant[25] = 17;lumaQuant[26] = 22;lumaQuant[27] = 29;
        lumaQuant[28] = 51;lumaQuant[29] = 87;lumaQuant[30] = 80;lumaQuant[31] = 62;
        lumaQuant[32] = 18;lumaQuant[33] = 22;lumaQuant[34] = 37;lumaQuant[35] = 56;
        lumaQuant[36] = 68;lumaQuant[37] =109;lumaQuant[38] =103;lumaQuant[39] = 77;
        lumaQuant[40] = 24;lumaQuant[41] = 35;lumaQuant[42] = 55;lumaQuant[43] = 64;
        lumaQuant[44] = 81;lumaQuant[45] =104;lumaQuant[46] =113;lumaQuant[47] = 92;
        lumaQuant[48] = 49;lumaQuant[49] = 64;lumaQuant[50] = 78;lumaQuant[51] = 87;
        lumaQuant[52] =103;lumaQuant[53] =121;lumaQuant[54] =120;lumaQuant[55] =101;
        lumaQuant[56] = 72;lumaQuant[57] = 92;lumaQuant[58] = 95;lumaQuant[59] = 98;
        lumaQuant[60] =112;lumaQuant[61] =100;lumaQuant[62] =103;lumaQuant[63] = 99;
        for (i = 0; i < 64; i++) {
            // Percent scaling rounded to nearest: with q=75, entry 16 becomes (16*50+50)/100 = 8.
            // At q=100 every entry rounds to 0 and is lifted to 1, and at q=1 entry 16 reaches 800
            // and is capped at 255.
            val = (lumaQuant[i] * scaleFactor + 50) / 100;
            if (val <= 0) val = 1;
            if (val > 255) val = 255;
            lumaQuant[i] = val;
        }
        i = 0;
        // Index i advances row by row with x as the row, so i equals x*8+y and scales[x] and
        // scales[y] line up with that entry.
        for (x = 0; x < 8; x++)
            for (y = 0; y < 8; y++) {
                // Stores a reciprocal, so later code can multiply instead of divide; at q=75,
                // entry 0 gives 1/(8*1*1*8) = 1/64.
                lumaScale[i] = 1.0 / (lumaQuant[i] * scales[x] * scales[y] * 8.0);
                i++;
            }
        // Chroma quant table (64 values inline)
        chromaQuant[ 0] = 17;chromaQuant[ 1] = 18;chromaQuant[ 2] = 24;chromaQuant[ 3] = 47;
        chromaQuant[ 4] = 99;chromaQuant[ 5] = 99;chromaQuant[ 6] = 99;chromaQuant[ 7] = 99;
        chromaQuant[ 8] = 18;chromaQuant[ 9] = 21;chromaQuant[10] = 26;chromaQuant[11] = 66;
        chromaQuant[12] = 99;chromaQuant[13] = 99;chromaQuant[14] = 99;chromaQuant[15] = 99;
        chromaQuant[16] = 24;chromaQuant[17] = 26;chromaQuant[18] = 56;chromaQuant[19] = 99;
        chromaQuant[20] = 99;chromaQuant[21] = 99;chromaQuant[22] = 99;chromaQuant[23] = 99;
        chromaQuant[24] = 47;chromaQuant[25] = 66;chromaQuant[26] = 99;chromaQuant[27] = 99;
        chromaQuant[28] = 99;chromaQuant[29] = 99;chromaQuant[30] = 99;chromaQuant[31] = 99;
        chromaQuant[32] = 99;chromaQuant[33] = 99;chromaQuant[34] = 99;chromaQuant[35] = 99;
        chromaQuant[36] = 99;chromaQuant[37] = 99;chromaQuant[38] = 99;chromaQuant[39] = 99;
        chromaQuant[40] = 99;chromaQuant[41] = 99;chromaQuant[42] = 99;chromaQuant[43] = 99;
        chromaQuant[44] = 99;chromaQuant[45] = 99;chromaQuant[46] = 99;chromaQuant[47] = 99;
        chromaQuant[48] = 99;chromaQuant[49] = 99;chromaQuant[50] = 99;chromaQuant[51] = 99;
        chromaQuant[52] = 99;chromaQuant[53] = 99;chromaQuant[54] = 99;chromaQuant[55] = 99;
        chromaQuant[56] = 99;chromaQuant[57] = 99;chromaQuant[58] = 99;chromaQuant[59] = 99;
        chromaQuant[60] = 99;chromaQuant[61] = 99;chromaQuant[62] = 99;chromaQuant[63] = 99;
        for (i = 0; i < 64; i++) {
            val = (chromaQuant[i] * scaleFactor + 50) / 100;
            if (val <= 0) val = 1;
            if (val >= 255) val = 255;
            chromaQuant[i] = val;
        }
        i = 0;
        for (x = 0; x < 8; x++)
            for (y = 0; y < 8; y++) {
                chromaScale[i] = 1.0 / (chromaQuant[i] * scales[x] * scales[y] * 8.0);
                i++;
            }
        // Assigned only after both tables are scaled, so every slot references finished arrays.
        quantTables[0] = lumaQuant;
        dctScales[0] = lumaScale;
        quantTables[1] = chromaQuant;
        dctScales[1] = chromaScale;
    }
}
