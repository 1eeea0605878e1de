/*
 * Reports a parse failure with a message that joins the optional text, the reader's position and
 * the cause. printStackTrace prints this message and then the cause's trace when there is a cause.
 */
package unnamed;

// Nestable parse exception
public final class ParseException extends Exception {
	public Throwable cause;

	public ParseException(String message, AttributeReader in, Throwable cause) {
		super((message == null ? "" : (message + " ")) + (in == null ? "" : ("(position:" + in.getPositionDescription() + ") ")) + (cause == null ? "" : ("caused by: " + cause)));
		this.cause = cause;
	}

	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
		}
		else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
	
}
