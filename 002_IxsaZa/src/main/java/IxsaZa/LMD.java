/*
 * Groups function sets (TTFncSet) that are activated together, keeping toestand at -1 when every
 * output reports its set state and at 0 otherwise. Do registers the device with the shared motor
 * controller, dispatches the command to On, Off or Toggle, queues a parent update and unregisters
 * the device again. When mToggle is false the device only switches on: Off does nothing and Toggle
 * always calls On. ChildChanged recomputes the state whenever outputs change.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import java.util.Vector;

public class LMD extends TTDevice {

	/**
	 * Function sets in insertion order; AddFncSet accepts duplicates and always reports success.
	 */
	Vector mActions = new Vector(1);
	boolean mToggle;

	public LMD(String dname, short dnbr, boolean toggle) {
		name = dname;
		adr = new TTAddress((byte) 0, TTDevs.LMD, dnbr);
		mToggle = toggle;
	}

	public boolean AddFncSet(TTFncSet fs) {
		mActions.add(fs);
		return true;
	}

	/**
	 * Commands 0 and 6 switch off, and 1 and 2 toggle. Commands 5, 7 and 255 switch on unless lvl
	 * is 0, which switches off with command 0. Commands 3 and 9 only unregister. Parents are
	 * updated when the state changed, and after every handled command when mToggle is false.
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		// add itself to controller
		TDSMain.cu.mMotorController.SetActiveLMD(adr);
		TDSMain.cu.log.Log(5, " Activate (cmd=" + cmd + ") "
				+ this.getClass().getSimpleName() + " " + adr.number + " (" + name
				+ ") to " + lvl + " (act=" + act + ")");
		byte tempstate = toestand;
		boolean result = false;
		switch (cmd) {
		case 0:
		case 6:
			result = Off(cmd, act, lvl, opt, data);
			break;
		case 1:
		case 2:
			result = Toggle(act, lvl, opt, data);
			break;
		case 5:
		case 7:
		case 255:
			if (lvl != 0)
				result = On(cmd, act, lvl, opt, data);
			else
				result = Off(0, act, lvl, opt, data);
			break;
		case 3:
		case 9:
			// remove itself from controller
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return false;
		default:
			TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return false;
		}
		if ((tempstate != toestand) || (!mToggle))
			UpdateParents(GenCons.UPDATE_STATE);
		// remove itself from controller
		TDSMain.cu.mMotorController.ClearActiveLMD(adr);

		return result;
	}

	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if (fs != null)
					fs.Activate(cmd);
			}

			// On only when every output is in its set state
			byte tempst = -1;
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet temp = (TTFncSet) mActions.get(i);
				if (!temp.mOutp.IsState(temp, false)) {
					tempst = 0;
					break;
				}

			}
			if (tempst == 0) {
				toestand = 0;
				return false;
			}
			toestand = -1;
			return true;
		}
	}

	/**
	 * Returns true when, after activation, some output is out of its set state, so the device now
	 * counts as off.
	 */
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if (!mToggle)
				return false;

			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if (fs != null)
					fs.Activate(cmd);
			}

			// On only when every output is in its set state
			byte tempst = -1;
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet temp = (TTFncSet) mActions.get(i);
				if (!temp.mOutp.IsState(temp, false)) {
					tempst = 0;
					break;
				}
			}
			if (tempst == 0) {
				toestand = 0;
				return true;
			}
			toestand = -1;
			return false;
		}
	}

	/**
	 * The direction comes from the stored toestand: 0 switches on with command 255, and anything
	 * else switches off with command 0.
	 */
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if ((toestand == 0) || (!mToggle))
				return On(255, act, lvl, opt, data);
			return Off(0, act, lvl, opt, data);
		}
	}

	public void ChildChanged() {
		synchronized (this) {
			byte tempst = -1;
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet temp = (TTFncSet) mActions.get(i);
				if (!temp.mOutp.IsState(temp, false)) {
					tempst = 0;
					break;
				}
			}
			// Parents hear of a change, as UPDATE_CHILDCHANGED, only when the recomputed state
			// differs.
			if (tempst != toestand) {
				toestand = tempst;
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);
			}
		}
	}
}
