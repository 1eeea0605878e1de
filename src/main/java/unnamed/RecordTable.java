/*
 * Holds a fixed number of entries, read one after another from a stream and then linked into a
 * tree by parent index. Each entry keeps up to four child indices and computes a position from its
 * offset, step and row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable
{
    public Entry[] entries;

    public RecordTable(int size)
    {
        this.entries = new Entry[size];

        for (int i = 0; i < size; ++i)
        {
            this.entries[i] = new Entry();
        }
    }

    /**
     * Reads exactly entries.length records in a fixed field order, and each entry's index is its
     * position in the table.
     */
    public final void readEntries(DataInputStream in) throws IOException
    {
        int count = this.entries.length;

        for (int i = 0; i < count; ++i)
        {
            this.entries[i].index = (byte)i;
            this.entries[i].key = in.readUTF();
            this.entries[i].text = in.readUTF();
            this.entries[i].kind = in.readByte();
            this.entries[i].cost = in.readByte();
            this.entries[i].tier = in.readByte();
            this.entries[i].parentIndex = in.readByte();
            this.entries[i].slot = in.readByte();
            this.entries[i].group = in.readByte();
            this.entries[i].level = in.readByte();
            this.entries[i].amount = in.readShort();

            // For cost 2 the stored amount is still read from the stream but is replaced by the
            // player's cooldown in whole seconds: 4500 ms becomes 4.
            if (this.entries[i].cost == 2)
            {
                this.entries[i].amount = (short)(Player.getInstance().attackCooldown / 1000);
            }

            this.entries[i].mode = in.readByte();
            this.entries[i].flags = in.readByte();
            this.entries[i].count = in.readByte();
            this.entries[i].offset = in.readShort();
            this.entries[i].step = in.readShort();
            this.entries[i].duration = in.readShort();
        }

        // Linking happens only after every record is read, so a parent may come after its children
        // in the stream. Each entry collects every entry whose parentIndex equals its index, and
        // children beyond the fourth are dropped.
        for (int i = 0; i < this.entries.length; ++i)
        {
            for (int other = 0; other < this.entries.length; ++other)
            {
                if (this.entries[other].parentIndex == this.entries[i].index)
                {
                    this.entries[i].addChild(this.entries[other].index);
                }
            }
        }
    }

    public static final class Entry
    {
        public byte index;
        public String key;
        public String text;
        public byte kind;
        public byte cost;
        public byte tier;
        public byte parentIndex;
        public byte slot;
        public byte group;
        public byte level;
        public short amount;
        public byte mode;
        public byte flags;
        public byte count;
        public short offset;
        public short step;
        public byte row;
        public boolean enabled;
        /**
         * readEntries overwrites this default of 9 with the stream value.
         */
        public short duration = 9;
        /**
         * -1 marks a free child slot.
         */
        public byte[] children = new byte[]{-1, -1, -1, -1};

        /**
         * Example: step 20, row 3 and offset 5 give 20*2+5 = 45. With row still 0, the result is
         * offset minus step.
         */
        public final int position()
        {
            return this.step * (this.row - 1) + this.offset;
        }

        // Stores the child in the first free slot, if any
        public final void addChild(byte child)
        {
            for (int i = 0; i < this.children.length; ++i)
            {
                if (this.children[i] == -1)
                {
                    this.children[i] = child;
                    break;
                }
            }
        }

        public final boolean hasChildren()
        {
            for (int i = 0; i < this.children.length; ++i)
            {
                if (this.children[i] != -1)
                {
                    return true;
                }
            }

            return false;
        }
    }
}
