/*
 * Polls interfaces round-robin: each period it takes the first from mInterfaces, sends a six-byte
 * SetLedStatus frame on its bus when that bus is 1 to 4, and appends it again at the end. The
 * period is 60 s, or 10 s in debug. mNeedToStop is cleared on exit so the searcher can be started
 * again.
 */
package ZendaTor;

import Main.TDSMain;
import lorsalor.UByte;

import VelleTec.BusCommands;
import VelleTec.TDSBus;

import java.util.Vector;

public class InterfaceSearcher implements Runnable {
	public volatile boolean 	mNeedToStop	  = false;
	public Vector		mInterfaces	= null;
	private int			mSleepTime	= 60000;
	
	public void run()	{
		if (TDSMain.cu.DEBUG)
			mSleepTime = 10000; // 10 sec

		while(!mNeedToStop)	{
			if (mInterfaces != null && mInterfaces.size() > 0) {
				Interface i = (Interface)mInterfaces.remove(0);
				if (i != null && i.busadr.bus > 0 && i.busadr.bus < 5) {
					byte	sndbfr[] = new byte[6];
					byte	ledstatus = 0;
					sndbfr[0] = i.busadr.address;
					sndbfr[1] = -1;
					sndbfr[2] = BusCommands.SetLedStatus;
					short	adr = UByte.ByteToShort(i.busadr.address);
					// Only addresses below 100, read as unsigned, send the real LED status; the
					// others send 0, as does any exception from GetLedStatusByte.
					if (adr < 100)
						try {ledstatus = i.GetLedStatusByte();} catch (Exception e) {}
					sndbfr[3] = 1;
					sndbfr[4] = ledstatus;
					// The checksum covers the first five bytes of the frame.
					sndbfr[5] = TDSBus.ChSum(sndbfr,5);
					
					if (TDSMain.cu.busses[i.busadr.bus] != null)
						TDSMain.cu.busses[i.busadr.bus].SearchInterface(sndbfr);
					
				}
				mInterfaces.add(i); // Interfaces kunnen kris kras in het systeem zitten
			}
			try {Thread.sleep(mSleepTime);} catch (InterruptedException e) {}
		}
		mNeedToStop = false;
	}
}
