package Main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A thermostat takes its day preset from sensors.ini, a target from its interface
 * on the bus, and switches its heating from the temperatures on the bus.
 */
public class SensorTest {

	@Test
	public void thermostatSwitchesHeatingFromBusValue() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;0;0;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Test interface;1;1;3",
				"+;0;20;1;Temp1;1",
				"o;1;0;0",
				"-;h;1;1;1;0;255;0;0",
				"+;1;1;1;Relay1",
				"+;2;20;2;Analog1;7", "o;0;1;C;-10;10",
				"+;3;30;259;LCD1", "o;d;258");
		CentralRun.write("sensors.ini", "TTHIF", "1", "S;257;2950;10;2930", "TTHIF");
		CentralRun.start(false);
		CentralRun.press("255,3,15,2,0,120"); // 20.0 degrees, day preset 22.0: heat on
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));
		CentralRun.press("255,3,15,2,0,130"); // 25.0 degrees: heat off
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 .*03 ff .0 02 00 00 "));
		CentralRun.press("255,3,22,2,0,132"); // target 26.0 degrees from the interface
		CentralRun.press("255,3,15,2,0,130"); // still 25.0 degrees: heat on again
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 .*03 ff .0 02 00 00 .*03 ff .0 02 02 00 "));
		// an analog sensor from -10 to 10 with one decimal, shown on the LCD: raw 200 of 1023 is -6.1
		CentralRun.press("255,3,15,3,4,3,32");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .f 11 02 (20 )+2d 36 2e 31 43 "));
	}
}
