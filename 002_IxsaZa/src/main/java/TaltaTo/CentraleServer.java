/*
 * Listens on portnr and passes each socket accepted from another central unit to the manager's
 * AddConnection, one at a time on the thread that runs run.
 */
package TaltaTo;

import Main.TDSMain;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the connections of other central units and hands them to the manager.
 */
public class CentraleServer implements Runnable {

	CentraleManager mParent;
	ServerSocket mServerSocket;

	public CentraleServer(CentraleManager parent, int portnr) {
		mParent = parent;
		mServerSocket = Server.open(portnr);
	}

	public void run() {
		if (mServerSocket == null) {
			TDSMain.cu.log.Log(1, "ServerSocket = null");
			return;
		}
		// Any exception from accept or AddConnection ends the loop, so no further connections are
		// accepted.
		try {
			while (true) {
				Socket sock = mServerSocket.accept();
				mParent.AddConnection(sock);
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName());
			e.printStackTrace();
		}
	}
}
