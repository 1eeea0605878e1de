/*
 * Exposes four form actions to scripts by index: callFunction maps each entry's position in names
 * to a Form call, reads any argument as text, and always returns null.
 */
package unnamed;

import java.util.Vector;

// The form's own functions for its scripts
public final class ScriptCallback extends NamedOptions {
	public static final String[] names = new String[] {
		"close",
		"back",
		"send",
		"open",
	};

	private Form form;

	public ScriptCallback(Form form) {
		this.form = form;
	}

	public final String[] getOptions() {
		return names;
	}

	public final Labeled callFunction(ExecutionContext source, Vector arguments, int index) {
		// Case numbers must stay in step with the order of names; an index of 4 or more does
		// nothing.
		switch (index) {
			case 0: {
				form.close();
				break;
			}
			case 1: {
				form.onBack();
				break;
			}
			case 2: {
				form.notify(null, ((Labeled) ExecutionContext.popArgument(arguments)).getText());
				break;
			}
			case 3: {
				// as a link's m: command does
				Form child = form.findChild(((Labeled) ExecutionContext.popArgument(arguments)).getText());
				if (child != null) {
					form.accept(child);
					child.runPending = true;
				}
				break;
			}
		}
		return null;
	}
}
