package Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a central unit in the test's JVM as TDSMain does, on .ini files that the test writes in the
 * working directory, with the test bus input.txt as bus 1.
 */
public class CentralRun {

	/** local.ini lines: interface 3 on bus 1 with key 1, which toggles relay 1 (channel 1). */
	public static final String[] KEY_RELAY = { "G;1;1;4;4;0;5;5;0;4;0;0;1;1;1;1;1;0;0;true", "",
			"I;2;Test interface;1;1;3", "+;0;52;1;Button1;true;true;false;false;0;0;false",
			"-;k;1;1;1;2;255;0;0", "+;1;1;1;Relay1" };

	/** Writes a file of the working directory, one line each. */
	public static void write(String name, String... lines) throws Exception {
		Files.write(new File(name).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** config.ini with this unit's number, the test bus and any further lines (M lines). */
	public static void config(int cpu, String... more) throws Exception {
		String[] lines = new String[3 + more.length];
		lines[0] = "TTCIF";
		lines[1] = "C " + cpu + " 0 0";
		lines[2] = "+ 1 TEST input.txt";
		System.arraycopy(more, 0, lines, 3, more.length);
		write("config.ini", lines);
	}

	/** local.ini: the header, then the given lines, then the closing TTHIF. */
	public static void local(String... lines) throws Exception {
		String[] all = new String[lines.length + 7];
		String[] head = { "TTHIF", "Test", "3.00", "1", "1", "0" };
		System.arraycopy(head, 0, all, 0, 6);
		System.arraycopy(lines, 0, all, 6, lines.length);
		all[all.length - 1] = "TTHIF";
		write("local.ini", all);
	}

	/**
	 * Writes the empty files that config() and local() leave out, clears the bus files and the
	 * backup RAM (unless keepBackup), then starts the unit: StartUp and Initialize here, Run in
	 * a thread that initializes again after a reload, as TDSMain.main does.
	 */
	public static TDSCentrale start(boolean keepBackup) throws Exception {
		for (String f : new String[] { "clocks.ini", "sensors.ini", "cards.ini" })
			if (!new File(f).exists())
				write(f, "TTHIF", "1", "TTHIF");
		write("input.txt");
		new File("output.txt").delete();
		if (!keepBackup) {
			RandomAccessFile ram = new RandomAccessFile("/dev/backupram", "rw");
			ram.write(new byte[(int) ram.length()]);
			ram.close();
		}
		TDSMain.cu = new TDSCentrale();
		TDSMain.cu.DEBUG = true;
		TDSMain.cu.StartUp();
		TDSMain.cu.Initialize();
		Thread t = new Thread(() -> {
			while (true) {
				TDSMain.cu.Run();
				TDSMain.cu.Initialize();
			}
		}, "test central");
		t.setDaemon(true);
		t.start();
		stopProbes();
		return TDSMain.cu;
	}

	/**
	 * The interfaces are probed at each start and reload, and nothing is logged while a probe runs
	 * (about 1 s): after the first probe the searcher stops, so that no log line of a test is lost.
	 */
	public static void stopProbes() throws Exception {
		Thread.sleep(1500);
		java.lang.reflect.Field searcher = TDSCentrale.class.getDeclaredField("mInterfSearcher");
		searcher.setAccessible(true);
		((ZendaTor.InterfaceSearcher) searcher.get(TDSMain.cu)).mNeedToStop = true;
	}

	/** Appends a telegram line to the test bus, e.g. "255,3,1,1,1" (key 1 of interface 3). */
	public static void press(String line) throws Exception {
		FileOutputStream out = new FileOutputStream("input.txt", true);
		out.write((line + "\n").getBytes());
		out.close();
	}

	/** What the unit has sent on the test bus so far, as hex bytes "03 ff ...". */
	public static String output() throws Exception {
		File f = new File("output.txt");
		if (!f.exists())
			return "";
		return hex(Files.readAllBytes(f.toPath()));
	}

	/** Bytes as hex, each followed by a space: "03 ff ...". */
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x ", b));
		return sb.toString();
	}

	/** The log records in the backup RAM, as text. */
	public static String log() throws Exception {
		return new String(Files.readAllBytes(new File("/dev/backupram").toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Waits up to 15 s until the pattern is found in what source gives (output() or log()). */
	public static boolean waitFor(Source source, String regex) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.DOTALL).matcher(source.get()).find())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	public interface Source {
		String get() throws Exception;
	}
}
