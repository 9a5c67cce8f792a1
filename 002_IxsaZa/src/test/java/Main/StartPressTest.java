package Main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Central job 1 and 2: the unit starts on its files and a key switches a relay on the bus. */
public class StartPressTest {

	@Test
	public void keyTogglesRelayAndLogsIt() throws Exception {
		CentralRun.config(1);
		CentralRun.local(CentralRun.KEY_RELAY);
		CentralRun.start(false);
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 .*03 ff .0 02 00 00 "));
		assertTrue(CentralRun.waitFor(CentralRun::log,
				"Start at:.*Input, keypress: 3.1.*Relay1\\) to -1.*Input, keypress: 3.1.*Relay1\\) to 0"));
	}
}
