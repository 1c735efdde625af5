package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class CharacterData
{
    public int version = 0;
    public int level = 0;
    public int experience = 0;
    public int slot = 2;
    public String name = "";
    public String title = "";
    public int money = 0;
    public byte[][] extraBlocks = null;
    public byte[] flags = null;
    public Hero[] bagItems = null;
    public byte[] extraData = new byte[32];
    public short checksum = 0;
    public ItemSlot[] equipment = null;
    public SkillEntry mainDisplay = null;
    public SkillEntry[] subDisplays = null;
    public byte dirX = 0;
    public byte dirY = 0;
    public short[] stats = null;
    public short stamina = 0;
    public byte rank = 0;

    public static CharacterData read(DataInputStream stream)
    {
        CharacterData data = new CharacterData();

        try
        {
            data.version = stream.readInt();
            data.name = stream.readUTF();
            data.title = stream.readUTF();
            data.level = stream.readInt();
            data.experience = stream.readInt();
            data.slot = stream.readByte();
            data.money = stream.readInt();

            int count = 0;

            count = GameUtils.toUnsignedInt(stream.readByte());
            data.extraBlocks = new byte[count][];

            for(int x = 0; x < count; x++)
            {
                int length = stream.readInt();
                data.extraBlocks[x] = readBlock(stream, length);
            }

            count = GameUtils.toUnsignedInt(stream.readByte());
            data.equipment = new ItemSlot[count];

            ItemSlot itemSlot;
            for(int i = 0; i < data.equipment.length; ++i)
            {
                if(stream.readBoolean())
                {
                    itemSlot = new ItemSlot();
                    itemSlot.count = GameUtils.toUnsignedInt(stream.readByte());
                    itemSlot.item = GameData.findItem((short)stream.readShort());
                    if(itemSlot.item != null)
                    {
                        data.equipment[i] = itemSlot;
                    }
                }
            }

            count = (short)stream.readShort();
            data.flags = new byte[count];

            for(int i = 0; i < count; ++i)
            {
                data.flags[i] = stream.readByte();
            }

            if((count = stream.readByte()) >= 0)
            {
                data.bagItems = new Hero[count];
                for(int i = 0; i < data.bagItems.length; ++i)
                {
                    data.bagItems[i] = new Hero();
                    data.bagItems[i].deserialize(stream);
                }
            }

            data.extraData = new byte[stream.readByte()];
            stream.read(data.extraData);
            if(stream.readBoolean())
            {
                data.mainDisplay = SkillEntry.read(stream);
            }

            if((count = stream.readByte()) > 0)
            {
                data.subDisplays = new SkillEntry[count];
                for(int i = 0; i < count; ++i)
                {
                    data.subDisplays[i] = SkillEntry.read(stream);
                }
            }

            data.dirX = stream.readByte();
            data.dirY = stream.readByte();

            data.stats = new short[3];
            for(int i = 0; i < data.stats.length; ++i)
            {
                data.stats[i] = (short)stream.readShort();
            }

            data.stamina = (short)stream.readShort();
            data.rank = stream.readByte();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // The checksum is optional in older saves
        try
        {
            data.checksum = (short)stream.readShort();
        }
        catch(Exception e)
        {
        }

        return data;
    }

    private static byte[] readBlock(DataInputStream stream, int length)
            throws IOException
    {
        if(length < 0)
        {
            throw new IOException("Invalid block length: " + length);
        }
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

    public final byte[] toBytes()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(output);

        try
        {
            dos.writeInt(this.version);
            dos.writeUTF(this.name);
            dos.writeUTF(this.title);
            dos.writeInt(this.level);
            dos.writeInt(this.experience);
            dos.writeByte(this.slot);
            dos.writeInt(this.money);
            writeBlocks(dos);
            writeEquipment(dos);
            writeFlags(dos);
            writeBagItems(dos);
            dos.writeByte(this.extraData.length);
            dos.write(this.extraData);
            writeDisplays(dos);

            dos.writeByte(this.dirX);
            dos.writeByte(this.dirY);
            for(int i = 0; i < this.stats.length; i++)
            {
                dos.writeShort(this.stats[i]);
            }
            dos.writeShort(this.stamina);
            dos.writeByte(this.rank);
            dos.writeShort(this.checksum);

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

    private void writeDisplays(DataOutputStream dos)
            throws IOException
    {
        if(this.mainDisplay == null)
        {
            dos.writeBoolean(false);
        }
        else
        {
            dos.writeBoolean(true);
            this.mainDisplay.write(dos);
        }
        if((this.subDisplays != null) && (this.subDisplays.length != 0))
        {
            dos.writeByte(this.subDisplays.length);
            for(int i = 0; i < this.subDisplays.length; i++)
            {
                this.subDisplays[i].write(dos);
            }
        }
        else
        {
            dos.writeByte(0);
        }
    }

    private void writeBagItems(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(this.bagItems.length);
        for(int i = 0; i < this.bagItems.length; i++)
        {
            dos.write(this.bagItems[i].serialize());
        }
    }

    private void writeFlags(DataOutputStream dos)
            throws IOException
    {
        dos.writeShort(this.flags.length);
        for(int i = 0; i < this.flags.length; i++)
        {
            dos.writeByte(this.flags[i]);
        }
    }

    private void writeBlocks(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(GameUtils.toSignedByte(this.extraBlocks.length));
        for(int i = 0; i < this.extraBlocks.length; i++)
        {
            dos.writeInt(this.extraBlocks[i].length);
            dos.write(this.extraBlocks[i]);
        }
    }

    private void writeEquipment(DataOutputStream dos)
            throws IOException
    {
        dos.writeByte(GameUtils.toSignedByte(this.equipment.length));
        for(int i = 0; i < this.equipment.length; i++)
        {
            ItemSlot slot = this.equipment[i];
            if(this.equipment[i] == null)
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
