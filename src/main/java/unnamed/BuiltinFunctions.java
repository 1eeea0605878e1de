/*
 * Implements the script engine's built-in functions. The names array lists the function names, and
 * callFunction maps a position in that array to the matching private helper, so the array order
 * and the switch cases must stay aligned. Each helper takes its arguments in turn with
 * ExecutionContext.popArgument and casts each one to the type it expects. It then returns a new
 * value object, or null when the function yields nothing. def and isDef also write or read named
 * values in the calling ExecutionContext.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

// Library of built-in script functions
public final class BuiltinFunctions extends NamedOptions {
	/**
	 * The position of each name is its case number in callFunction, for example "mod" is 6. A new
	 * name needs a matching case there.
	 */
	public static final String[] names = new String[] {
		"print",
		"min",
		"max",
		"asize",
		"abs",
		"random",
		"mod",
		"println",
		"ssize",
		"equals",
		"def",
		"isDef",
		"valueOf",
		"idxOf",
		"substr",
	};
	
	/**
	 * One generator is shared by every call and seeded once, when the class loads.
	 */
	private static Random random = new Random();
	
	public final String[] getOptions() {
		return names;
	}
	
	/**
	 * An index with no case returns null, the same result as the functions that produce no value.
	 */
	public final Labeled callFunction(ExecutionContext source, Vector arguments, int index) {
		switch (index) {
			case 0: {
				return print(arguments);
			}
			case 1: {
				return min(arguments);
			}
			case 2: {
				return max(arguments);
			}
			case 3: {
				return arraySize(arguments);
			}
			case 4: {
				return abs(arguments);
			}
			case 5: {
				return nextRandom();
			}
			case 6: {
				return mod(arguments);
			}
			case 7: {
				return println(arguments);
			}
			case 8: {
				return stringSize(arguments);
			}
			case 9: {
				return equalValues(arguments);
			}
			case 10: {
				return def(source, arguments);
			}
			case 11: {
				return isDef(source, arguments);
			}
			case 12: {
				return valueOf(arguments); 
			}
			case 13: {
				return indexOf(arguments); 
			}
			case 14: {
				return substring(arguments);
			}
		}
		return null;
	}
	
	private static Labeled print(Vector values) {
		String text = ((Labeled) ExecutionContext.popArgument(values)).getText();
		System.out.print(text);
		return null;
	}
	
	private static Labeled println(Vector values) {
		Labeled object = (Labeled) ExecutionContext.popArgument(values);
		// A null argument, or one whose text is null, prints only a line break.
		String text = object == null ? null : object.getText();
		if (text == null) {
			System.out.println();
		}
		else {
			System.out.println(text);
		}
		return null;
	}
	
	private static IntValue min(Vector values) {
		// The first argument popped becomes x and the second y. When they are equal, either one is
		// returned.
		int x = ((IntValue) ExecutionContext.popArgument(values)).value;
		int y = ((IntValue) ExecutionContext.popArgument(values)).value;
		return new IntValue(x > y ? y : x); 
	}
	
	private static IntValue max(Vector values) {
		int x = ((IntValue) ExecutionContext.popArgument(values)).value;
		int y = ((IntValue) ExecutionContext.popArgument(values)).value;
		return new IntValue(x > y ? x : y);
	}

	private static IntValue arraySize(Vector values) {
		MultiArray multi = (MultiArray) ExecutionContext.popArgument(values);
		// Counts only the length of the top-level elements array.
		return new IntValue(multi.elements.length);
	}
	
	private static IntValue abs(Vector values) {
		int value = ((IntValue) ExecutionContext.popArgument(values)).value;
		// Math.abs(Integer.MIN_VALUE) overflows and stays negative.
		return new IntValue(Math.abs(value));
	}

	private static Labeled nextRandom() {
		// The result spans the whole int range, negatives included.
		return new IntValue(random.nextInt());
	}
	
	private static IntValue mod(Vector values) {
		int x = ((IntValue) ExecutionContext.popArgument(values)).value;
		int y = ((IntValue) ExecutionContext.popArgument(values)).value;
		// The Java remainder takes the sign of x, so mod(-7, 3) gives -1. A zero y throws
		// ArithmeticException.
		return new IntValue(x % y);
	}

	private static IntValue stringSize(Vector values) {
		String string = ((Labeled) ExecutionContext.popArgument(values)).getText();
		// Works on the text of any value, so an IntValue of 123 measures 3.
		return new IntValue(string.length());
	}

	private static BooleanValue equalValues(Vector values) {
		String x = ((StringValue) ExecutionContext.popArgument(values)).text;
		String y = ((StringValue) ExecutionContext.popArgument(values)).text;
		return new BooleanValue(x.equals(y));
	}
	
	private static Labeled def(ExecutionContext source, Vector values) {
		// The first argument is the name and the second is the value stored under it.
		String name = ((StringValue) ExecutionContext.popArgument(values)).text;
		Labeled object = (Labeled) ExecutionContext.popArgument(values);
		source.define(name, object);
		return null;
	}
	
	private static BooleanValue isDef(ExecutionContext source, Vector values) {
		String name = ((StringValue) ExecutionContext.popArgument(values)).text;
		Labeled object = source.lookup(name);
		return object == null ? new BooleanValue(false) : new BooleanValue(true);
	}

	private static IntValue valueOf(Vector values) {
		String string = ((StringValue) ExecutionContext.popArgument(values)).text;
		// Null text gives 0. Non-numeric text throws NumberFormatException.
		return string == null ? new IntValue(0) : new IntValue(Integer.parseInt(string));
	}

	private static IntValue indexOf(Vector values) {
		String string = ((StringValue) ExecutionContext.popArgument(values)).text;
		String query = ((StringValue) ExecutionContext.popArgument(values)).text;
		// Gives -1 when either text is null or the query is absent. For example, idxOf("hello",
		// "l") gives 2.
		return (string == null || query == null) ? new IntValue(-1) : new IntValue(string.indexOf(query));
	}

	private static StringValue substring(Vector values) {
		String string = ((StringValue) ExecutionContext.popArgument(values)).text;
		int start = ((IntValue) ExecutionContext.popArgument(values)).value;
		int length = ((IntValue) ExecutionContext.popArgument(values)).value;
		StringBuffer sub = new StringBuffer();
		// Positions past the end are skipped, so substr("abc", 1, 5) gives "bc". A length of zero
		// or less gives an empty string.
		for (int i = start; i < start + length; i++) {
			if (i < string.length()) {
				sub.append(string.charAt(i));
			}
		}
		return new StringValue(sub.toString());
	}
}
