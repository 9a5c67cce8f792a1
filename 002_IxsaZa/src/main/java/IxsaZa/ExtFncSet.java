package IxsaZa;

/**
 * A function set that also passes data (the R, G, B levels of an RGB function).
 */
public class ExtFncSet extends OptFncSet {
	public byte[] mData;

	public ExtFncSet(TTDevice outp, byte act, byte lvl, byte opt, byte[] data) {
		super(outp, act, lvl, opt);
		mData = data;
	}

	public boolean Activate(int cmd) {
		if (mOutp == null)
			return false;
		return mOutp.Do(cmd, mAct, mLvl, mOpt, mData);
	}
}
