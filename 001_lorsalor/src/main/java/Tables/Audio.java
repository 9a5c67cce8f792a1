package Tables;

/**
 * One audio zone; mSource is the last reported source.
 */
public class Audio
{
	public Audio(String name)
	{
		mName = name;
	}

	public String mName;
	public int mSource;
}
