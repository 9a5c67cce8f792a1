package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/**
 * Central job 9: a relay switched on in one run is kept in the backup RAM and is on again at the
 * next start (each run in its own JVM, as after a restart of the unit).
 */
public class BackupTest {

	/** The first run: the key switches the relay on, then the unit stops. */
	public static void main(String[] args) throws Exception {
		CentralRun.config(1);
		CentralRun.local(CentralRun.KEY_RELAY);
		CentralRun.start(false);
		CentralRun.press("255,3,1,1,1");
		boolean on = CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 ");
		Thread.sleep(500);
		System.exit(on ? 0 : 1);
	}

	@Test
	public void relayStateRestoredAtNextStart() throws Exception {
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Main.BackupTest").redirectErrorStream(true)
				.redirectOutput(new File("first-run.txt")).start();
		assertEquals(0, first.waitFor());
		CentralRun.start(true);
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
	}
}
