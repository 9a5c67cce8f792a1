/*
 * Runs one of two function sets depending on whether a condition output is on. AddFncSet fills the
 * condition, then and else slots. On and Off both run the chosen branch with the incoming command.
 * The device's own state copies that branch's output, which UpdateState sets and ChildChanged
 * refreshes.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

public class IfElseFnc extends TTDevice {

	TTFncSet mCon;
	TTFncSet mThen;
	TTFncSet mElse;

	public IfElseFnc(String dname, short dnumber) {
		name = dname;
		adr = new TTAddress((byte) 0, TTDevs.IFELSE, dnumber);
	}

	/**
	 * 'i' sets the condition and 't' sets the then branch. Any other character replaces the else
	 * branch.
	 */
	public boolean AddFncSet(TTFncSet fs, char type) {
		if (type == 'i') {
			mCon = fs;
		} else if (type == 't') {
			mThen = fs;
		} else {
			mElse = fs;
		}
		return true;
	}

	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if (mCon == null) {
				TDSMain.cu.log.Log(1, "IfElsefnc '" + name
				        + "' has no condition!");
				return false;
			}
			TTFncSet fs = mElse; // 0 = false = else
			// A non-zero condition state chooses then, and zero chooses else. A missing branch is
			// simply not run.
			if (mCon.mOutp.toestand != 0) {// anders then
				fs = mThen;
			}
			if (fs != null) {
				fs.Activate(cmd);
			}
			// (byte) -1 equals 255, so On reports success when the branch output ends up on.
			return UpdateState((byte) -1);
		}
	}

	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if (mCon == null) {
				TDSMain.cu.log.Log(1, "IfElsefnc '" + name
				        + "' has no condition!");
				return false;
			}
			TTFncSet fs = mElse; // 0 = false = else
			if (mCon.mOutp.toestand != 0) { // anders then
				fs = mThen;
			}
			if (fs != null) {
				fs.Activate(cmd);
			}
			return UpdateState((byte) 0);
		}
	}

	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
		boolean tempstate = false;
		synchronized (this) {
			// With no explicit on or off action, the device toggles: 0 goes on and any other state
			// goes off. Actions ON and OFF override this.
			if (toestand == 0) {
				tempstate = true;
			}
			if (act == Actions.ON) {
				tempstate = true;
			}
			if (act == Actions.OFF) {
				tempstate = false;
			}
		}
		if (tempstate) {
			return On(0xFF, act, lvl, opt, data);
		}
		return Off(0, act, lvl, opt, data);
	}

	/**
	 * Uses the branch the condition chooses, or the other branch if that one is empty. Copies its
	 * output as 0 or 255 into toestand, and returns true when that equals state. With both
	 * branches empty it returns false and leaves toestand as it is.
	 */
	private boolean UpdateState(byte state) {
		TTFncSet fs = null;

		if (mCon.mOutp.toestand != 0) { // anders then
			fs = mThen;
			if (fs == null) {
				fs = mElse;
			}
		} else {
			fs = mElse;
			if (fs == null) {
				fs = mThen;
			}
		}

		if (fs == null) {
			return false;
		}

		byte tempstate = 0;
		if (fs.mOutp.toestand != 0) {
			tempstate = (byte) 255;
		}

		if (tempstate != toestand) {
			toestand = tempstate;
		}

		if (toestand == state) {
			return true;
		}
		return false;
	}

	public void ChildChanged()
	{
		synchronized (this) {
			// Without a condition there is no branch whose change could count.
			if (mCon == null) {
				return;
			}
			byte tempstate = toestand;
			UpdateState((byte) 0);
			if (toestand != tempstate) {
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);
			}
		}
	}
}
