/*
 * Starts a unit whose clocks.ini holds one clock line due at the next whole minute, waits for that
 * line to switch relay 1, then sets Temp1's day preset with a key. The test calls the settings
 * writer itself, as the unit's own save does, and matches the written clocks.ini and sensors.ini.
 * A reload must then read back the same clock line and sensor presets.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IxsaZa.Sensor;
import IxsaZa.TTAddress;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;

/**
 * A clock line of clocks.ini fires its function set; the daily save writes clocks.ini
 * and sensors.ini (with a preset set from the bus) and a reload reads back the same lines and settings.
 */
public class ClockTest {

	@Test
	public void clockLineFiresAndDailySaveReadsBack() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;0;0;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Test interface;1;1;3",
				"+;0;52;1;Button1;true;true;false;false;0;0;false",
				"-;k;20;1;1;29;130;0;0",
				"+;1;1;1;Relay1",
				"+;2;20;1;Temp1;1",
				"+;3;20;2;Light1;3");
		Calendar due = Calendar.getInstance();
		// Rounds now plus 65 s down to a whole minute, so the line is due 5 to 65 s after start:
		// 12:00:30 plus 65 s is 12:01:35, which gives 12:01:00.
		due.setTimeInMillis((System.currentTimeMillis() + 65000) / 60000 * 60000);
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		CentralRun.write("clocks.ini", "TTHIF", "1", "K;1;" + f.format(due.getTime()) + ";0;1;3;1;1;1;0;255;0", "TTHIF");
		CentralRun.write("sensors.ini", "TTHIF", "1", "S;257;2950;10;2930", "S;258;100;50", "TTHIF");
		TDSCentrale cu = CentralRun.start(false);
		// Math.max keeps a slow start from passing a negative time, which Thread.sleep refuses.
		Thread.sleep(Math.max(0, due.getTimeInMillis() - System.currentTimeMillis()));
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 02 00 "));

		CentralRun.press("255,3,1,1,1"); // day preset of Temp1 to 25.0 degrees
		assertTrue(CentralRun.waitFor(() -> "" + sensor(cu, 1).mDay, "2980"));
		due.add(Calendar.DATE, 1);
		// The saved line carries the date one day on, with 255 written back as -1.
		String line = f.format(due.getTime()) + ";0;1;3;1;1;1;0;-1;0";
		save(cu);
		assertTrue(CentralRun.waitFor(() -> read("clocks.ini"), "^TTHIF\n1\nK;1;" + line + "\nTTHIF\n$"));
		// With the old file gone, read gives "" until the new save has written it.
		new File("sensors.ini").delete();
		save(cu); // the next day's save
		assertTrue(CentralRun.waitFor(() -> read("sensors.ini"),
				"^TTHIF\n1\n(S;(257;2980;10;2930|258;100;50)\n){2}TTHIF\n$"));

		cu.setReloadNBT();
		assertTrue(CentralRun.waitFor(() -> "" + cu.mReloadNBT, "false"));
		assertEquals(1, cu.mClock.mList.size());
		assertEquals(line, cu.mClock.mList.get(0).toString());
		assertEquals(2980, sensor(cu, 1).mDay);
		assertEquals(100, sensor(cu, 2).mDay);
	}

	/** The save as Clock makes it at 10:17. */
	static void save(TDSCentrale cu) {
		String[] klokken = new String[cu.mClock.mList.size()];
		for (int i = 0; i < klokken.length; i++)
			klokken[i] = cu.mClock.mList.get(i).toString();
		cu.mSettingWriter.Write(klokken);
	}

	static String read(String name) throws Exception {
		File f = new File(name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static Sensor sensor(TDSCentrale cu, int nr) {
		return (Sensor) cu.devices.get(new TTAddress((byte) 1, (byte) 20, (short) nr));
	}
}
