/*
 * Builds an n-dimensional array as a tree of MultiArray nodes whose bottom level holds IntValue(0)
 * elements. Reading or writing an element walks down one index per dimension.
 */
package unnamed;

public final class MultiArray extends Labeled
{
    public byte dimensions;
    public Labeled[] elements;

    public MultiArray(int[] sizes)
    {
        this.dimensions = 0;
        this.allocateDimensions(sizes);
    }

    /**
     * sizes[0] sets the length at this level, and each child receives a copy of the remaining
     * sizes. For example, {2, 3} makes two nodes, each holding three IntValue zeros. sizes must
     * have at least one entry.
     */
    private void allocateDimensions(int[] sizes)
    {
        this.dimensions = (byte)sizes.length;
        int count = sizes[0];

        if (this.dimensions > 1)
        {
            int[] innerSizes = new int[this.dimensions - 1];
            System.arraycopy(sizes, 1, innerSizes, 0, this.dimensions - 1);
            this.elements = new MultiArray[count];

            for (int i = 0; i < this.elements.length; ++i)
            {
                this.elements[i] = new MultiArray(innerSizes);
            }

            return;
        }

        this.elements = new Labeled[count];

        for (int i = 0; i < count; ++i)
        {
            this.elements[i] = new IntValue(0);
        }
    }

    /**
     * Descends through inner nodes and uses the next index at the first one-dimensional node.
     * Indices beyond the depth are not used, and with fewer indices than dimensions it returns the
     * node it reached.
     */
    public final Object get(int[] indices)
    {
        MultiArray current = this;
        int index = 0;

        while (true)
        {
            if (index < indices.length)
            {
                if (current.dimensions == 1)
                {
                    break;
                }

                current = (MultiArray)current.elements[indices[index]];
                ++index;
                continue;
            }

            return current;
        }

        return current.elements[indices[index]];
    }

    /**
     * Walks down the same way as get and stores value, cast to Labeled, at the bottom level. With
     * fewer indices than dimensions, nothing is stored.
     */
    public final void set(int[] indices, Object value)
    {
        MultiArray current = this;
        int index = 0;

        while (true)
        {
            if (index < indices.length)
            {
                if (current.dimensions == 1)
                {
                    current.elements[indices[index]] = (Labeled)value;
                }
                else
                {
                    current = (MultiArray)current.elements[indices[index]];
                }

                ++index;
                continue;
            }

            return;
        }
    }

    /**
     * Reports only the outer length, for example "Array[4]" for a top level of four elements.
     */
    public final String getText()
    {
        if (new StringBuffer().append("Array[").append(this.elements).toString() == null)
        {
            return "";
        }

        return new StringBuffer().append("Array[").append(this.elements.length).append("]").toString();
    }
}
