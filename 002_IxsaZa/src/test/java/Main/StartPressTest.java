package Main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The unit starts on its files and a key switches a relay on the bus. The files
 * are read on past a line of Ethernet bus 5, an Ethernet interface of a type other than 45 and a
 * function of a style that no case handles.
 */
public class StartPressTest {

	@Test
	public void keyTogglesRelayAndLogsIt() throws Exception {
		CentralRun.write("config.ini", "TTCIF", "C 1 0 0", "+ 5 ETH eth0", "+ 1 TEST input.txt");
		String[] local = CentralRun.KEY_RELAY.clone();
		local[1] = "\nI;46;Other;1;5;1\nF;99;1;Fnc1\n"; // before the key's interface
		CentralRun.local(local);
		CentralRun.start(false);
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		CentralRun.press("255,3,1,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 .*03 ff .0 02 00 00 "));
		assertTrue(CentralRun.waitFor(CentralRun::log,
				"Start at:.*Input, keypress: 3.1.*Relay1\\) to -1.*Input, keypress: 3.1.*Relay1\\) to 0"));
	}
}
