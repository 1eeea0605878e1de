/*
 * Interprets a small script language straight from its source text: next() lexes one token at a
 * time, and the recursive-descent methods evaluate while they parse. The root context owns the
 * globals table, the function table and the listener. Each execute and each function call runs in
 * a child context that shares those three but has its own source, token cursor and locals. When
 * the skip flag is set, the parser still consumes tokens but evaluates nothing; this covers
 * untaken branches, short-circuited operands, function bodies being defined and everything after a
 * return. Errors are RuntimeExceptions carrying the source offset, and they are caught and printed
 * in execute and invoke.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The form script interpreter: parses and runs the source text in one pass
 * (recursive descent; a skip flag parses the branches it does not run).
 *
 * statement: '{' statement* '}' | 'if' '(' expr ')' statement ['else' statement]
 *          | 'while' '(' expr ')' statement | 'function' name '(' names ')' block
 *          | 'return' [expr] ';' | name ('[' expr ']')* '=' expr ';' | expr ';' | ';'
 * expr: || over && over (== != < <= > >=) over (+ -) over (* /) over (! -) over
 *       number, "string", 'string', true, false, new type[n]..., name, name(args),
 *       (expr), each followed by [index]...
 * The ';' may be left out before '}' and at the end.
 */
public final class ExecutionContext {
	/**
	 * Token kinds: END once the source is used up, OP for any punctuation, including the
	 * two-character operators next() joins.
	 */
	private static final int END = 0, NUM = 1, STR = 2, NAME = 3, OP = 4;
	/**
	 * One instance shared by every context; call() consults it last, after script functions and
	 * the listener.
	 */
	private static final BuiltinFunctions builtins = new BuiltinFunctions();

	/**
	 * Children receive these tables by reference, so a function or a later execute sees earlier
	 * definitions and global assignments.
	 */
	private Hashtable globals;
	/**
	 * The stored body runs from its opening '{' up to the token after the closing '}', and it is
	 * lexed and parsed again on every call.
	 */
	private Hashtable functions; // name -> { Vector params, String body }
	private NamedOptions listener;

	// one run over a source text (a load, an execute or a function call)
	private Hashtable locals;
	private String src;
	/**
	 * start is the offset where tok begins; pos is the offset just after it. Error offsets,
	 * while-loop marks and function body capture all use start.
	 */
	private int pos, start, type;
	private String tok;
	/**
	 * returning stays true for the rest of the run, which keeps skip on so the remaining
	 * statements are parsed but not run.
	 */
	private boolean skip, returning;
	/**
	 * Null unless a return with a value has executed.
	 */
	private Labeled result;

	public ExecutionContext() {
		globals = new Hashtable();
		functions = new Hashtable();
	}

	/**
	 * locals is null for execute, so assign() sends every plain name there to the globals.
	 */
	private ExecutionContext(ExecutionContext owner, String src, Hashtable locals) {
		globals = owner.globals;
		functions = owner.functions;
		listener = owner.listener;
		this.src = src;
		this.locals = locals;
	}

	public final void setListener(NamedOptions listener) {
		this.listener = listener;
	}

	// keep the functions, run the top-level statements
	public final void load(String program) {
		// Same as execute: definitions survive only because the function table is shared.
		execute(program);
	}

	public final void execute(String statements) {
		try {
			// The child has its own token cursor, so this context's parse position is left
			// untouched.
			new ExecutionContext(this, statements, null).run();
		} catch (Throwable e) {
			System.out.println("script error: " + e + " in " + statements);
		}
	}

	// call a function with no arguments
	public final void invoke(String function) {
		try {
			// Runs against this context with no arguments; the result is discarded.
			call(function, new Vector());
		} catch (Throwable e) {
			System.out.println("script error: " + e + " in " + function);
		}
	}

	public final void define(String name, Labeled value) {
		put(globals, name, value);
	}

	public final Labeled lookup(String name) {
		// Locals shadow globals; a null result means the name is undefined.
		Object value = locals == null ? null : locals.get(name);
		return (Labeled) (value != null ? value : globals.get(name));
	}

	// takes the first argument off (null when there is none)
	public static Object popArgument(Vector arguments) {
		// Removing the first element means repeated calls hand out the arguments in order.
		if (arguments.size() == 0) {
			return null;
		}
		Object value = arguments.elementAt(0);
		arguments.removeElementAt(0);
		return value;
	}

