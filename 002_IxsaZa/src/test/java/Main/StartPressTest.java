package Main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Central job 1 and 2: the unit starts on its files and a key switches a relay on the bus. */
public class StartPressTest {

	@Test
	public void keyTogglesRelayAndLogsIt() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Test interface;1;1;3",
				"+;0;52;1;Button1;true;true;false;false;0;0;false",
				"-;k;1;1;1;2;255;0;0",
				"+;1;1;1;Relay1");
		CentralRun.start(false);
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 .*03 ff .0 02 00 00 "));
		assertTrue(CentralRun.waitFor(CentralRun::log,
				"MICROS\\+ Start at.*Input, keypress: 3.1.*Relay1\\) to -1.*Input, keypress: 3.1.*Relay1\\) to 0"));
	}
}
