package Constants;

import java.util.Locale;

/**
 * The light levels 0 to 200 as display text of 6 characters: level v is 10^(v/40) - 1 lux,
 * rounded as the GUI does (2 decimals below 1, 1 decimal up to 20, whole above).
 */
public class LuxStrings {
	public final static String[] luxStr = new String[201];

	static {
		for (int v = 0; v < luxStr.length; v++) {
			double lux = Math.pow(10, v / 40.0) - 1;
			luxStr[v] = String.format(Locale.ROOT, lux > 20 ? "%6.0f" : lux >= 1 ? "%6.1f" : "%6.2f", lux);
		}
	}
}
