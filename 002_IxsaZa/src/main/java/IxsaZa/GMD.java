/*
 * Groups function sets into one device that counts as on only if every set succeeds, and sends
 * commands for devices owned by another central unit to that unit. Do picks On, Off or Toggle and
 * then updates parents. ChildChanged works out the state again when an output changes. On and
 * ChildChanged synchronize on the device while they use mActions and toestand.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;
import java.util.Vector;

public class GMD extends TTDevice {
	public Vector mActions = new Vector();

	public GMD(String dname, short dnbr, byte cen) {
		name = dname;
		adr = new TTAddress(cen, TTDevs.GMD, dnbr);
	}

	/**
	 * Relay and dimmer outputs are kept only when they belong to this central unit. All other
	 * outputs are always appended.
	 */
	public boolean AddFncSet(TTFncSet fs) {
		if ((fs.mOutp.adr.fnc == TTDevs.REL || fs.mOutp.adr.fnc == TTDevs.DIM)
				&& fs.mOutp.adr.centrale != TDSMain.cu.cpu) {
			return false;
		}
		mActions.add(fs);
		return true;
	}

	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		// A device on another unit is run there. The return value only shows the state stored
		// here: true when toestand is -1, which is the same byte as 255.
		if (this.adr.centrale != TDSMain.cu.cpu) {
			TDSMain.cu.log.Log(5, " Activate device " + adr.fnc + ":"
			        + adr.number + "  on central unit " + adr.centrale);
			((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale)))
			        .Do(adr, cmd, act, lvl, opt, data);
			if (toestand == -1) {
				return true;
			}
			return false;
		}

		boolean result = false;

		switch (cmd) {

		case 3:
			return false;

		case 0:
		case 6: // Off
			result = Off(cmd, act, lvl, opt, data);
			break;

		case 5:
		case 7:
		case 255: // On, or Off when level is 0
			// A level of 0 turns an on command into Off with command 0.
			if (lvl == 0) {
				result = Off(0, act, lvl, opt, data);
			} else {
				result = On(cmd, act, lvl, opt, data);
			}
			break;

		case 9:
			return false;

		case 1: // Toggle
		case 2:
			result = Toggle(act, lvl, opt, data);
			break;
		default:
			TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
			return false;
		}

		// parents informeren
		UpdateParents(GenCons.UPDATE_STATE);
		return result;
	}

	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			boolean on = true;
			// die acties uitvoeren
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);

				// The loop never stops early, so every set is activated. One failure is enough to
				// make the whole device off (0) and return false.
				if (fs != null) {
					if (!fs.Activate(0xFF)) {
						on = false;
					}
				}
			}
			if (on) {
				toestand = (byte) 255;
				return true;
			} else {
				toestand = 0;
				return false;
			}
		}
	}

	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
		return On(0xFF, act, lvl, opt, data);
	}

	public void ChildChanged()
	{
		synchronized (this) {
			// Starts at -1 and drops to 0 at the first output that is not in the state its set
			// expects. Parents are told only when the result differs from toestand.
			byte tempst = -1;
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet temp = ((TTFncSet) mActions.get(i));
				if (!temp.mOutp.IsState(temp, false)) {
					tempst = 0;
					break;
				}
			}

			if (tempst != toestand) {
				toestand = tempst;
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);
			}
		}
	}

	protected void UpdateCentralUnits() {
		// Only the owning unit reports this address to each known Centrale.
		if (adr.centrale != TDSMain.cu.cpu) {
			return;
		}
		java.util.Enumeration e = TDSMain.cu.centrales.elements();
		while (e.hasMoreElements()) {
			Centrale c = (Centrale) e.nextElement();
			c.Report(adr);
		}
	}

}
