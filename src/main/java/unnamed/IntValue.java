/*
 * Holds a script integer: getText writes it in decimal, and the String constructor parses decimal
 * text.
 */
package unnamed;

public final class IntValue extends Labeled {
	public int value = 0;

	public IntValue(String string) {
		this.value = Integer.parseInt(string);
	}
	
	public IntValue(int value) {
		this.value = value;
	}
	
	public final String getText() {
		return Integer.toString(value);
	}
}
