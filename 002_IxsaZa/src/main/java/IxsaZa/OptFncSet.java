package IxsaZa;

/**
 * A function set that also passes an option byte (e.g. a dimmer's fade time).
 */
public class OptFncSet extends TTFncSet {
	byte mOpt;

	public OptFncSet(TTDevice outp, byte act, byte lvl, byte opt) {
		super(outp, act, lvl);
		mOpt = opt;
	}

	public boolean Activate(int cmd) {
		if (mOutp == null)
			return false;
		return mOutp.Do(cmd, mAct, mLvl, mOpt);
	}
}