	private Labeled run() {
		// Primes the first token; each statement() call then consumes at least one token or
		// throws.
		next();
		while (type != END) {
			statement();
		}
		return result;
	}

	private Labeled call(String name, Vector args) {
		// Script functions are checked first and by exact name; they can shadow listener or
		// builtin names.
		Object[] function = (Object[]) functions.get(name);
		if (function != null) {
			Vector params = (Vector) function[0];
			Hashtable vars = new Hashtable();
			// Extra arguments are ignored and missing ones stay undefined; a null argument is
			// never stored, because put() removes the key instead.
			for (int i = 0; i < params.size() && i < args.size(); i++) {
				put(vars, (String) params.elementAt(i), (Labeled) args.elementAt(i));
			}
			return new ExecutionContext(this, (String) function[1], vars).run();
		}
		// The listener and the builtins are both looked up by the lower-cased name, and the
		// listener wins when both have it.
		String key = name.toLowerCase();
		int index;
		if (listener != null && (index = listener.indexOfOption(key)) >= 0) {
			return listener.callFunction(this, args, index);
		}
		if ((index = builtins.indexOfOption(key)) >= 0) {
			return builtins.callFunction(this, args, index);
		}
		throw error("no function " + name);
	}

	private static void put(Hashtable table, String name, Labeled value) {
		// Hashtable cannot hold null, so assigning null deletes the name and a later read fails
		// with "undefined".
		if (value == null) {
			table.remove(name);
		} else {
			table.put(name, value);
		}
	}

	// statements

	private void statement() {
		if (is("{")) {
			next();
			while (!is("}")) {
				if (type == END) {
					throw error("missing }");
				}
				statement();
			}
			next();
		} else if (is("if")) {
			next();
			expect("(");
			Labeled cond = expr();
			expect(")");
			// The condition is only tested when the enclosing code is live. Example: `if (0) a=1;
			// else a=2;` parses `a=1` under skip and runs `a=2`.
			boolean old = skip;
			boolean yes = !old && truth(cond);
			skip = old || !yes;
			statement();
			// Restoring with `|| returning` keeps a return inside the branch in force for
			// everything after it.
			skip = old || returning;
			if (is("else")) {
				next();
				skip = old || yes;
				statement();
				skip = old || returning;
			}
		} else if (is("while")) {
			next();
			expect("(");
			// mark is the offset of the condition's first token. Each pass re-lexes the condition
			// from there; the false pass parses the body once under skip to step past it. Example:
			// `while (i<2) i=i+1;` from i=0 tests the condition three times and runs the body
			// twice.
			int mark = start;
			boolean old = skip;
			while (true) {
				Labeled cond = expr();
				expect(")");
				boolean yes = !old && truth(cond);
				skip = old || !yes;
				statement();
				skip = old || returning;
				if (!yes || skip) {
					break;
				}
				seek(mark);
			}
		} else if (is("function")) {
			next();
			String name = tok;
			next();
			expect("(");
			Vector params = new Vector();
			while (!is(")")) {
				if (type != NAME) {
					throw error("bad parameter " + tok);
				}
				params.addElement(tok);
				next();
				if (is(",")) {
					next();
				}
			}
			next();
			if (!is("{")) {
				throw error("missing {");
			}
			// The body is parsed under skip only to find where it ends. A definition inside an
			// untaken branch is never registered, and a function exists only after its definition
			// has been run.
			int from = start;
			boolean old = skip;
			skip = true;
			statement();
			skip = old;
			if (!skip) {
				functions.put(name, new Object[] { params, src.substring(from, start) });
			}
		} else if (is("return")) {
			next();
			Labeled value = null;
			// A bare `return` sets result to null.
			if (!is(";") && !is("}") && type != END) {
				value = expr();
			}
			if (!skip) {
				result = value;
				returning = true;
				skip = true;
			}
			endStatement();
		} else if (is(";")) {
			next();
		} else {
			// The raw text is scanned ahead because a leading name could also start an expression
			// such as `f(x);` or `a == b;`.
			if (type == NAME && isAssignment()) {
				assign();
			} else {
				expr();
			}
			endStatement();
		}
	}

	/**
	 * ';' may be left out before '}' or at the end; the '}' itself is consumed by the enclosing
	 * block.
	 */
	private void endStatement() {
		if (is(";")) {
			next();
		} else if (!is("}") && type != END) {
			throw error("missing ;");
		}
	}

