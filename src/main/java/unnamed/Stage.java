package unnamed;

public interface Stage
{
	void reset2();
	void accept(Form form);
	Stage next();
}
