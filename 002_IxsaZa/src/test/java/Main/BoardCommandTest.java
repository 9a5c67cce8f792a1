package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The board asks on /dev/iocmd for a reload (3PR), which reads the changed local.ini
 * and config.ini, and for a servus upload (3PS), which sends /temp/servus<address>.ini to its screen
 * over the bus. A stray line on /dev/iocmd is ignored.
 */
public class BoardCommandTest {

	static void board(String cmd) throws Exception {
		FileOutputStream out = new FileOutputStream("/dev/iocmd");
		out.write(cmd.getBytes());
		out.close();
	}

	static String servusLog() throws Exception {
		return new String(Files.readAllBytes(new File("/temp/servus.log").toPath()));
	}

	/** Waits until servus.log holds the record and the unit has left the upload. */
	static boolean uploaded(String record) throws Exception {
		return CentralRun.waitFor(BoardCommandTest::servusLog, record) && CentralRun.waitFor(() -> "" + TDSMain.cu.mServusNBT, "false");
	}

	@Test
	public void reloadAndServusUpload() throws Exception {
		String g = "G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true";
		String key1 = "+;0;52;1;Button1;true;true;false;false;0;0;false";
		CentralRun.config(1, "M 2 0 0 127.0.0.2 55958");
		CentralRun.local(g, "", "I;2;Keys;1;1;3", key1, "-;k;1;1;1;2;255;0;0", "+;1;1;1;Relay1");
		CentralRun.start(false);
		// key 2 and relay 2 come with the reload, centrale 2 goes
		CentralRun.config(1);
		CentralRun.local(g, "", "I;2;Keys;1;1;3", key1, "-;k;1;1;1;2;255;0;0", "+;1;1;1;Relay1",
				"+;1;52;2;Button2;true;true;false;false;0;0;false", "-;k;1;1;2;2;255;0;0", "+;2;1;2;Relay2");
		board("\n");
		Thread.sleep(500);
		board("3PR");
		assertTrue("reloaded", CentralRun.waitFor(CentralRun::output, "03 ff .b 02 01 00 .*03 ff .b 02 01 00 "));
		assertTrue(TDSMain.cu.centrales.isEmpty());
		CentralRun.press("255,3,1,1,2");
		assertTrue("new key", CentralRun.waitFor(CentralRun::output, "03 ff .0 02 04 00 "));

		new File("/temp/servus.log").delete();
		Files.write(new File("/temp/servus259.ini").toPath(), "hello".getBytes());
		board("3PS");
		// screen stopped, asked to download, then the file in one block
		assertTrue("upload", CentralRun.waitFor(CentralRun::output, "00 ff .8 00 .*03 ff .2 00 .*fe 01 05 68 65 6c 6c 6f 00 1a "));
		assertTrue(uploaded("error;1;3;0;"));
		assertFalse(new File("/temp/servus259.ini").exists());

		// a file of 255 bytes: one full block, then the empty block
		Files.write(new File("/temp/servus259.ini").toPath(), new byte[255]);
		board("3PS");
		assertTrue("255 bytes", CentralRun.waitFor(CentralRun::output, "fe 01 ff (00 ){257}fe 02 00 00 02 "));
		assertTrue(uploaded("error;1;3;0;"));

		// no screen at address 9: the error stays when other entries of /temp come after the file
		Files.write(new File("/temp/servus265.ini").toPath(), "hello".getBytes());
		String[] names;
		for (int i = 0; (names = new File("/temp").list())[names.length - 1].equals("servus265.ini"); i++)
			Files.write(new File("/temp/other" + i).toPath(), new byte[0]);
		board("3PS");
		assertTrue(uploaded("error;1;9;"));
		assertEquals("error;1;9;1;", servusLog());
	}
}
