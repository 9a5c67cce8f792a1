package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import IxsaZa.TTAddress;
import IxsaZa.TTDevice;
import ZendaTor.Centrale;

/**
 * Keys run moods (LMD with a dimmer level and fade, GMD, global mood, TLM) and the
 * logic functions; each function's relays sit on their own interface, so its relay frames show
 * what it did. A key set on the service device reaches it, and a process function held by another
 * central unit leaves its output alone.
 */
public class MoodLogicTest {

	/** Waits for the frames of one interface (hex address), e.g. relay masks "01", "03". */
	static void frames(String what, String adr, String... data) throws Exception {
		String re = "";
		for (String d : data)
			re += (re.isEmpty() ? "" : ".*") + adr + " ff " + d + " ";
		assertTrue(what, CentralRun.waitFor(CentralRun::output, re));
	}

	@Test
	public void moodsAndLogicFunctions() throws Exception {
		CentralRun.config(2);
		CentralRun.local("""
				G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true;0;4
				-;s;1;2;1;1;255;0;0

				I;2;Keys;2;1;3
				+;0;52;1;Mood;true;true;false;false;0;0;false
				-;k;8;0;1;1;255;0;0
				+;1;52;2;Room;true;true;false;false;0;0;false
				-;k;10;2;2;1;255;0;0
				+;2;52;3;All;true;true;false;false;0;0;false
				-;k;10;0;3;1;255;0;0
				+;3;52;4;Seq;true;true;false;false;0;0;false
				-;k;9;0;1;1;255;0;0
				+;4;52;5;Proc;true;true;false;false;0;0;false
				-;k;3;0;1;1;255;0;0
				+;5;52;6;Check;true;true;false;false;0;0;false
				-;k;1;2;6;1;255;0;0
				+;6;52;7;Flag;true;true;false;false;0;0;false
				-;k;15;0;1;1;255;0;0
				+;7;52;8;IfElse;true;true;false;false;0;0;false
				-;k;4;0;1;1;255;0;0

				I;2;Keys2;2;1;7
				o;0;0;1;0
				+;0;52;9;Timer;true;true;false;false;0;0;false
				-;k;5;0;1;1;255;0;0
				+;1;52;10;Steps;true;true;false;false;0;0;false
				-;k;118;0;1;1;255;0;0
				+;2;52;11;Fan;true;true;false;false;0;0;false
				-;k;7;0;1;1;255;0;0
				+;3;52;12;Trans;true;true;true;false;0;0;false
				-;k;11;0;1;1;255;0;0
				+;4;52;13;Motor;true;true;false;false;0;0;false
				-;k;8;0;2;1;255;0;0
				+;5;52;14;Colour;true;true;false;false;0;0;false
				-;k;-39;2;1;2;255;0;0;255;128;25
				+;6;52;15;Service;true;true;false;false;0;0;false
				-;k;53;2;0;1;255;0;0
				+;7;52;16;Colour2;true;true;false;false;0;0;false
				-;k;-39;2;1;2;255;0;0;128;64;25

				I;251;Dimmers;2;1;5
				+;0;2;1;D1
				I;102;R;2;1;10
				+;0;1;1;R1
				I;102;R;2;1;11
				+;0;1;2;R2
				I;102;R;2;1;12
				+;0;1;3;R3
				I;102;R;2;1;13
				+;0;1;4;R4
				+;1;1;5;R5
				I;102;R;2;1;14
				+;0;1;6;R6
				+;1;1;7;R7
				+;2;1;8;R8
				I;102;R;2;1;15
				+;0;1;9;R9
				I;102;R;2;1;16
				+;0;1;10;R10
				+;1;1;11;R11
				I;102;R;2;1;17
				+;0;1;12;R12
				+;1;1;13;R13
				I;102;R;2;1;18
				+;0;1;14;R14
				I;102;R;2;1;19
				+;0;1;15;R15
				+;1;1;16;R16
				I;251;D;2;1;20
				+;0;2;2;D2
				I;251;D;2;1;21
				+;0;2;3;D3
				I;251;D;2;1;22
				+;0;2;4;D4

				F;8;1;Mood;false
				-;m;1;2;1;1;255;0;0
				-;m;2;2;1;2;50;2;0

				F;10;2;Room;2;false
				-;m;1;2;2;1;255;0;0

				F;10;3;All;2;true
				-;m;1;2;3;1;255;0;0

				F;9;1;Seq;false
				o;0;0;0;1
				-;m;1;2;4;1;255;0;0
				-;m;1;2;5;1;255;0;0

				F;60;1;Cond
				o;0;0
				-;x;1;2;6;1;255;0;0

				F;3;1;Proc
				o;0;0
				-;c;60;0;1;1;255;0;0
				-;o;1;2;7;1;255;0;0

				F;15;1;Flag;2

				F;4;1;IfElse
				-;i;15;0;1;1;255;0;0
				-;t;1;2;8;1;255;0;0
				-;e;1;2;8;1;0;0;0

				F;5;1;Timer
				o;1
				-;x;1;2;9;1;255;0;0

				F;118;1;Steps;true
				-;x;1;2;10;1;255;0;0
				-;x;1;2;11;1;255;0;0

				F;7;1;Fan
				o;1;2
				-;l;1;2;12;1;255;0;0
				-;f;1;2;13;1;255;0;0

				F;11;1;Trans
				-;x;1;2;14;1;255;0;0

				F;6;257;MF;2
				o;1
				-;d;1;2;15;1;255;0;0
				-;p;1;2;16;1;255;0;0

				F;8;2;MotorMood;false
				-;m;6;2;1;6;255;0;0

				F;-39;1;RGB;2
				-;r;2;2;2;2;255;0;0
				-;g;2;2;3;2;255;0;0
				-;b;2;2;4;2;255;0;0
				""");
		TDSCentrale cu = CentralRun.start(false);
		// keys 3.1-3.8; 7.1, 7.2 twice, 7.3 twice, 7.4 pressed and released (bistable), 7.5, 7.6;
		// then the process function off (3.5) and its check relay off (3.6)
		for (String p : new String[] { "3,1,1,1", "3,1,1,2", "3,1,1,3", "3,1,1,4", "3,1,1,5", "3,1,1,6", "3,1,1,7",
				"3,1,1,8", "7,1,1,1", "7,1,1,2", "7,1,1,2", "7,1,1,3", "7,1,1,3", "7,2,1,4", "7,3,1,4", "7,1,1,5",
				"7,1,1,6", "3,1,1,5", "3,1,1,6" })
			CentralRun.press("255," + p);
		frames("LMD", "0a", ".0 02 01 00");
		frames("LMD dimmer level and fade", "05", ".4 02 20 7f");
		frames("GMD", "0b", ".0 02 01 00");
		frames("global mood", "0c", ".0 02 01 00");
		frames("TLM", "0d", ".0 02 01 00", ".0 02 03 00");
		frames("Condition, ProcesFnc, Flag, IfElseFnc", "0e", ".0 02 03 00", ".0 02 07 00", ".0 02 05 00", ".0 02 04 00");
		frames("TimedFnc", "0f", ".0 02 01 00", ".0 02 00 00");
		frames("StepFunctie", "10", ".0 02 01 00", ".0 02 03 00");
		frames("FanFnc", "11", ".0 02 03 00", ".0 02 02 00", ".0 02 00 00");
		frames("TransFnc", "12", ".0 02 01 00", ".0 02 00 00");
		frames("MotorFnc", "13", ".0 02 01 00", ".0 02 03 00", ".0 02 01 00");
		frames("RGBFnc", "14", ".4 02 00 ff .*15 ff .4 02 00 7f .*16 ff .4 02 00 19");
		// centrale 1 takes the process function over, as its lock and its report over the link do;
		// the check relay then goes on and the service key is pressed
		cu.centrales.put(1, new Centrale(1, "", "", "127.0.0.1", 55958));
		TTDevice proc = (TTDevice) cu.devices.get(new TTAddress((byte) 0, (byte) 3, (short) 1));
		proc.SetLock((byte) 1);
		proc.ProcesEthernetMessage(new byte[] { -1 }, 0, (byte) 0);
		CentralRun.press("255,3,1,1,6");
		CentralRun.press("255,7,1,1,7");
		assertTrue("service", CentralRun.waitFor(() -> "" + cu.mService.toestand, "-1"));
		Matcher m = Pattern.compile("0e ff .0 02 (..) 00 ").matcher(CentralRun.output());
		String last = null;
		while (m.find())
			last = m.group(1);
		assertEquals("output of the process function held elsewhere", "05", last);
		// the service timer, its last reset long ago (a clock set late), waits and does not spin
		cu.mService.mLastReset = 0;
		cu.mService.Stop();
		cu.mService.Start();
		Thread.sleep(500);
		String timer = "";
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("No action timer"))
				timer += t.getState();
		assertEquals("service timer", "TIMED_WAITING", timer);
		// a colour whose brightest channel is below 100 % (50, 25, 10), then a dim step up (RGB
		// key 35 of interface 7) keeps its ratio: 60, 30, 12
		CentralRun.press("255,7,1,1,8");
		CentralRun.press("255,7,1,56,35");
		frames("RGBFnc dim step", "14", ".4 02 .. 99 .*15 ff .4 02 .. 4c .*16 ff .4 02 .. 1e");
		// centrale 1 takes the fan function over during its delay and lets it go; switched on
		// and off again, the fan goes off after its delay
		TTDevice fan = (TTDevice) cu.devices.get(new TTAddress((byte) 0, (byte) 7, (short) 1));
		CentralRun.press("255,7,1,1,3");
		CentralRun.press("255,7,1,1,3");
		assertTrue("fan delay", CentralRun.waitFor(() -> "" + fan.mLock, "^2$"));
		fan.SetLock((byte) 1);
		fan.SetLock((byte) 0);
		String before = CentralRun.output();
		CentralRun.press("255,7,1,1,3");
		CentralRun.press("255,7,1,1,3");
		assertTrue("fan off after a lock", CentralRun.waitFor(CentralRun::output, "\\Q" + before + "\\E.*11 ff .0 02 00 00 "));
	}
}