	// name ('[' ... ']')* '=' but not '=='
	private boolean isAssignment() {
		// Skips bracket groups, jumping over quoted text so a ']' inside a string does not close a
		// group. Example: `a[i] = 3` gives true, `a[i] == 3` gives false.
		int p = skipSpace(start + tok.length());
		while (p < src.length() && src.charAt(p) == '[') {
			int depth = 0;
			do {
				char c = src.charAt(p++);
				if (c == '"' || c == '\'') {
					while (src.charAt(p++) != c) {
					}
				} else if (c == '[') {
					depth++;
				} else if (c == ']') {
					depth--;
				}
			} while (depth > 0);
			p = skipSpace(p);
		}
		return p + 1 < src.length() && src.charAt(p) == '=' && src.charAt(p + 1) != '=';
	}

	private void assign() {
		String name = tok;
		next();
		// The indices and the value are always parsed, so the token cursor moves on even when skip
		// stops the store.
		Vector indices = new Vector();
		while (is("[")) {
			next();
			indices.addElement(expr());
			expect("]");
		}
		expect("=");
		Labeled value = expr();
		if (skip) {
			return;
		}
		if (indices.size() > 0) {
			((MultiArray) get(name)).set(toInts(indices), value);
		} else if (locals != null && (locals.containsKey(name) || !globals.containsKey(name))) {
			put(locals, name, value);
		} else {
			put(globals, name, value);
		}
	}

	// expressions

	private Labeled expr() {
		Labeled a = and();
		while (is("||")) {
			next();
			boolean old = skip;
			// If a is true, the right side is parsed under skip. Example: `1 || f()` never calls f
			// and yields true.
			boolean done = !old && truth(a);
			skip = old || done;
			Labeled b = and();
			skip = old;
			if (!skip) {
				a = new BooleanValue(done || truth(b));
			}
		}
		return a;
	}

	private Labeled and() {
		Labeled a = compare();
		while (is("&&")) {
			next();
			boolean old = skip;
			// If a is false, the right side is only parsed, and the result is false.
			boolean done = !old && !truth(a);
			skip = old || done;
			Labeled b = compare();
			skip = old;
			if (!skip) {
				a = new BooleanValue(!done && truth(b));
			}
		}
		return a;
	}

	private Labeled compare() {
		Labeled a = sum();
		// There is a single comparison per level, so `a<b<c` leaves a '<' unconsumed and the
		// statement then fails with "missing ;".
		if (is("==") || is("!=") || is("<") || is("<=") || is(">") || is(">=")) {
			String op = tok;
			next();
			Labeled b = sum();
			if (!skip) {
				boolean r;
				if (op.equals("==")) {
					r = same(a, b);
				} else if (op.equals("!=")) {
					r = !same(a, b);
				} else if (op.equals("<")) {
					// Ordering needs IntValue on both sides; any other value fails the cast.
					r = num(a) < num(b);
				} else if (op.equals("<=")) {
					r = num(a) <= num(b);
				} else if (op.equals(">")) {
					r = num(a) > num(b);
				} else {
					r = num(a) >= num(b);
				}
				a = new BooleanValue(r);
			}
		}
		return a;
	}

	private Labeled sum() {
		Labeled a = product();
		while (is("+") || is("-")) {
			boolean plus = is("+");
			next();
			Labeled b = product();
			// Under skip the operands may be null, so nothing is combined.
			if (skip) {
				continue;
			}
			if (!plus) {
				a = new IntValue(num(a) - num(b));
			} else if (a instanceof IntValue && b instanceof IntValue) {
				a = new IntValue(num(a) + num(b));
			} else {
				a = new StringValue(a.getText() + b.getText());
			}
		}
		return a;
	}

	private Labeled product() {
		Labeled a = unary();
		while (is("*") || is("/")) {
			boolean times = is("*");
			next();
			Labeled b = unary();
			if (!skip) {
				// Java int division truncates toward zero; dividing by zero throws, and the
				// enclosing execute or invoke reports it.
				a = new IntValue(times ? num(a) * num(b) : num(a) / num(b));
			}
		}
		return a;
	}

	private Labeled unary() {
		if (is("!")) {
			next();
			Labeled v = unary();
			// Under skip the operand is parsed but nothing is evaluated.
			return skip ? null : new BooleanValue(!truth(v));
		}
		if (is("-")) {
			next();
			Labeled v = unary();
			return skip ? null : new IntValue(-num(v));
		}
		return primary();
	}

