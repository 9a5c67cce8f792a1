package Communication;

/**
 * Base64 of the standard alphabet for the GUI and the central unit; java.util.Base64 does the
 * work. decode stops at the padding, so anything after it is left out.
 */
public class Base64
{
	public static byte[] decode(String s)
	{
		int end = s.indexOf('=');
		if (end >= 0)
		{
			while (end < s.length() && s.charAt(end) == '=')
				end++;
			s = s.substring(0, end);
		}
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	/** Without line breaks: the only caller passes breakLines false. */
	public static String encodeBytes(byte[] source, boolean breakLines)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
