package Tables;

/**
 * One motor; mOn (running) and mUp (direction) are the last reported state.
 */
public class Motor
{
	public Motor(String name)
	{
		mName = name;
	}

	public String mName;
	public boolean mOn;
	public boolean mUp;
}
