package lorsalor;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import Tables.Item;

/**
 * Helpers of the GUI tests: a GUI file made from the sample, frames as the central unit sends
 * them, and a central unit on this machine that acknowledges and decodes what the GUI sends.
 */
abstract class GuiTestBase
{
	static final int SIG = 0x0D, LIC = 0x0E, REPORT = 0x10, SET = 0x07, LOG = 0x03;

	/** Home built like ixdano.Main does, from the sample with some attributes replaced (name, value, ...). */
	static Home home(String... attrs) throws Exception
	{
		String gui = new String(Files.readAllBytes(Paths.get("GUI Data/output.gui")), StandardCharsets.UTF_8);
		for (int i = 0; i < attrs.length; i += 2)
			gui = gui.replaceFirst(" " + attrs[i] + "=\"[^\"]*\"", " " + attrs[i] + "=\"" + attrs[i + 1] + "\"");
		Path file = Files.createTempFile("output", ".gui");
		Files.write(file, gui.getBytes(StandardCharsets.UTF_8));
		return new Home(file.toString(), new JFrame());
	}

	/** A frame [0x02, length, command, payload..., checksum], bytes from [2] on xor'ed with exor. */
	static byte[] frame(int exor, int cmd, int... payload)
	{
		byte[] f = new byte[payload.length + 4];
		f[0] = 2;
		f[1] = (byte) (payload.length + 3);
		f[2] = (byte) cmd;
		for (int i = 0; i < payload.length; i++)
			f[3 + i] = (byte) payload[i];
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		for (int i = 2; i < f.length; i++)
			f[i] ^= exor;
		return f;
	}

	/** A report of one output (cen 1) fed to the GUI's port as received from the central. */
	static void report(Home home, int fnc, int ld, int... data)
	{
		int[] p = new int[5 + data.length];
		p[0] = 1;
		p[1] = fnc;
		p[3] = ld;
		System.arraycopy(data, 0, p, 5, data.length);
		byte[] f = frame(0, REPORT, p);
		home.port.CharsRcv(f, f.length);
	}

	static Item item(Home home, int page, int index)
	{
		return home.tabel.mPages.get(page).mItems.get(index);
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
	{
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, cond.getAsBoolean());
	}

	/** First component of the given class under c (depth first) that passes the test, or null. */
	static <T> T find(Container c, Class<T> cls, java.util.function.Predicate<T> test)
	{
		for (Component child : c.getComponents())
		{
			if (cls.isInstance(child) && test.test(cls.cast(child)))
				return cls.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, cls, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Central unit on 127.0.0.1: acknowledges every frame of the GUI and keeps it decoded. */
	static class Central
	{
		ServerSocket mServer;
		Socket mSock;
		volatile int mExor;
		LinkedBlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<byte[]>();

		Central(int port) throws Exception
		{
			mServer = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
			mServer.setSoTimeout(20000);
		}

		void accept() throws Exception
		{
			mSock = mServer.accept();
			new Thread(() -> {
				try
				{
					InputStream in = mSock.getInputStream();
					OutputStream out = mSock.getOutputStream();
					ByteArrayOutputStream buf = null;
					for (int b; (b = in.read()) != -1;)
					{
						if (buf == null)
						{
							if (b == 2)
								(buf = new ByteArrayOutputStream()).write(b);
							continue;
						}
						buf.write(buf.size() >= 2 ? b ^ mExor : b);
						byte[] f = buf.toByteArray();
						if (f.length > 2 && f.length > (f[1] & 0xFF))
						{
							out.write(0x0A);
							mFrames.add(f);
							buf = null;
						}
					}
				}
				catch (Exception ex)
				{
				}
			}).start();
		}

		void send(int exor, int cmd, int... payload) throws Exception
		{
			mSock.getOutputStream().write(frame(exor, cmd, payload));
		}

		/** The next frame of the GUI with this command (others are skipped). */
		byte[] next(int cmd) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 20000;
			for (byte[] f; (f = mFrames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
				if (f[2] == cmd)
					return f;
			throw new AssertionError("no frame " + cmd + " from the GUI");
		}
	}
}
