/*
 * Stores a start, a length and a padding, with end precomputed as length plus padding; next links
 * spans into a chain.
 */
package unnamed;

public final class Span
{
    public int length;
    public int padding;
    public int end;
    public int start;
    public Span next;

    public Span(int start, int length, int padding)
    {
        this.start = start;
        this.length = length;
        this.padding = padding;
        this.end = this.length + this.padding;
    }
}
