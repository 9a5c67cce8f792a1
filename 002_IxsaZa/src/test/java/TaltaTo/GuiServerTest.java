package TaltaTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import Communication.ReportEvent;
import Communication.Tds_Port;
import Dranelia.LicentieManager;
import Dranelia.TTLicentie;
import Main.CentralRun;
import Main.TDSCentrale;
import Main.TDSMain;

/**
 * The GUI's link: licence codes from lics.ini, seats, the GUI server on
 * 55956 (challenge, signed answer) and 55957 (licence TDS15132); behind the checks, frames of the
 * GUI's Tds_Port reach the devices through GuiDev and their reports come back.
 */
public class GuiServerTest {

	static TDSCentrale cu;
	static String badSign;

	@BeforeClass
	public static void start() throws Exception {
		CentralRun.config(1);
		CentralRun.local("G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
				"I;2;Test interface;1;1;3", "+;1;1;1;Relay1", "+;2;1;2;Relay2",
				"+;3;1;3;Relay3", "+;4;2;4;Dimmer4", "", "I;2;Display;1;1;200", "+;0;30;456;LCD200");
		byte[] sign = new byte[128];
		Arrays.fill(sign, (byte) 1);
		badSign = Base64.getEncoder().encodeToString(sign);
		CentralRun.write("lics.ini", "TTHIF", "L;TDS10200/TDS15132/GUI/290480110/1.0/2;" + badSign,
				"L;TDS10200/TDS15132/GUI/123456789/1.0/2;" + badSign, "TTHIF");
		cu = CentralRun.start(false);
		// no /proc/driver/iocmd on a PC: the unit's serial number and type as the board gives them
		cu.mSerieNummer = "290480110";
		cu.mType = "TDS10200";
		cu.setReloadNBT();
		assertTrue(CentralRun.waitFor(() -> "" + cu.mReloadNBT, "false"));
		CentralRun.stopProbes();
		new File("lics.ini").delete();
	}

	/** [0x02, length, command, payload..., checksum], bytes from [2] on xor'ed with exor. */
	static byte[] frame(int exor, int cmd, byte... payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = 2;
		f[1] = (byte) (payload.length + 3);
		f[2] = (byte) cmd;
		System.arraycopy(payload, 0, f, 3, payload.length);
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		for (int i = 2; i < f.length; i++)
			f[i] ^= exor;
		return f;
	}

	static boolean open(Socket s) throws Exception {
		s.setSoTimeout(1000);
		try {
			return s.getInputStream().read() != -1;
		} catch (SocketTimeoutException e) {
			return true;
		}
	}

	@Test
	public void withoutValidCodeOrAnswerNoLicence() throws Exception {
		assertTrue(CentralRun.waitFor(CentralRun::log, "Invalid Activation code for: TDS10200/TDS15132/GUI/290480110/1.0/2"));
		assertTrue(CentralRun.waitFor(CentralRun::log, "License found for other central unit \\(Serialnr = 123456789"));
		try (Socket gui = new Socket("127.0.0.1", 55957)) {
			assertFalse(open(gui));
		}
		try (Socket gui = new Socket("127.0.0.1", 55956)) {
			InputStream in = gui.getInputStream();
			byte[] sig = in.readNBytes(8);
			assertEquals(GuiConnection.CCTSIG, sig[2]);
			gui.getOutputStream().write(frame(sig[3] ^ sig[4] ^ sig[5] ^ sig[6], GuiConnection.CCTSIG,
					("TDS15100/full/290480110/0/;" + badSign).getBytes("ascii")));
			assertEquals(10, in.read());
			assertEquals(-1, in.read());
		}
		assertTrue(CentralRun.waitFor(CentralRun::log, "Unvalid data for connection from"));
	}

