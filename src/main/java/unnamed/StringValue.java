/*
 * Wraps a string as a labeled value returned unchanged by getText.
 */
package unnamed;

public final class StringValue extends Labeled {
  public String text = null;


  public StringValue(String text) {
    this.text = text;
  }


  public final String getText() {
   return this.text;
  }

}
