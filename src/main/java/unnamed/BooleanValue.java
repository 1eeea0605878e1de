/*
 * Wraps a boolean as a labeled value; text parses case-insensitively with only "true" giving true,
 * and getText renders "true" or "false", which isBooleanText recognizes in any case.
 */
package unnamed;

public final class BooleanValue extends Labeled {

  public boolean value = false;

  public BooleanValue(String booleanText) {
    if (booleanText.toLowerCase().equals("true")) {
      this.value = true;
    } else {
      this.value = false;
    }
  }

  public BooleanValue(boolean val) {
    this.value = val;
  }

  public final String getText() {
    return new Boolean(this.value).toString();
  }

  public static boolean isBooleanText(String text) {
    if (!text.toLowerCase().equals("true") &&
        !text.toLowerCase().equals("false")) {
      return false;
    }
    return true;
  }
}
