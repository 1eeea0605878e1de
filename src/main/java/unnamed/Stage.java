/*
 * Declares a stage that resets, accepts a form, and yields its successor.
 */
package unnamed;

public interface Stage
{
	void resetState();
	void accept(Form form);
	Stage next();
}
