package Main;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On one unit: a Message alarm on an LCD, an audio zone, a screen's function
 * set (a buzzer) and report, access cards and a security contact.
 */
public class DisplayAccessTest {

	@BeforeClass
	public static void start() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Keys;1;1;3",
				"+;0;52;1;Key1;true;true;false;false;0;0;false", "-;k;54;0;1;2;255;0;0",
				"+;1;52;2;Key2;true;true;false;false;0;0;false", "-;k;30;1;259;1;0;0;0",
				"+;2;52;3;Key3;true;true;false;false;0;0;false", "-;k;31;1;1;38;255;0;0",
				"+;3;52;4;CardInput;true;true;false;false;0;0;false", "-;l;1;1;1;2;255;0;0",
				"+;4;1;1;Relay1", "+;5;30;259;LCD1", "+;6;31;1;Zone1;1;1", "+;7;51;1;Buzzer1",
				"+;8;20;200;Analog200;7", "+;4;52;6;Key5;true;true;false;false;0;0;false", "-;k;54;0;2;2;255;0;0", "",
				"I;24;Security;1;1;4", "+;0;61;5;Door;true;true;5;Zone5", "-;k;1;1;2;2;255;0;0", "+;1;1;2;Relay2", "",
				"I;33;Servus;1;1;5", "+;0;-41;261;Screen1", "",
				"F;54;1;Alarm1;false;1", "o;Fire;Kitchen;4355;2",
				"F;54;2;Alarm2;false;1", "o;\u9580;Door;4357;0");
		CentralRun.write("cards.ini", "TTHIF", "1", "C;66051;-1;1;1;3;Card1", "TTHIF");
		CentralRun.start(false);
	}

	@Test
	public void alarmOnLcdAndDismissedByItsKey() throws Exception {
		CentralRun.press("255,3,1,1,1");
		// two beeps, then the alarm's lines on the LCD
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .a 01 02 .*03 ff .f 11 01 46 69 72 65 00 .*03 ff .f 11 02 4b 69 74"));
		// its key on the LCD switches it off: the LCD shows the clock again
		CentralRun.press("255,3,1,1,2");
		assertTrue(CentralRun.waitFor(CentralRun::output, "4b 69 74 .*03 ff .f 11 01 20 20 20 20 20 3. 3. 3a "));
	}

	@Test
	public void audioZoneSourceSentAndReported() throws Exception {
		CentralRun.press("255,3,1,1,3");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .e 04 26 01 01 00 "));
		// the interface reports source 39 for the zone's parameter; a screen asks for the zone
		CentralRun.press("255,3,14,2,1,39");
		CentralRun.press("255,5,0,2,31,0");
		assertTrue(CentralRun.waitFor(CentralRun::output, "00 ff .0 03 1f 00 27 "));
	}

	@Test
	public void screenSetsBuzzerAndGetsReport() throws Exception {
		CentralRun.press("255,5,19,4,51,1,255,0");
		assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .a 01 ff "));
		CentralRun.press("255,5,0,2,1,1");
		assertTrue(CentralRun.waitFor(CentralRun::output, "00 ff .0 03 01 00 .. "));
		// the old format's power key (4) for sensor 200 of this unit
		CentralRun.press("255,5,19,4,30,4,0,200");
		assertTrue(CentralRun.waitFor(CentralRun::log, "Analog200\\).*Set AnalogSensor 200 \\(Analog200\\)"));
	}

	@Test
	public void alarmInUnicodeOnNewProtocolScreen() throws Exception {
		// a report request of the new format puts the screen on the new protocol; key 5 sets Alarm2
		CentralRun.press("255,5,0,3,0,0,0");
		CentralRun.press("255,3,1,1,5");
		// line 1 of message 2 in Unicode: U+9580, low byte first
		assertTrue(CentralRun.waitFor(CentralRun::output, "05 ff .9 .. 01 00 02 01 80 95 "));
	}

	@Test
	public void cardsAndSecurityContact() throws Exception {
		assertTrue("zones", CentralRun.waitFor(CentralRun::output, "04 ff .b 0a 03 05 00 "));
		CentralRun.press("255,3,15,133,0,0,1,2,3");
		CentralRun.press("255,3,15,133,0,0,9,9,9");
		CentralRun.press("255,4,2,1,1");
		assertTrue("granted", CentralRun.waitFor(CentralRun::output, "03 ff .f 04 0a 01 02 03 .*03 ff .0 02 10 00 "));
		assertTrue("refused", CentralRun.waitFor(CentralRun::output, "03 ff .f 04 0b 09 09 09 "));
		assertTrue("contact", CentralRun.waitFor(CentralRun::output, "04 ff .0 02 02 00 "));
	}
}
