package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Linked central units (TCP 55958). The central is unit 1; the test plays unit 2
 * (config.ini: M 2 at 127.0.0.2) over loopback.
 */
public class CentraleLinkTest {

	static byte[] mUpdate;

	@BeforeClass
	public static void start() throws Exception {
		CentralRun.config(1, "M 2 0 0 127.0.0.2 55958");
		CentralRun.local("I;2;Unit 1;1;1;3",
				"+;0;52;1;Key1;true;true;false;false;0;0;false",
				"-;k;1;2;1;2;255;0;0",
				"+;3;1;1;Relay1", "+;4;1;3;Relay3", "+;5;51;1;Buzzer1", "",
				"I;2;Unit 2;2;1;3",
				"+;3;1;1;Relay1", "+;4;1;3;Relay3", "+;5;51;1;Buzzer1", "",
				"F;3;1;Proc1");
		CentralRun.start(false);
	}

	@Test
	public void commandPassesAndItsReportComesBack() throws Exception {
		try (Socket s = link("127.0.0.2")) {
			// unit 2 switches relay 1 of unit 1 on, unit 1 reports it
			s.getOutputStream().write(f(1, 1, 0, 1, 1, 0xff, 0xff, 0));
			assertTrue(CentralRun.waitFor(CentralRun::output, "03 ff .0 02 08 00 "));
			frame(s, "02 02 00 0e 01 02 01 01 00 01 .. ff 00 00 ");
			// key 1 of unit 1 switches relay 1 of unit 2, whose report sets unit 1's copy
			CentralRun.press("255,3,1,1,1");
			frame(s, "02 01 00 0e 01 02 01 00 01 01 02 ff 00 00 ");
			s.getOutputStream().write(f(2, 1, 1, 0, 1, 0, 0xff, 0));
			assertTrue(CentralRun.waitFor(() -> "" + dev(2, 1, 1).toestand, "-1"));
		}
	}

	@Test
	public void reportSplitOverRunsAndFunctionsIsReadWhole() throws Exception {
		dev(1, 1, 3).toestand = -1;
		dev(1, 51, 1).toestand = 5;
		dev(0, 3, 1).mLock = 1;
		try (Socket s = link("127.0.0.2")) {
			// relays 1 and 3 (two runs), the process function (one byte), the buzzer; sent back as
			// unit 2's report, unit 1's copies of unit 2's devices take the states
			assertTrue(CentralRun.hex(mUpdate), CentralRun.hex(mUpdate).matches(
					"02 05 .. .. 01 02 01 01 00 01 .. .. 01 00 03 .. ff 00 03 01 00 01 .. 00 .*33 01 00 01 .. 05 00 .*"));
			byte[] f = mUpdate.clone();
			f[4] = 2;
			f[5] = 1;
			s.getOutputStream().write(f);
			assertTrue(CentralRun.waitFor(() -> dev(2, 1, 3).toestand + " " + dev(2, 51, 1).toestand, "-1 5"));
		}
	}

	@Test
	public void aliveRequestAnsweredAfterABurst() throws Exception {
		try (Socket s = link("127.0.0.2")) {
			// two IPSET frames of blocks to skip (cmd 10) in one write, more than one read takes
			int[] skip = new int[7 * 113];
			for (int i = 3; i < skip.length; i += 7)
				skip[i] = 10;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(f(1, skip));
			all.write(f(1, skip));
			all.write(f(4));
			s.getOutputStream().write(all.toByteArray());
			frame(s, "02 04 00 07 01 fe 00 ");
		}
	}

	@Test
	public void motorControlWithoutActiveAddress() throws Exception {
		try (Socket s = link("127.0.0.2")) {
			// unit 2 sends a direction and a clear for LMD 5, which unit 1 has not registered,
			// then registers it; unit 1's first direction request fixes it and tells unit 2
			s.getOutputStream().write(f(6, 8, 0, 5, 0, 8, 0, 5, 3, 8, 0, 5, 1));
			s.getOutputStream().write(f(4));
			frame(s, "02 04 00 07 01 fe 00 ");
			TDSMain.cu.mMotorController.GetDirection(true);
			frame(s, "02 06 .. .. 01 02 08 00 05 00 ");
		}
	}

	@Test
	public void unknownAddressRefused() throws Exception {
		try (Socket s = connect("127.0.0.3")) {
			assertEquals(-1, s.getInputStream().read());
		}
	}

	static TTDevice dev(int cen, int fnc, int nr) {
		return (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)cen, (byte)fnc, (short)nr));
	}

	static Socket connect(String from) throws Exception {
		Socket s = new Socket();
		s.bind(new InetSocketAddress(from, 0));
		s.connect(new InetSocketAddress("127.0.0.1", 55958));
		s.setSoTimeout(15000);
		return s;
	}

	/**
	 * Links as unit 2: the unit has taken the link when its full update comes (for a moment its own
	 * link attempt to 127.0.0.2, which reaches itself, may hold the place).
	 */
	static Socket link(String from) throws Exception {
		for (int i = 0; ; i++) {
			Socket s = connect(from);
			try {
				mUpdate = frame(s, "02 05 ");
				return s;
			} catch (IOException e) {
				s.close();
				if (i == 20)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** A frame from unit 2 to unit 1 with the given data. */
	static byte[] f(int ipcmd, int... data) {
		byte[] f = new byte[data.length + 7];
		f[0] = 2;
		f[1] = (byte)ipcmd;
		f[2] = (byte)(f.length >> 8);
		f[3] = (byte)f.length;
		f[4] = 2;
		f[5] = 1;
		for (int i = 0; i < data.length; i++)
			f[6 + i] = (byte)data[i];
		return f;
	}

	/** Reads frames until one whose bytes start as the pattern says. */
	static byte[] frame(Socket s, String regex) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			byte[] f = new byte[4];
			in.readFully(f);
			f = Arrays.copyOf(f, ((f[2] & 0xFF) << 8) | (f[3] & 0xFF));
			in.readFully(f, 4, f.length - 4);
			if (CentralRun.hex(f).matches(regex + ".*"))
				return f;
		}
	}
}
