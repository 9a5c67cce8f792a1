package TaltaTo;

import Main.TDSMain;

import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {

	ServerManager mParent;
	ServerSocket mServerSocket;
	public boolean mRunning = true;
	private boolean mTELETASK;

	public Server(ServerManager parent, int portnr, boolean teletask) {
		mTELETASK = teletask;
		mParent = parent;
		mServerSocket = open(portnr);
	}

	/** The server socket of the port, also for CentraleServer; null when it can't be bound. */
	static ServerSocket open(int portnr) {
		ServerSocket serverSocket = null;
		int teller = 0;
		// Binding is tried up to three times, one second apart, so a port still held briefly by an
		// earlier socket can be taken. If all three fail, null is returned and run() returns at
		// once.
		while (serverSocket == null && teller < 3) {
			try {
				teller++;
				serverSocket = new ServerSocket(portnr);
			} catch (Exception e) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (Exception ee) {
				}
			}
		}
		if (serverSocket == null)
			TDSMain.cu.log.Log(4,
					"Unable to open Serversocket on specified port, portnr: "
							+ portnr);
		return serverSocket;
	}

	public void run() {
		if (mServerSocket == null) {
			TDSMain.cu.log.Log(1, "ServerSocket = null");
			return;
		}
		mRunning = true;
		try {
			while (mRunning) {
				Socket sock = mServerSocket.accept();
				if (mRunning) {
					// During a reload or startup, new clients are closed straight away and
					// accepting pauses for two seconds.
					if (TDSMain.cu.mReloadNBT || TDSMain.cu.mServusNBT || TDSMain.cu.mStarting) {
						try {
							sock.close();
						} catch (Exception e) {
						}
						Thread.sleep(2000);
					} else {
						sock.setTcpNoDelay(true);
						GuiConnection gc = new GuiConnection(sock, mParent, mTELETASK);
						if (!mTELETASK) { // TDS GUI CONNECT...
							mParent.AddSocket(gc);
						} else { // TELETASK CONNECT...
							gc.SendRandomNumber();
							gc.start();
						}
					}
				}
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log(2,
					"An Exception occured in the run method of "
							+ getClass().getName());
			e.printStackTrace();
		};
	}

	/**
	 * Closing the socket unblocks accept(). That throws and ends run().
	 */
	public void StopServing() {
		mRunning = false;
		try {
			mServerSocket.close();
			TDSMain.cu.log.Log(4, "Server socket closed");
		} catch (Exception e) {
		}
	}
}
