/*
 * Computes the standard CRC-32 of a byte range, using a 256-entry table built once at class load
 * so each byte costs one lookup.
 */
package unnamed;

public final class Crc32 {
    private static long[] crcTable;

    static {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1L) != 0) {
                    // A set low bit shifted out means the reflected polynomial is applied.
                    crc = 0xEDB88320L ^ (crc >> 1);
                } else {
                    crc >>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    public static int checksum(byte[] data, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        for (int i = offset; i < offset + length; i++) {
            // Masking with 0xFF turns sign-extended negative bytes into an index from 0 to 255.
            crc = crcTable[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >> 8);
        }
        return (int) (crc ^ 0xFFFFFFFFL);
    }
}
