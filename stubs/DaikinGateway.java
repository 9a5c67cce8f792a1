/*
 * Stand-in for the Daikin gateway on Ethernet that the central unit's DaikinInterface polls
 * (local.ini: "I;45;<name>;<cen>;5;<address>", then "o;127.0.0.1;<port>"). A device, not a
 * recording: it keeps the state of a few indoor units (zones) and answers the DaikinDriver's HTTP
 * POSTs from that state. Numbers are little-endian, temperatures 4-byte floats in degrees C.
 *   status request 70004 (zone bitmask from byte 16): reply 70005, byte 28 the number of zones,
 *     from byte 32 a record of 32 bytes per zone: zone, error (1: ok), power (0x10), mode, room
 *     temperature, target, fan speed, direction;
 *   set request 70006 (zone count at byte 8, records of 24 bytes from byte 32): the zones take power,
 *     mode, target, fan speed and direction; reply 70007 with a bitmask of the zones it doesn't
 *     have (byte 21 on).
 * Run: java stubs/DaikinGateway.java [port] [zone=temperature ...]
 * (defaults 8080 and 1=21.5 2=19.0 3=23.0; port 0 takes a free one). It prints each set; typing
 * "<zone> <temperature>" changes a zone's room temperature.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

public class DaikinGateway {

	static class Zone {
		float mTemp, mTarget = 22.0f;
		byte mPower = 1, mMode = 2, mSpeed, mDir;
	}

	static final Map<Integer, Zone> mZones = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String[] zones = args.length > 1 ? args : new String[] { "", "1=21.5", "2=19.0", "3=23.0" };
		for (int i = 1; i < zones.length; i++) {
			Zone z = new Zone();
			z.mTemp = Float.parseFloat(zones[i].split("=")[1]);
			mZones.put(Integer.parseInt(zones[i].split("=")[0]), z);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			byte[] reply = Answer(ByteBuffer.wrap(ex.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("Daikin gateway stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", zones " + mZones.keySet());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			synchronized (mZones) {
				if (f.length == 2 && mZones.containsKey(Integer.parseInt(f[0])))
					mZones.get(Integer.parseInt(f[0])).mTemp = Float.parseFloat(f[1]);
			}
		}
	}

	static byte[] Answer(ByteBuffer req) {
		synchronized (mZones) {
			if (req.getInt(4) == 70006) {
				ByteBuffer rep = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putInt(48).putInt(70007);
				for (int i = 0, at = 32; i < req.get(8) && at + 24 <= req.limit(); i++, at += 24) {
					int nr = req.get(at) & 0xFF;
					Zone z = mZones.get(nr);
					if (z == null) {
						rep.put(21 + nr / 8, (byte) (rep.get(21 + nr / 8) | 1 << nr % 8));
						continue;
					}
					z.mPower = req.get(at + 8);
					z.mMode = req.get(at + 10);
					z.mTarget = req.getFloat(at + 16);
					z.mSpeed = req.get(at + 20);
					z.mDir = req.get(at + 21);
					System.out.println("zone " + nr + ": power " + z.mPower + " mode " + z.mMode + " target " + z.mTarget + " speed " + z.mSpeed + " direction " + z.mDir);
				}
				return rep.array();
			}
			int n = 0;
			for (int nr : mZones.keySet())
				if (nr < 128 && (req.get(16 + nr / 8) & 1 << nr % 8) != 0)
					n++;
			ByteBuffer rep = ByteBuffer.allocate(32 + 32 * n).order(ByteOrder.LITTLE_ENDIAN).putInt(32 + 32 * n).putInt(70005);
			rep.put(28, (byte) n);
			int at = 32;
			for (Map.Entry<Integer, Zone> e : mZones.entrySet()) {
				int nr = e.getKey();
				if (nr >= 128 || (req.get(16 + nr / 8) & 1 << nr % 8) == 0)
					continue;
				Zone z = e.getValue();
				rep.put(at, (byte) nr).put(at + 4, (byte) 1).put(at + 8, (byte) (z.mPower != 0 ? 0x10 : 0)).put(at + 10, z.mMode);
				rep.putFloat(at + 20, z.mTemp).putFloat(at + 24, z.mTarget).put(at + 28, z.mSpeed).put(at + 29, z.mDir);
				at += 32;
			}
			return rep.array();
		}
	}
}
