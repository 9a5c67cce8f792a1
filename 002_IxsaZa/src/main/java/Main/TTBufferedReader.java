package Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the .ini files line by line. Files with free-text names are Unicode text (UTF-8), the
 * others 8-bit text.
 */
public class TTBufferedReader extends BufferedReader {

	public TTBufferedReader(InputStream in, boolean unicode) {
		super(new InputStreamReader(in, unicode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
	}
}
