/*
 * Holds one saved game state as public fields and converts it to and from a fixed binary layout
 * built on DataInputStream and DataOutputStream. read walks the stream field by field in the same
 * order that toBytes and its write helpers emit them, so any new field must be added at the same
 * position on both sides. Variable-length sections carry a count prefix, a byte or a short, ahead
 * of their entries. The exploration value is written last and read in a separate step, so a stream
 * that ends before it still loads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class CharacterData
{
    /**
     * A new object holds the defaults below; read overwrites each field it reaches.
     */
    public int mapId = 0;
    public int tileX = 0;
    public int tileY = 0;
    public int facing = 2;
    public String mapTitle = "";
    public String timestamp = "";
    public int gold = 0;
    public byte[][] mapRecords = null;
    public byte[] switchValues = null;
    public Hero[] heroes = null;
    /**
     * Starts as 32 zero bytes, but read replaces it with an array sized by the stored length byte.
     */
    public byte[] unlockBits = new byte[32];
    public short exploration = 0;
    public ItemSlot[] inventory = null;
    public SkillEntry mainQuest = null;
    public SkillEntry[] sideQuests = null;
    public byte phase = 0;
    public byte speed = 0;
    public short[] statValues = null;
    public short energy = 0;
    public byte flagBits = 0;

    /**
     * If any exception occurs before the final optional field, the trace is printed and null is
     * returned, so a partly filled object is never handed back in that case.
     */
    public static CharacterData read(DataInputStream stream)
    {
        CharacterData data = new CharacterData();

        try
        {
            data.mapId = stream.readInt();
            data.mapTitle = stream.readUTF();
            data.timestamp = stream.readUTF();
            data.tileX = stream.readInt();
            data.tileY = stream.readInt();
            data.facing = stream.readByte();
            data.gold = stream.readInt();

            // The map record and inventory counts are written with GameUtils.toSignedByte and read
            // back here through GameUtils.toUnsignedInt before they size an array.
            int count = 0;

            count = GameUtils.toUnsignedInt(stream.readByte());
            data.mapRecords = new byte[count][];

            for(int x = 0; x < count; x++)
            {
                // Each record is an int length followed by that many raw bytes; a negative length
                // makes readBlock throw, which ends the whole read with null.
                int length = stream.readInt();
                data.mapRecords[x] = readBlock(stream, length);
            }

            count = GameUtils.toUnsignedInt(stream.readByte());
            data.inventory = new ItemSlot[count];

            ItemSlot itemSlot;
            for(int i = 0; i < data.inventory.length; ++i)
            {
                // A false flag marks an empty slot and consumes nothing more; a true flag is
                // followed by a count byte and a short item id, and if GameData.findItem returns
                // null both are still consumed but the slot stays null.
                if(stream.readBoolean())
                {
                    itemSlot = new ItemSlot();
                    itemSlot.count = GameUtils.toUnsignedInt(stream.readByte());
                    itemSlot.item = GameData.findItem(stream.readShort());
                    if(itemSlot.item != null)
                    {
                        data.inventory[i] = itemSlot;
                    }
                }
            }

            // Switch values use a short count, unlike the byte-counted sections around it.
            count = stream.readShort();
            data.switchValues = new byte[count];

            for(int i = 0; i < count; ++i)
            {
                data.switchValues[i] = stream.readByte();
            }

            // A negative hero count leaves heroes null and zero yields an empty array; each Hero
            // reads its own bytes through deserialize.
            if((count = stream.readByte()) >= 0)
            {
                data.heroes = new Hero[count];
                for(int i = 0; i < data.heroes.length; ++i)
                {
                    data.heroes[i] = new Hero();
                    data.heroes[i].deserialize(stream);
                }
            }

            // The unlock array is resized to the stored length byte before it is filled.
            data.unlockBits = new byte[stream.readByte()];
            stream.read(data.unlockBits);
            if(stream.readBoolean())
            {
                data.mainQuest = SkillEntry.read(stream);
            }

            // Side quests are created only for a positive count, so a stored zero leaves
            // sideQuests null; writeQuests emits zero for both null and empty arrays.
            if((count = stream.readByte()) > 0)
            {
                data.sideQuests = new SkillEntry[count];
                for(int i = 0; i < count; ++i)
                {
                    data.sideQuests[i] = SkillEntry.read(stream);
                }
            }

            data.phase = stream.readByte();
            data.speed = stream.readByte();

            // Exactly three stat values are read, so statValues must have length 3 when written or
            // every later field shifts.
            data.statValues = new short[3];
            for(int i = 0; i < data.statValues.length; ++i)
            {
                data.statValues[i] = stream.readShort();
            }

            data.energy = stream.readShort();
            data.flagBits = stream.readByte();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // The exploration is optional in older saves
        try
        {
            // Any failure here is ignored and exploration keeps its default of zero.
            data.exploration = stream.readShort();
        }
        catch(Exception e)
        {
        }

        return data;
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, looping because one read may return
     * fewer bytes than asked; for length 10000 with full reads the requests are 4096, 4096 and
     * 1808, and an end of stream before that throws EOFException.
     */
    private static byte[] readBlock(DataInputStream stream, int length)
            throws IOException
    {
        if(length < 0)
        {
            throw new IOException("Invalid block length: " + length);
        }
        // The chunk is capped for large lengths and exact for small ones; length zero gives an
        // empty chunk, skips the loop and returns an empty array.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while(remaining > 0)
        {
            int n = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Returns null after printing the trace if any write fails; both streams are closed in the
     * finally block after the byte array has been taken.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(output);

        try
        {
            dos.writeInt(this.mapId);
            dos.writeUTF(this.mapTitle);
            dos.writeUTF(this.timestamp);
            dos.writeInt(this.tileX);
            dos.writeInt(this.tileY);
            dos.writeByte(this.facing);
            dos.writeInt(this.gold);
            writeMapRecords(dos);
            writeInventory(dos);
            writeSwitchValues(dos);
            writeHeroes(dos);
            // writeByte keeps only the low eight bits of the length, and read reads it back as one
            // byte.
            dos.writeByte(this.unlockBits.length);
            dos.write(this.unlockBits);
            writeQuests(dos);

            dos.writeByte(this.phase);
            dos.writeByte(this.speed);
            for(int i = 0; i < this.statValues.length; i++)
            {
                dos.writeShort(this.statValues[i]);
            }
            dos.writeShort(this.energy);
            dos.writeByte(this.flagBits);
            // Written last so that read can treat it as optional.
            dos.writeShort(this.exploration);

            return output.toByteArray();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            GameUtils.closeOutputStream(output);
            GameUtils.closeOutputStream(dos);
        }
        return null;
    }

    /**
     * The main quest is a presence flag plus its record, and the side quests are a count byte
     * followed by each entry.
     */
    private void writeQuests(DataOutputStream dos)
            throws IOException
    {
        if(this.mainQuest == null)
        {
            dos.writeBoolean(false);
        }
        else
        {
            dos.writeBoolean(true);
            this.mainQuest.write(dos);
        }
        if((this.sideQuests != null) && (this.sideQuests.length != 0))
        {
            dos.writeByte(this.sideQuests.length);
            for(int i = 0; i < this.sideQuests.length; i++)
            {
                this.sideQuests[i].write(dos);
            }
        }
        else
        {
            dos.writeByte(0);
        }
    }

    /**
     * Each hero contributes the bytes from serialize, which Hero.deserialize has to consume
     * exactly for read to stay aligned.
     */
    private void writeHeroes(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(this.heroes.length);
        for(int i = 0; i < this.heroes.length; i++)
        {
            dos.write(this.heroes[i].serialize());
        }
    }

    private void writeSwitchValues(DataOutputStream dos)
            throws IOException
    {
        dos.writeShort(this.switchValues.length);
        for(int i = 0; i < this.switchValues.length; i++)
        {
            dos.writeByte(this.switchValues[i]);
        }
    }

    private void writeMapRecords(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(GameUtils.toSignedByte(this.mapRecords.length));
        for(int i = 0; i < this.mapRecords.length; i++)
        {
            dos.writeInt(this.mapRecords[i].length);
            dos.write(this.mapRecords[i]);
        }
    }

    /**
     * A null slot writes a single false flag, and an occupied slot writes true, its count and its
     * item id, in the order read expects.
     */
    private void writeInventory(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(GameUtils.toSignedByte(this.inventory.length));
        for(int i = 0; i < this.inventory.length; i++)
        {
            ItemSlot slot = this.inventory[i];
            if(this.inventory[i] == null)
            {
                dos.writeBoolean(false);
            }
            else
            {
                dos.writeBoolean(true);
                dos.writeByte(GameUtils.toSignedByte(slot.count));
                dos.writeShort(slot.item.itemId);
            }
        }
    }
}
