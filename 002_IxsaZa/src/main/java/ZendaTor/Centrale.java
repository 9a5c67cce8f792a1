package ZendaTor;

import Main.TDSMain;

import IxsaZa.Message;
import IxsaZa.ProcesFnc;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import VelleTec.TaltaToMessage;
import VelleTec.TDSLockMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Another central unit (config.ini 'M' line). Holds what is to be sent to it; the
 * CentraleManager sends it.
 */
public class Centrale {

	public int mNr;
	public String mIpAdres;
	/**
	 * Set by every packet received from this central unit, cleared by an alive request
	 */
	public boolean mAlive = false;
	/**
	 * Locks (TDSLockMessage) to send, IPLOCK
	 */
	public ArrayList mLocks = new ArrayList();
	/**
	 * Motor controls (TDSLockMessage) to send, IPCONTROL
	 */
	public ArrayList mControls = new ArrayList();
	/**
	 * Commands (TaltaToMessage) to send, IPSET
	 */
	public ArrayList mDos = new ArrayList();
	/**
	 * Addresses of the devices whose state is to be reported, IPREP
	 */
	private ArrayList mReports = new ArrayList();
	/**
	 * Addresses of the devices whose state is to be sent in the full update, IPUPDATE
	 */
	private ArrayList mUpdates = new ArrayList();

	/**
	 * mac, sn and port are not used: the link always runs on port 55958
	 */
	public Centrale(int nr, String mac, String sn, String ip, int port) {
		mNr = nr;
		mIpAdres = ip;
	}

	/**
	 * Sends a command for a device to this central unit
	 */
	public void Do(TTAddress adr, int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (mDos) {
			mDos.add(new TaltaToMessage(adr, cmd, act, lvl, opt));
		}
		TDSMain.cu.mCentraleMan.pushDo(mNr);
	}

	/**
	 * Reports the state of a device to this central unit
	 */
	public void Report(TTAddress adr) {
		Remember(mReports, adr);
		TDSMain.cu.mCentraleMan.pushReport(mNr);
	}

	/**
	 * Adds the state of a device to the full update for this central unit; CentraleUpdater
	 * pushes the update once all are added
	 */
	public void Update(TTAddress adr) {
		Remember(mUpdates, adr);
	}

	private void Remember(ArrayList list, TTAddress adr) {
		synchronized (list) {
			if (!list.contains(adr))
				list.add(adr);
		}
	}

	public void Lock(TTAddress adr, byte lock) {
		synchronized (mLocks) {
			mLocks.add(new TDSLockMessage(adr, lock));
		}
		TDSMain.cu.mCentraleMan.pushLock(mNr);
	}

	public void MotorControl(TTAddress adr, byte opt) {
		synchronized (mControls) {
			mControls.add(new TDSLockMessage(adr, opt));
		}
		TDSMain.cu.mCentraleMan.pushControl(mNr);
	}

	/**
	 * @param request <B>true</B> asks this central unit for an answer, <B>false</B> answers it
	 */
	public void SendAlive(boolean request) {
		if (request) {
			mAlive = false;
			TDSMain.cu.mCentraleMan.pushAlive(mNr);
		} else
			TDSMain.cu.mCentraleMan.pushAlive(-mNr);
	}

	/**
	 * Writes the states of the reported devices (rep) or of the full update (!rep) from index 6:
	 * per function code: fnc, then runs of count, nr high, nr low and the report bytes of count
	 * devices with consecutive numbers, the runs closed by a 0. What does not fit stays queued
	 * for the next packet.
	 * @return the index past the data
	 */
	public int getReportData(byte[] buff, boolean rep) {
		ArrayList list = rep ? mReports : mUpdates;
		// The manager's Send writes the length plus a 0 after the last sent byte.
		int max = buff.length - 2;
		int teller = 6;
		synchronized (list) {
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					TTAddress a1 = (TTAddress)o1;
					TTAddress a2 = (TTAddress)o2;
					if (a1.fnc != a2.fnc)
						return (a1.fnc & 0xFF) - (a2.fnc & 0xFF);
					return (a1.number & 0xFFFF) - (a2.number & 0xFFFF);
				}
			});
			boolean full = false;
			while (list.size() > 0 && !full) {
				byte fnc = ((TTAddress)list.get(0)).fnc;
				int fncstart = teller;
				buff[teller++] = fnc;
				int run = -1;
				short prev = 0;
				while (list.size() > 0 && ((TTAddress)list.get(0)).fnc == fnc) {
					TTAddress adr = (TTAddress)list.get(0);
					TTDevice dev = (TTDevice)TDSMain.cu.devices.get(adr);
					if (dev == null) {
						list.remove(0);
						continue;
					}
					byte[] data;
					// These two read back only the state byte
					if (dev instanceof ProcesFnc || dev instanceof Message)
						data = new byte[] {dev.toestand};
					else
						data = dev.GetEthernetReport();
					boolean newrun = (run < 0) || (adr.number != (short)(prev + 1)) || (buff[run] == (byte)255);
					// room for the data, a new run's head and the 0 that closes the runs
					if (teller + data.length + (newrun ? 3 : 0) + 1 > max) {
						full = true;
						break;
					}
					if (newrun) {
						run = teller;
						buff[teller] = 0;
						buff[teller + 1] = (byte)((adr.number & 0xFF00) >> 8);
						buff[teller + 2] = (byte)(adr.number & 0xFF);
						teller += 3;
					}
					System.arraycopy(data, 0, buff, teller, data.length);
					teller += data.length;
					buff[run]++;
					prev = adr.number;
					list.remove(0);
				}
				if (run < 0) {
					teller = fncstart;
					buff[teller] = 0;
				} else
					buff[teller++] = 0;
			}
			if (list.size() > 0) {
				if (rep)
					TDSMain.cu.mCentraleMan.pushReport(mNr);
				else
					TDSMain.cu.mCentraleMan.pushUpdate(mNr);
			}
		}
		return teller;
	}
}
