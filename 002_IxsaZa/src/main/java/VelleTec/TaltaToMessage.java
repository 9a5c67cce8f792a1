package VelleTec;

import IxsaZa.TTAddress;

/**
 * A command for a device of another central unit, sent in an IPSET packet.
 */
public class TaltaToMessage {

	private TTAddress mAdres;
	private int mCmd;
	private byte mAct;
	private byte mLvl;
	private byte mOpt;

	public TaltaToMessage(TTAddress adr, int cmd, byte act, byte lvl, byte opt) {
		mAdres = adr;
		mCmd = cmd;
		mAct = act;
		mLvl = lvl;
		mOpt = opt;
	}

	/**
	 * @return the 7-byte IPSET block: fnc, nr high, nr low, cmd, act, lvl, opt
	 */
	public byte[] GetMessageData() {
		byte[] mess = new byte[7];
		mess[0] = mAdres.fnc;
		mess[1] = (byte)((mAdres.number & 0xFF00) >> 8);
		mess[2] = (byte)(mAdres.number & 0xFF);
		mess[3] = (byte)mCmd;
		mess[4] = mAct;
		mess[5] = mLvl;
		mess[6] = mOpt;
		return mess;
	}
}
