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
        save.name = "武当";
        save.level = 2;
        save.experience = 26;
        save.money = 1234;
        save.extraBlocks = new byte[][] { { 1, 2, 3 } };
        save.equipment = new ItemSlot[0];
        save.flags = new byte[] { 0, 1, 0, 1 };
        save.bagItems = new Hero[0];
        save.stats = new short[] { 7, 8, 9 };
        save.stamina = 300;

        CharacterData back = CharacterData.read(new DataInputStream(new ByteArrayInputStream(save.toBytes())));

        assertEquals("武当", back.name);
        assertEquals(2, back.level);
        assertEquals(26, back.experience);
        assertEquals(1234, back.money);
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.extraBlocks[0]);
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, back.flags);
        assertArrayEquals(new short[] { 7, 8, 9 }, back.stats);
        assertEquals(300, back.stamina);
    }

    @Test
    public void saveReadBackWithAnEmptyBagIsSavedAgain() throws Exception {
        Host.start();
        CharacterData save = new CharacterData();
        save.extraBlocks = new byte[0][];
        save.equipment = new ItemSlot[0];
        save.flags = new byte[0];
        save.bagItems = new Hero[0];
        save.stats = new short[3];

        CharacterData back = CharacterData.read(new DataInputStream(new ByteArrayInputStream(save.toBytes())));

        assertArrayEquals(save.toBytes(), back.toBytes());
    }
}
