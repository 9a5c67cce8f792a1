/*
 * Global variant of the group device. Local relay and dimmer sets are moved to the companion
 * device numbered 1000 higher. Commands always run on this unit, and central units are never sent
 * reports.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

public class GlobalMood extends GMD {

	public GlobalMood(String dname, short dnbr, byte cen) {
		super(dname, dnbr, cen);
	}

	public boolean AddFncSet(TTFncSet fs) {
		// Relay and dimmer sets on another unit are rejected. Local ones go to the companion
		// device, e.g. number 5 sends them to 1005, and false means they were not kept here.
		if (fs.mOutp.adr.fnc == TTDevs.REL || fs.mOutp.adr.fnc == TTDevs.DIM) {
			if (fs.mOutp.adr.centrale != TDSMain.cu.cpu) {
				return false;
			}
			// add to the matching global general mood (number + 1000)
			try {
				GMD gm = (GMD) TDSMain.cu.devices.get(new TTAddress(
				        TDSMain.cu.cpu, adr.fnc, (short) (adr.number + 1000)));
				gm.AddFncSet(fs);
				fs.mOutp.AddParent(gm);
				return false;
			} catch (Exception e) {
				TDSMain.cu.log
				        .Log(5,
				                "Could not add fncset to global General mood, name = "
				                        + name);
			}
		}
		mActions.add(fs);
		return true;
	}

	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		// The state is saved before the command so that parents are updated only when the command
		// really changed it.
		byte tempstate = toestand;
		boolean result = false;

		switch (cmd) {
		case 0:
		case 6: // Off
			result = Off(cmd, act, lvl, opt, data);
			break;

		case 5:
		case 7:
		case 255: // On, or Off when level is 0
			if (lvl == 0) {
				result = Off(0, act, lvl, opt, data);
			} else {
				result = On(cmd, act, lvl, opt, data);
			}
			break;

		case 1: // Toggle
		case 2:
			result = Toggle(act, lvl, opt, data);
			break;

		case 3:
		case 9:
			return false;
		default:
			TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
			return false;
		}

		// parents informeren
		if (tempstate != toestand) {
			UpdateParents(GenCons.UPDATE_STATE);
		}
		return result;
	}

	protected void UpdateCentralUnits() {
	}

}
