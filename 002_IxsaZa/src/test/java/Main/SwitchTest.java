package Main;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Keys switch a relay (bistable key), a dimmer (short press with its fade option,
 * long press dims by hand) and a motor; bistable and inverted keys are programmed into their
 * interface. A local.ini line of a style that no device has must leave the channel empty, and the
 * UTF-8 name of the relay must reach the log as written.
 */
public class SwitchTest {

	@Test
	public void keysSwitchRelayDimmerMotor() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Keys;1;1;3",
				"+;0;52;1;Bistable;true;true;true;false;0;0;false", "-;k;1;1;1;2;255;0;0",
				"+;1;52;2;Inverted;true;true;false;true;0;0;false", "-;k;2;1;1;2;255;3;0", "-;l;2;1;1;16;255;0;0",
				"+;2;52;3;Motor;true;true;false;false;0;0;false", "-;k;103;1;1;6;255;0;0", "",
				"I;102;Relays;1;1;4", "+;0;1;1;Küche", "+;1;99;9;Unknown", "",
				"I;251;Dimmers;1;1;5", "+;0;2;1;Dimmer1", "",
				"I;201;Motors;1;1;6", "+;0;103;1;Motor1;0;30");
		CentralRun.start(false);
		// dimmer key: short, long, release; motor key twice; bistable key: press, release, press
		// (the relay comes last: its log lines then fall after the unit's first interface probe,
		// during which the log is not written)
		for (String l : new String[] { "1,1,2", "2,1,2", "3,1,2", "1,1,3", "1,1,3", "2,1,1", "3,1,1", "2,1,1" })
			CentralRun.press("255,3," + l);
		assertTrue("programming", CentralRun.waitFor(CentralRun::output, "03 ff .b 02 01 01 .*03 ff .b 02 04 02 "));
		assertTrue("relay", CentralRun.waitFor(CentralRun::output, "04 ff .0 02 01 00 .*04 ff .0 02 00 00 "));
		assertTrue("dimmer", CentralRun.waitFor(CentralRun::output, "05 ff .4 02 30 ff .*05 ff .5 01 20 .*05 ff .5 01 50 "));
		assertTrue("motor", CentralRun.waitFor(CentralRun::output, "06 ff .1 04 01 00 1e 00 .*06 ff .1 04 03 00 1e 00 "));
		// the logger writes the name in the platform charset; the log is read back byte by byte
		String name = new String("(Küche)".getBytes(), StandardCharsets.ISO_8859_1);
		assertTrue("name", CentralRun.waitFor(CentralRun::log, Pattern.quote(name) + " to -1.*" + Pattern.quote(name) + " to 0"));
	}
}
