/*
 * Checks that Read gives null for a path that can't be opened, and for a file with sensor and
 * motor elements but no page.
 */
package Tables;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingFileOrNoPageGivesNull() throws Exception
	{
		assertNull(new XmlReader("no such dir/output.gui").Read());
		File empty = tmp.newFile("empty.gui");
		Files.write(empty.toPath(), "<gui demo=\"false\"><sensor cen=\"1\" ld=\"3\"/><motor ld=\"5\"/></gui>".getBytes());
		assertNull(new XmlReader(empty.getPath()).Read());
	}
}
