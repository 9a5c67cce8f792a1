package TaltaTo;

import Main.TDSMain;

import IxsaZa.TTDevice;

import ZendaTor.Centrale;

import java.util.Enumeration;

/**
 * Queues the state of every device that this central unit owns for another central unit, as a
 * full update (IPUPDATE). Both callers pass rep false.
 */
public class CentraleUpdater implements Runnable {

	Centrale mCentrale;

	public CentraleUpdater(Centrale c, boolean rep) {
		mCentrale = c;
	}

	public void run() {
		// A device is owned when it has this unit's number, or this unit holds its lock.
		Enumeration e = TDSMain.cu.devices.elements();
		while (e.hasMoreElements()) {
			TTDevice dev = (TTDevice)e.nextElement();
			if (dev.GetAddress().centrale == TDSMain.cu.cpu || dev.mLock == TDSMain.cu.cpu)
				mCentrale.Update(dev.GetAddress());
		}
		// One push, so that the update goes in as few packets as fit
		TDSMain.cu.mCentraleMan.pushUpdate(mCentrale.mNr);
	}
}
