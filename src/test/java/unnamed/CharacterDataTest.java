/*
 * Checks that a CharacterData written by toBytes and parsed by CharacterData.read keeps its
 * fields, and that a save with empty arrays reads back into an object that writes the very same
 * bytes. Host.start comes first in each test so the game's classes find the emulator set up.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class CharacterDataTest {
    @Test
    public void saveWrittenIsReadBack() throws Exception {
        Host.start();
        CharacterData save = new CharacterData();
        save.mapTitle = "武当";
        save.tileX = 2;
        save.tileY = 26;
        save.gold = 1234;
        save.mapRecords = new byte[][] { { 1, 2, 3 } };
        save.inventory = new ItemSlot[0];
        save.switchValues = new byte[] { 0, 1, 0, 1 };
        save.heroes = new Hero[0];
        save.statValues = new short[] { 7, 8, 9 };
        save.energy = 300;

        // The bytes from toBytes go straight into read, so every field must be read back in the
        // order and width it was written, or later fields would shift.
        CharacterData back = CharacterData.read(new DataInputStream(new ByteArrayInputStream(save.toBytes())));

        assertEquals("武当", back.mapTitle);
        assertEquals(2, back.tileX);
        assertEquals(26, back.tileY);
        assertEquals(1234, back.gold);
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.mapRecords[0]);
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, back.switchValues);
        assertArrayEquals(new short[] { 7, 8, 9 }, back.statValues);
        assertEquals(300, back.energy);
    }

    @Test
    public void saveReadBackWithAnEmptyBagIsSavedAgain() throws Exception {
        Host.start();
        CharacterData save = new CharacterData();
        save.mapRecords = new byte[0][];
        save.inventory = new ItemSlot[0];
        save.switchValues = new byte[0];
        save.heroes = new Hero[0];
        save.statValues = new short[3];

        CharacterData back = CharacterData.read(new DataInputStream(new ByteArrayInputStream(save.toBytes())));

        // Equal bytes on the second write show that read consumed the empty arrays and the three
        // zero stats without losing or gaining any byte.
        assertArrayEquals(save.toBytes(), back.toBytes());
    }
}
