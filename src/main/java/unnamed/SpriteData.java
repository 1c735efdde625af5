/*
 * Reads one sprite record from a stream: a width byte and a height byte, each passed through
 * GameUtils.clampToRange with bounds 3 and 1, then a count byte and the data bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    public int    width = 1;
    public int    height = 3;
    public byte[] data = null;

    private SpriteData() {
    }

    public static SpriteData read(DataInputStream stream, int id) throws IOException {
        SpriteData sprite;
        (sprite = new SpriteData()).width = GameUtils.clampToRange(stream.readByte(), 3, 1);
        sprite.height = GameUtils.clampToRange(stream.readByte(), 3, 1);
        // The count byte is doubled, so a count of 5 reads 10 data bytes.
        sprite.data = new byte[stream.readByte() << 1];

        for (int index = 0; index < sprite.data.length; ++index) {
            sprite.data[index] = stream.readByte();
        }

        return sprite;
    }
}
