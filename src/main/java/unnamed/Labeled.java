/*
 * Abstract base for objects that supply display text through getText.
 */
package unnamed;

public abstract class Labeled {
    public abstract String getText();
}
