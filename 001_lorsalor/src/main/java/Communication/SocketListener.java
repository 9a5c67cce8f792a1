/*
 * Background reader that pumps socket bytes into a Tds_Port's byte-by-byte frame parser, and
 * closes the port when the stream ends or a read fails.
 */
package Communication;

import lorsalor.Home;

public class SocketListener extends Thread {
	Tds_Port mPort;

	public SocketListener(Tds_Port mP) {
		mPort = mP;
	}

	public void run() {
		try {
			while (true) {
				byte[] b = new byte[11000];
				int answer = mPort.inp.read(b, 0, b.length - 1);
				if (answer == -1 || b[answer] == -1) {
					break;
				}

				// Hands only the bytes actually read to the parser.
				mPort.CharsRcv(b, answer);
			}
			Home.Log("Closing socket; end of stream");
			mPort.Close();
			return;
		}
		catch (Exception E) {
			Home.Log("Closing socket; stop receiving: " + E.getMessage() + " - " + E.getLocalizedMessage());
			mPort.Close();
			return;
		}
	}
}