	@Test
	public void seatsCheckedOutAndInAndBadChecksumDropped() throws Exception {
		Field man = TDSCentrale.class.getDeclaredField("mLicManager");
		Field list = LicentieManager.class.getDeclaredField("mDranelia");
		man.setAccessible(true);
		list.setAccessible(true);
		ArrayList lics = (ArrayList) list.get(man.get(cu));
		// behind the signature check: a code of one seat
		lics.add(new TTLicentie("TDS15132", "1.0", 1, "TDS10200/TDS15132/GUI/290480110/1.0/1"));
		try {
			Socket gui = new Socket("127.0.0.1", 55957);
			assertTrue(open(gui));
			assertFalse(open(new Socket("127.0.0.1", 55957)));
			byte[] burst = new byte[12000]; // keep-alive frames, more than one read takes
			for (int i = 0; i < burst.length; i += 4)
				System.arraycopy(frame(0, GuiConnection.CCTKAL), 0, burst, i, 4);
			gui.getOutputStream().write(burst);
			byte[] bad = frame(0, GuiConnection.CCTSEL, new byte[] { 1, 1, 0, 2, -1 });
			bad[bad.length - 1]++;
			gui.getOutputStream().write(bad);
			gui.getOutputStream().write(frame(0, GuiConnection.CCTLFN, new byte[] { -1, 1 })); // the log
			gui.getOutputStream().write(frame(0, GuiConnection.CCTSEL, new byte[] { 1, 1, 0, 3, -1 }));
			assertTrue(CentralRun.waitFor(CentralRun::log, "Checksum not correct!.*Relay3\\) to -1"));
			assertFalse(CentralRun.log().contains("Relay2) to -1"));
			// a log line of more than 125 bytes reaches the GUI too
			String line = "A log line of more than 125 bytes: " + "0123456789".repeat(10);
			cu.log.Log(5, line);
			cu.log.Log(5, "The line after it");
			InputStream in = gui.getInputStream();
			StringBuilder got = new StringBuilder();
			for (int c; got.indexOf("The line after it") < 0 && (c = in.read()) != -1;)
				got.append((char) c);
			assertTrue(got.toString(), got.indexOf(line) >= 0);
			// a display message for the LCD at address 200 of bus 1
			byte[] wrf = new byte[38];
			System.arraycopy(new byte[] { 1, 1, (byte) 200, 1, 1, 'H', 'i' }, 0, wrf, 0, 7);
			gui.getOutputStream().write(frame(0, GuiConnection.CCTWRF, wrf));
			assertTrue(CentralRun.waitFor(CentralRun::output, "c8 ff .f 11 01 48 69 00 "));
			gui.close();
			assertTrue(CentralRun.waitFor(CentralRun::log, "License freed for: TDS15132"));
			assertTrue(open(new Socket("127.0.0.1", 55957)));
		} finally {
			lics.clear();
		}
	}

	/** The state in the next report (CCTEOR) of device fnc:ld of unit 1, 99 if none comes. */
	static int state(LinkedBlockingQueue<byte[]> reports, int fnc, int ld) throws InterruptedException {
		for (byte[] r; (r = reports.poll(10, TimeUnit.SECONDS)) != null;)
			if (r[0] == GuiConnection.CCTEOR && r[1] == 1 && r[2] == fnc && r[3] == 0 && r[4] == ld)
				return r[5];
		return 99;
	}

	@Test
	public void guiFramesReachDevicesAndReportsComeBack() throws Exception {
		LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
		Tds_Port port = new Tds_Port("127.0.0.1", 55956, "full/290480110") {
			public void OnExtendedReport(ReportEvent rep) {
				byte[] d = rep.mData; // command, cen, fnc, ld, state (the error byte [7] follows the bus)
				reports.add(new byte[] { d[2], d[3], d[4], d[5], d[6], d[8] });
				super.OnExtendedReport(rep);
			}
		};
		assertTrue(port.Connect());
		GuiConnection gc = null;
		for (int i = 0; i < 50 && gc == null; i++, Thread.sleep(100))
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof GuiConnection && ((GuiConnection) t).mClient.getLocalPort() == 55956 && !((GuiConnection) t).mClient.isClosed())
					gc = (GuiConnection) t;
		Thread.sleep(1000);
		// the GUI can't sign the challenge's answer (no private key): it has no licence
		assertFalse(port.IsActivated());
		assertFalse(cu.mServerMan.mConnections.contains(gc));

		// behind the licence: the test makes the connection active, the central sends a full licence
		gc.mActivated = true;
		Method add = ServerManager.class.getDeclaredMethod("AddSocketToList", GuiConnection.class);
		add.setAccessible(true);
		add.invoke(cu.mServerMan, gc);
		gc.SendLicentie(GuiConnection.LIC_FULL);
		for (int i = 0; i < 50 && !port.IsActivated(); i++)
			Thread.sleep(100);
		assertEquals(0, port.FunctionLog(1, 0xFF));
		assertEquals(0, port.FunctionSet((byte) 1, 1, 1, (byte) -1, true));
		assertEquals(-1, state(reports, 1, 1));
		assertTrue(CentralRun.waitFor(CentralRun::log, "Relay1\\) to -1"));
		assertEquals(0, port.FunctionGet((byte) 1, 2, 4));
		assertEquals(0, state(reports, 2, 4));
		reports.clear();
		assertEquals(0, port.FunctionGroupGet((byte) 1, 1, new ArrayList<Integer>(Arrays.asList(2, 1))));
		assertEquals(0, state(reports, 1, 2));
		assertEquals(-1, state(reports, 1, 1));
		port.Close();
	}
}
