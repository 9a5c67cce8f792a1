package VelleTec;

import IxsaZa.TTAddress;

/**
 * A lock (IPLOCK) or a motor control (IPCONTROL) for a device, sent to another central unit.
 */
public class TDSLockMessage {

	public TTAddress mAdres;
	public byte mLockTarget;

	public TDSLockMessage(TTAddress adr, byte target) {
		mAdres = adr;
		mLockTarget = target;
	}
}
