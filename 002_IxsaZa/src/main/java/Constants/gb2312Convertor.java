package Constants;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Converts a Unicode character to the two bytes of its GB2312 code, as the LCDs show it.
 */
public class gb2312Convertor {

	public static byte[] UniToGb2312(int low, int high) {
		return Arrays.copyOf(String.valueOf((char) (high << 8 | low)).getBytes(Charset.forName("GB2312")), 2);
	}
}
