package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;

/**
 * A relay and the service device switched on in one run are kept in the backup RAM
 * and are on again at the next start (each run in its own JVM, as after a restart of the unit). The
 * first run finds the RAM with the header of another layout version.
 */
public class BackupTest {

	/** The first run: keys switch the relay and the service device on, then the unit stops. */
	public static void main(String[] args) throws Exception {
		CentralRun.config(1);
		String[] local = CentralRun.KEY_RELAY.clone();
		// key 3 switches the service device
		local[5] += "\n+;2;52;3;Button3;true;true;false;false;0;0;false\n-;k;53;1;0;1;255;0;0";
		CentralRun.local(local);
		CentralRun.start(true);
		CentralRun.press("255,3,1,1,1");
		CentralRun.press("255,3,1,1,3");
		boolean on = CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 ")
				&& CentralRun.waitFor(() -> "" + TDSMain.cu.mService.toestand, "-1");
		Thread.sleep(500);
		System.exit(on ? 0 : 1);
	}

	@Test
	public void statesRestoredAtNextStart() throws Exception {
		RandomAccessFile ram = new RandomAccessFile("/dev/backupram", "rw");
		ram.write(new byte[(int) ram.length()]);
		ram.seek(1);
		ram.writeBytes("TELETASK;2;"); // the header of layout version 2
		ram.close();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Main.BackupTest").redirectErrorStream(true)
				.redirectOutput(new File("first-run.txt")).start();
		assertEquals(0, first.waitFor());
		CentralRun.start(true);
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		assertEquals(-1, TDSMain.cu.mService.toestand);
	}
}
