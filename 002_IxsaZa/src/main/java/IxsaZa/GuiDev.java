/*
 * Turns GUI request frames into device actions and status replies. Byte 0 holds a length, byte 1
 * the command code and byte 2 the central unit. Frames shorter than 4 bytes are ignored. The
 * log-enable and interface-status commands go to ProcessOldInput, and keep-alives are dropped. For
 * the other commands, ProcessInput reads the function code and device number, then writes display
 * text, sends status replies through mServerMan or builds and activates a function set.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.InterfInfo;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.BusErrors;
import VelleTec.TDSBus;
import VelleTec.TDSOutputMessage;

import java.util.ArrayList;

public class GuiDev extends TTDevice {
	/**
	 * Sender ids, boxed as Byte, for which logging is on. ProcessOldInput adds or removes them,
	 * and no id appears twice.
	 */
	public ArrayList mLogs = new ArrayList();
	
	public GuiDev(String dname, short dnbr) {
		name = dname;
		adr = new TTAddress((byte) 0, TTDevs.GUI, dnbr);
	}
	public void ProcessInput(byte[] data) {

		if (data == null || data.length < 4) {
			return;
		}

		switch (data[1]) {
		
		case GuiConnection.CCTLFN: // enable log met senderid
		case GuiConnection.CCTAIT: // GetLocalDeviceStatus
			ProcessOldInput(data);
			return;
		
		case GuiConnection.CCTKAL:
			return;

		default:
			break;
		}

		byte fnc, cctcmd;
		short ld = 0;
		byte cen;

		cctcmd = data[1];
		fnc = data[3];
		// The motor code from the GUI is mapped to the bus-motor function. Later lookups try the
		// motor code again if nothing is found under the bus-motor code.
		if (fnc == TTDevs.MTRFNC) {
			fnc = TTDevs.BUSMOTOR;
		}

		// device number from bytes 4 and 5
		if (cctcmd == GuiConnection.CCTGEL || cctcmd == GuiConnection.CCTSEL) {
			if (data.length < 6) {
				return;
			}
			int ldh = UByte.ByteToShort(data[4]);
			int ldl = UByte.ByteToShort(data[5]);
			ld = (short) ((ldh << 8) | ldl);
		}

		switch (cctcmd) {
		//============================================================
		//Write Display Message
		//============================================================
		case GuiConnection.CCTWRF:
			cen = data[2];

			// Layout: n bus numbers from byte 3, then n addresses, then the message flag, the
			// encoding flag, two 16-byte lines and the beep count. This makes the length 38 + 2n.
			int lengte = data[0];
			int n = (lengte - 38) / 2; // aantal LCD's
			if (lengte < 38 || data.length < 2 * n + 38) {
				TDSMain.cu.log.Log(2, "Error in Write Display Message, wrong length");
				return;
			}
			byte[] Busnrs = new byte[n];
			byte[] Adrs = new byte[n];
			for (int i = 0; i < n; i++) {
				Busnrs[i] = data[3 + i];
				Adrs[i] = data[3 + n + i];
			}

			byte mess = data[3 + 2 * n];
			byte ascii = data[3 + 2 * n + 1]; //0x00=UTF-16, >0=ASCII

			byte[] lijn1 = new byte[16];
			byte[] lijn2 = new byte[16];

			int start1 = 3 + 2 * n + 2;
			int start2 = 3 + 2 * n + 2 + 16;
			for (int i = 0; i < 16; i++) {
				lijn1[i] = data[start1 + i];
				lijn2[i] = data[start2 + i];
			}

			String line1;
			String line2;
			try {
				if (ascii > 0) { //ascii
					line1 = "";
					line2 = "";
					// In ASCII mode each byte becomes one character as it is.
					for (int i = 0; i < 16; i++) {
						line1 += (char) lijn1[i];
						line2 += (char) lijn2[i];
					}
				} else { //UTF-16
					line1 = new String(lijn1, "UTF-16");
					line2 = new String(lijn2, "UTF-16");
				}
			} catch (Exception e) {
				TDSMain.cu.log.Log(2, "Error in Write Display Message, wrong encoding");
				// If decoding fails, both lines become 16 spaces so the display message still goes
				// out.
				line1 = "                ";
				line2 = "                ";
			}

			// The beep count is the byte after the second line: 2n + 37 = start2 + 16.
			byte beeps = data[2 * n + 37];
			
			boolean isMessage = false;
			if (mess > 0) {
				isMessage = true;
			}
			Message tempMess = new Message("WriteDisplayMessage",
			        TDSMain.cu.cpu, (short) 0, isMessage);
			tempMess.mBeeps = beeps;
			tempMess.mText1 = line1;
			tempMess.mText2 = line2;
			
			// Each target address is bus number in the high byte and unsigned address in the low
			// byte. It is looked up first as an LCD and then as a screen. Targets that are missing
			// or fail the lookup are skipped without a message.
			for (int i = 0; i < Busnrs.length; i++) {
				try {
					if (TDSMain.cu.devices.containsKey(new TTAddress(cen,
					        TTDevs.LCD, (short) ((Busnrs[i] << 8) | UByte.ByteToShort(Adrs[i]))))) {
						tempMess.mLcds.add(TDSMain.cu.devices
						        .get(new TTAddress(cen, TTDevs.LCD,
						                (short) ((Busnrs[i] << 8) | UByte.ByteToShort(Adrs[i])))));
					} else if (TDSMain.cu.devices.containsKey(new TTAddress(cen,
					        TTDevs.Screen, (short) ((Busnrs[i] << 8) | UByte.ByteToShort(Adrs[i]))))) {
						tempMess.mLcds.add(TDSMain.cu.devices
						        .get(new TTAddress(cen, TTDevs.Screen,
						                (short) ((Busnrs[i] << 8) | UByte.ByteToShort(Adrs[i])))));
					}
				} catch (Exception e) {                	
				}
			}

			tempMess.Do(0xFF, (byte) 0, GenCons.LVLON);

			break;
			
		//============================================================
		//Get Attributes
		//============================================================
		case GuiConnection.CCTGEL:
			cen = data[2];

			// A get request must have length byte 7.
			if (data[0] != 0x07) {
				return;
			}
			TTDevice actDev1 = (TTDevice) TDSMain.cu.devices
			        .get(new TTAddress(cen, fnc, ld));
			if (actDev1 == null && fnc == TTDevs.BUSMOTOR) {
				actDev1 = (TTDevice) TDSMain.cu.devices.get(new TTAddress(
				        cen, TTDevs.MTRFNC, ld)); //SELECT
			}
			if (actDev1 == null) {
				TDSMain.cu.log.Log(1, "GUI GET Device not found fnc = " + fnc
				        + ", nr = " + ld);
				return;
			}
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,
				actDev1, (byte) 0xFF));
		break;
		//============================================================
		//Set Attributes
		//============================================================
		case GuiConnection.CCTSEL:
			cen = data[2];

			TTDevice actDev = null;
			// Regime settings go to the system clock rather than to a device from the table.
			if (fnc == TTDevs.REGIME) {
				actDev = TDSMain.cu.mClock;
			} else {
				actDev = (TTDevice) TDSMain.cu.devices
				        .get(new TTAddress(cen, fnc, ld));
				if (actDev == null && fnc == TTDevs.BUSMOTOR) {
					actDev = (TTDevice) TDSMain.cu.devices
					        .get(new TTAddress(cen, TTDevs.MTRFNC, ld)); //SELECT
				}
			}
			if (actDev == null) {
				TDSMain.cu.log.Log(2, "CCTSEL: Device not found cen = " + cen
				        + ", fnc = " + fnc + ", ld = " + ld);
				return;
			}

			if (data.length < 7) {
				return;
			}
			byte setting = data[6];
			byte opt = 0;
			byte act = 0;
			byte lvl = 0;
			int cmd = 1;
			byte[] extdata = null;
			// This switch turns byte 6 (setting) into the command, action, level and any extra
			// data for each function type. Each case sets only the values it needs, and the rest
			// keep their defaults: command 1, action 0 and level 0.
			switch (fnc) {
			case TTDevs.RGB:
				// neem aan dat ext 3 bytes data heeft
				if (data.length < 10) {
					return;
				}
				cmd = 0xFF;
				lvl = GenCons.LVLON;
				extdata = new byte[3];
				act = setting;
				extdata[0] = data[7];
				extdata[1] = data[8];
				extdata[2] = data[9];
				break;

			case TTDevs.REGIME:
				// clock
				cmd = 0xFF;
				// For the clock, the device number field is used as the action and the setting as
				// the level.
				act = (byte) ld;
				lvl = setting;
				break;

			case TTDevs.DIM:
				// A setting from 0 to 100 is a level. Toggle makes a toggle command at level 100.
				// Any other value keeps the default command 1 and level 0.
				if (setting <= 100) {
					act = 0x02;
					lvl = setting;
					cmd = 0xFF;
				} else if (setting == Actions.TOGGLE) {
					lvl = GenCons.LVL100;
					cmd = 0x01; // toggle
				}
				break;

			case TTDevs.SENSOR:
				switch (setting) {
				// A setting of -1 turns temperature control on and 0 turns it off. The three
				// setpoint actions take their value from byte 7, and the on/off action itself
				// toggles.
				case -1:
					act = Actions.TEMPONOFF;
					cmd = 0xFF;
					break;
				case 0:
					act = Actions.TEMPONOFF;
					cmd = 0x00;
					break;
				case Actions.TEMPSETNACHT:
				case Actions.TEMPSETDAG:
				case Actions.TEMPSETSTANDBY:
					if (data.length < 8) {
						return;
					}
					act = setting;
					cmd = 0xFF;
					lvl = data[7];
					break;
				
				case Actions.TEMPONOFF:
					act = setting;
					cmd = 0x01;
					break;

				default:
					act = setting;
					cmd = 0xFF; 
					break;
				}
				break;

			case TTDevs.AUDZONE:
				cmd = 0xFF;
				act = setting;
				break;
			case TTDevs.TPKEY: //52
				act = setting;
				break;

			case TTDevs.BUSMOTOR:
				// Settings 1, 2 and 3 are direct up, down and stop commands. The named motor
				// actions toggle. An unknown setting keeps the default toggle with action 0. Every
				// motor command uses level 100.
				switch (setting) {
				case 0x03:
					cmd = 0x00; // off
					act = Actions.MTRSTARTSTOP;
					break;
				case 0x01:
					cmd = 0xFF;
					act = Actions.MTRUPSTOP;
					break;
				case 0x02:
					cmd = 0xFF;
					act = Actions.MTRDOWNSTOP;
					break;
				case Actions.MTRSTARTSTOP:
				case Actions.MTRUPSTOP:
				case Actions.MTRDOWNSTOP:
				case Actions.MTRUPDOWN:
					cmd = 0x01; // toggle
					act = setting;
					break;
				default:
					break;
				}
				lvl = GenCons.LVL100;
				break;

			default:
				// Generic devices: -1 means on, 0 means off, and any other setting toggles with
				// action 3.
				switch (setting) {
				case -1:
					cmd = 0xFF;
					lvl = GenCons.LVLON;
					break;
				case 0x00:
					cmd = 0xFF;
					lvl = GenCons.LVLOFF;
					break;
				default:
					cmd = 1;
					act = 03;
					break;

				}
				break;
			}
			//hier onder worden de commando's VERWERKT
			TTFncSet f;
			// Dimmers and RGB devices get function-set types that carry option 0x13. RGB also
			// carries the colour bytes. Every other device gets a plain set.
			if (fnc == TTDevs.DIM) {
				f = new OptFncSet(actDev, act, lvl, (byte) 0x13);
			} else if (fnc == TTDevs.RGB) {
				f = new ExtFncSet(actDev, act, lvl, (byte) 0x13, extdata);
			} else {
				f = new TTFncSet(actDev, act, lvl);
			}
			f.Activate(cmd);

			break;
		//============================================================
		//Get status of several devices
		//============================================================
		case GuiConnection.CCTFGG:
			cen = data[2];
			// The rest of the frame holds pairs of device numbers, each one looked up and answered
			// on its own. An odd trailing byte is ignored, and a missing device is only logged.
			for (int i = 4; i + 1 < data.length; i += 2) {
				ld = (short) ((UByte.ByteToShort(data[i]) * 256)
				        + UByte.ByteToShort(data[i + 1]));
				actDev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen,
				        fnc, ld));
				if (actDev == null && fnc == TTDevs.BUSMOTOR) {
					actDev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(
					        cen, TTDevs.MTRFNC, ld)); //SELECT
				}
				if (actDev == null) {
					TDSMain.cu.log.Log(1, "GUI GET Device not found fnc = "
					        + fnc + ", nr = " + ld + "         " + data[i]
					        + " " + data[i + 1]);
				} else {
					TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,
					        actDev, (byte) 0xFF));
				}
			}
			break;

		default:
			break;
		}
	}

	private void ProcessOldInput(byte[] data) {
		byte[] sndbfr;
		byte ledstatus;
		short adr;

		switch (data[1]) {
		case GuiConnection.CCTLFN: // enable log met senderid
			// The log switch needs length 5. Byte 3 equal to 0 removes sender id byte 2, and any
			// other value adds it.
			if (data[0] != 5) {
				return;
			}
			if (data[3] == 0) {
				Byte b = new Byte(data[2]);
				if (mLogs.contains(b)) {
					mLogs.remove(b);
				}
			} else {
				Byte b = new Byte(data[2]);
				if (!mLogs.contains(b)) {
					mLogs.add(b);
				}
			}
			return;

		case GuiConnection.CCTAIT: // GetLocalDeviceStatus
			// A status request needs length 6 and at least 5 bytes.
			if (data[0] != 6 || data.length < 5) {
				return;
			}
			byte centrale = data[2];
			byte busnr = data[3];
			byte adres = data[4];

			// Unit 0 with address 0 asks for all interfaces 1 to 199 on one bus. If the bus byte
			// is also 0, buses 1 to 4 are used. Buses that are out of range or null are skipped.
			if (centrale == (byte) 0 && adres == (byte) 0) {
				// stuur de status van alle interfaces (1-199) op de gekozen
				// bus, of op bus 1-4 als busnr 0 is
				centrale = TDSMain.cu.cpu;
				int min = busnr;
				int max = busnr;
				if (busnr == (byte) 0) {
					min = 1;
					max = 4;
				}
				for (int i = min; i <= max; i++) {
					if (i >= 0 && i < TDSMain.cu.busses.length
					        && TDSMain.cu.busses[i] != null) {
						for (int j = 1; j < 200; j++) {
							InterfInfo ai = TDSMain.cu.busses[i]
							        .GetInterfInfo(j);
							TDSMain.cu.mServerMan.push(new TDSOutputMessage(
							        BusCommands.GuiCommand, ai, this, new byte[] {
							                centrale, (byte) i, (byte) j }));
						}
					}
				}
				return;
			}
			// Builds a six-byte LED-status frame: address, 0xFF, command, count 1, status byte,
			// then a checksum from TDSBus.ChSum.
			sndbfr = new byte[6];
			sndbfr[0] = adres;
			sndbfr[1] = (byte) -1;
			sndbfr[2] = BusCommands.SetLedStatus;
			ledstatus = 0;
			adr = UByte.ByteToShort(adres);
			// Stored LED status is read only for addresses below 100. Any other address, or one
			// that is missing or fails the lookup, sends status 0.
			if (adr < 100) {
				try {
					Interface interf = (Interface) TDSMain.cu.interfaces
					        .get(new BusAddress(busnr, adres, TDSMain.cu.cpu));
					if (interf != null) {
						ledstatus = interf.GetLedStatusByte();
					}
				} catch (Exception e) {
				}
			}
			sndbfr[3] = (byte) 1;
			sndbfr[4] = ledstatus;
			sndbfr[5] = TDSBus.ChSum(sndbfr, 5);
			InterfInfo ai = null;
			if (busnr >= 0 && busnr < TDSMain.cu.busses.length
			        && TDSMain.cu.busses[busnr] != null) {
				TDSMain.cu.busses[busnr].SearchInterface(sndbfr);
				// In PC debug mode the real bus info is not used, and the reply always reports the
				// interface as not found.
				if (TDSMain.cu.PCDebug) {
					ai = new InterfInfo();
					ai.mLastError = BusErrors.NotFound;
				} else {
					ai = TDSMain.cu.busses[busnr]
					        .GetInterfInfo(UByte.ByteToShort(adres));
				}
				TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,
				        ai, this, new byte[] { centrale, busnr, adres }));

			} else {
				// An invalid bus number still gets a reply, with an unknown-error result.
				ai = new InterfInfo();
				ai.mLastError = BusErrors.UnKnow;
				TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,
				        ai, this, new byte[] { centrale, busnr, adres }));
			}
			break;
		}
	}
}
