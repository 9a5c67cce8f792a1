package IxsaZa;

/**
 * A function set: the action and level that an input, clock or function sends to its output
 * device.
 */
public class TTFncSet {
	public TTDevice mOutp;
	public byte mAct;
	public byte mLvl;

	public TTFncSet(TTDevice outp, byte act, byte lvl) {
		mOutp = outp;
		mAct = act;
		mLvl = lvl;
	}

	/**
	 * Runs the set on its output with command cmd; false when there is no output.
	 */
	public boolean Activate(int cmd) {
		if (mOutp == null)
			return false;
		return mOutp.Do(cmd, mAct, mLvl);
	}
}
