/*
 * Starts an HTTP gateway as a separate Java process with zones 0, 1 and 2. It then points a
 * central unit's Daikin interface at it, with two temperature sensors bound to zones 1 and 2. The
 * test starts the driver by hand, waits for the sensors to follow the zone temperatures, and
 * checks the gateway's printed set lines for the zones asked for.
 */
package ZendaTor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

import IxsaZa.TTAddress;
import IxsaZa.TempSensor;
import Main.CentralRun;
import Main.TDSCentrale;

/** The Daikin interface on Ethernet, against the gateway stand-in stubs/DaikinGateway.java. */
public class DaikinTest {

	@Test
	public void driverPollsZonesAndSendsSettings() throws Exception {
		Process gw = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(System.getProperty("basedir"), "../stubs/DaikinGateway.java").getPath(), "0", "0=20.0", "1=21.5", "2=19.0")
				.redirectErrorStream(true).start();
		try {
			BufferedReader gwOut = new BufferedReader(new InputStreamReader(gw.getInputStream()));
			// Port 0 lets the gateway take a free port; its first output line ends in ":<port>,
			// zones ...", and the regex keeps only those digits.
			String port = gwOut.readLine().replaceAll(".*:(\\d+),.*", "$1");
			StringBuffer sets = new StringBuffer();
			// The gateway prints each applied set as a line; a background thread gathers them into
			// a StringBuffer that the test thread reads.
			new Thread(() -> gwOut.lines().forEach(l -> sets.append(l).append('\n'))).start();
			CentralRun.config(1);
			CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
					"I;45;Daikin;1;5;1", "o;127.0.0.1;" + port,
					"+;1;20;1;Living;101", "o;1", "+;2;20;2;Bedroom;101", "o;2");
			CentralRun.write("sensors.ini", "TTHIF", "1", "S;257;2950;10;2930", "S;258;2950;10;2930", "TTHIF");
			TDSCentrale cu = CentralRun.start(false);
			assertTrue(CentralRun.waitFor(CentralRun::log, "No valid License for Daikin Interface: Daikin"));

			// behind licence TDS15200: the test starts the driver
			DaikinInterface daikin = (DaikinInterface) cu.interfaces.get(new BusAddress((byte) 5, (byte) 1, (byte) 1));
			daikin.mDriver.SetSensors(daikin.mSensorzones);
			daikin.mDriver.Start();
			TempSensor living = (TempSensor) cu.devices.get(new TTAddress((byte) 1, (byte) 20, (short) 1));
			TempSensor bedroom = (TempSensor) cu.devices.get(new TTAddress((byte) 1, (byte) 20, (short) 2));
			// Levels are tenths of a kelvin: zone 1 at 21.5 °C gives (21.5 + 273) × 10 = 2945, and
			// zone 2 at 19.0 °C gives 2920. The loop waits up to 150 × 100 ms.
			for (int i = 0; i < 150 && (living.niveau != 2945 || bedroom.niveau != 2920); i++)
				Thread.sleep(100);
			assertTrue(living.niveau + " " + bedroom.niveau, living.niveau == 2945 && bedroom.niveau == 2920);

			living.Do(0xFF, (byte) 0x15, (byte) 0); // target up
			// The target is turned back into degrees C (tenths of a kelvin / 10 − 273) to match
			// the gateway's printed float.
			String target = "zone 1: power 1 .*target " + (float) (living.mDisplayTarget / 10.0 - 273) + " ";
			assertTrue(target + " in " + sets, CentralRun.waitFor(sets::toString, target));

			// a set request holds only the set messages taken: a feedback request (command 4) queued
			// with them adds no record, which the gateway would take for zone 0
			int from = sets.length();
			synchronized (daikin.mDriver.inputQ) {
				daikin.SendMsg((byte) 22, (byte) 2);
				daikin.SendMsg((byte) 4, (byte) 0);
			}
			assertTrue(CentralRun.waitFor(() -> sets.substring(from), "zone 2: "));
			daikin.SendMsg((byte) 22, (byte) 1);
			assertTrue(CentralRun.waitFor(() -> sets.substring(from), "zone 2: .*zone 1: "));
			assertFalse(sets.substring(from), sets.substring(from).contains("zone 0: "));
		} finally {
			// Ends the gateway process and removes sensors.ini even when an assertion fails.
			gw.destroy();
			new File("sensors.ini").delete();
		}
	}
}