	private Labeled primary() {
		Labeled v;
		if (type == NUM) {
			v = new IntValue(tok);
			next();
		} else if (type == STR) {
			v = new StringValue(tok);
			next();
		} else if (is("(")) {
			next();
			v = expr();
			expect(")");
		} else if (is("true") || is("false")) {
			v = new BooleanValue(tok);
			next();
		} else if (is("new")) {
			next();
			// The element type name is skipped unchecked. Example: `new int[3][4]` gives a
			// MultiArray built with {3, 4}.
			next(); // the element type
			Vector sizes = new Vector();
			while (is("[")) {
				next();
				sizes.addElement(expr());
				expect("]");
			}
			v = skip ? null : new MultiArray(toInts(sizes));
		} else if (type == NAME) {
			String name = tok;
			next();
			if (is("(")) {
				next();
				Vector args = new Vector();
				while (!is(")")) {
					args.addElement(expr());
					if (!is(")")) {
						expect(",");
					}
				}
				next();
				v = skip ? null : call(name, args);
			} else {
				v = skip ? null : get(name);
			}
		} else {
			throw error("unexpected " + (type == END ? "end" : tok));
		}
		while (is("[")) {
			next();
			Labeled index = expr();
			expect("]");
			if (!skip) {
				// Each bracket reads with a one-element index and casts the result back, so
				// `a[1][2]` needs the first read to return another MultiArray.
				v = (Labeled) ((MultiArray) v).get(new int[] { num(index) });
			}
		}
		return v;
	}

	private Labeled get(String name) {
		Labeled value = lookup(name);
		if (value == null) {
			throw error("undefined " + name);
		}
		return value;
	}

	private static boolean same(Labeled a, Labeled b) {
		if (a instanceof IntValue && b instanceof IntValue) {
			return num(a) == num(b);
		}
		// A null side equals only another null; otherwise values compare by their text.
		if (a == null || b == null) {
			return a == b;
		}
		String x = a.getText();
		return x == null ? b.getText() == null : x.equals(b.getText());
	}

	private static int num(Labeled v) {
		return ((IntValue) v).value;
	}

	private static boolean truth(Labeled v) {
		// Booleans count by value; anything else must be an IntValue, nonzero meaning true.
		return v instanceof BooleanValue ? ((BooleanValue) v).value : num(v) != 0;
	}

	private static int[] toInts(Vector values) {
		int[] ints = new int[values.size()];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = num((Labeled) values.elementAt(i));
		}
		return ints;
	}

	// tokens

	private boolean is(String s) {
		// A string literal never matches a keyword or an operator, so "if" in quotes stays a
		// string.
		return type != STR && tok.equals(s);
	}

	private void expect(String s) {
		if (!is(s)) {
			throw error("expected " + s);
		}
		next();
	}

	private RuntimeException error(String message) {
		return new RuntimeException(message + " at " + start);
	}

	private void seek(int p) {
		// Moving pos back and lexing again lets a while loop re-read its condition.
		pos = p;
		next();
	}

	private int skipSpace(int p) {
		while (p < src.length() && src.charAt(p) <= ' ') {
			p++;
		}
		return p;
	}

	private void next() {
		// Every character up to and including ' ' counts as whitespace.
		pos = start = skipSpace(pos);
		if (pos >= src.length()) {
			type = END;
			tok = "";
			return;
		}
		char c = src.charAt(pos++);
		// Decimal digits only, so `12ab` lexes as 12 followed by the name ab.
		if (c >= '0' && c <= '9') {
			while (pos < src.length() && src.charAt(pos) >= '0' && src.charAt(pos) <= '9') {
				pos++;
			}
			type = NUM;
		} else if (isWordChar(c)) {
			while (pos < src.length() && isWordChar(src.charAt(pos))) {
				pos++;
			}
			type = NAME;
		} else if (c == '"' || c == '\'') {
			StringBuffer text = new StringBuffer();
			char d;
			while ((d = src.charAt(pos++)) != c) {
				if (d == '\\') {
					d = src.charAt(pos++);
					if (d == 'n') {
						d = '\n';
					}
				}
				text.append(d);
			}
			type = STR;
			tok = text.toString();
			return;
		} else {
			if (pos < src.length()) {
				char d = src.charAt(pos);
				// Joins ==, !=, <=, >=, && and ||; any other character is a one-character token.
				if ((d == '=' && "=!<>".indexOf(c) >= 0) || (d == c && (c == '&' || c == '|'))) {
					pos++;
				}
			}
			type = OP;
		}
		tok = src.substring(start, pos);
	}

	private static boolean isWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
	}
}
