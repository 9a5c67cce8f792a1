/*
 * Switches a relay whose state is held in toestand, with -1 for on and 0 for off, and restores a
 * local relay's state from the backup store when it is built. Do either forwards to another
 * central unit, marking an error, or works out the new state. It then applies the rule that an on
 * set by a command other than 5 or 7 is not undone by commands 6 or 7. A real change sends
 * RelaySet, notifies parents and queues a backup.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;

import java.util.Enumeration;

public class Relay extends TTDevice {
    /**
     * True when the last accepted command was 5 or 7; starts true.
     */
    boolean mTimed = true;
    /**
     * State as of the last NotUpdated call; 3 matches neither on nor off, so the first call always
     * reports a change.
     */
    public byte vorigetoestand = (byte) 3;

    public Relay(byte cen, String dname, short dnbr) {
        this.name = dname;
        this.adr = new TTAddress(cen, TTDevs.REL, dnbr);
        if (this.adr.centrale == TDSMain.cu.cpu) {
            byte[] temp = TDSMain.cu.mBackUp.get(this.adr);
            if (temp != null) {
                this.toestand = temp[0];
            }
        }
    }

    /**
     * Returns 1 and records the state when it has changed since the previous call, otherwise 0.
     */
    public int NotUpdated() {
        synchronized (this) {
            if (this.vorigetoestand == this.toestand) {
                return 0;
            }
            this.vorigetoestand = this.toestand;
            return 1;
        }
    }

    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        if (this.adr.centrale != TDSMain.cu.cpu) {
            TDSMain.cu.log.Log(5, new StringBuffer().append(" Activate device ").append(this.adr.fnc).append(":").append(this.adr.number).append("  on central unit ").append(this.adr.centrale).toString());
            ((Centrale) TDSMain.cu.centrales.get(new Integer(this.adr.centrale))).Do(this.adr, cmd, act, lvl, opt, data);
            // A forwarded command is flagged as an error and reported with UPDATE_ERROR, yet still
            // returns true.
            this.mError = (byte) 1;
            UpdateParents(GenCons.UPDATE_ERROR);
            return true;
        }
        // Commands not listed below, such as 5, 7 and 255, take lvl directly as the new state.
        byte tempstate = lvl;
        synchronized (this) {
            switch (cmd) {
                case 0:
                case 6:
                    tempstate = (byte) 0;
                    break;
                case 1:
                case 2:
                    // Commands 1 and 2 toggle, unless act is ON or OFF, which forces that state.
                    if (this.toestand == (byte) -1) {
                        tempstate = (byte) 0;
                    } else {
                        tempstate = (byte) -1;
                    }
                    if (act == Actions.ON) {
                        tempstate = (byte) -1;
                    }
                    if (act == Actions.OFF) {
                        tempstate = (byte) 0;
                        break;
                    }
                    break;
                case 3:
                case 9:
                    return false;
            }
            // While the relay is on from a command other than 5 or 7, command 6 is refused and
            // command 7 is accepted without doing anything.
            if (this.toestand == (byte) -1 && !this.mTimed) {
                if (cmd == 6) {
                    return false;
                }
                if (cmd == 7) {
                    return true;
                }
            }
            if (cmd == 5 || cmd == 7) {
                this.mTimed = true;
            } else {
                this.mTimed = false;
            }
            // Only a real change sends the bus message, notifies parents and queues a backup, so
            // repeating the same command has no effect.
            if (this.toestand != tempstate) {
                this.toestand = tempstate;
                SendMsg(BusCommands.RelaySet, (byte) 0);
                UpdateParents(GenCons.UPDATE_STATE);
                TDSBackupQueue.push(this);
            }
            return true;
        }
    }

    public void Initialize() {
        if (TDSMain.cu.cpu == this.adr.centrale) {
            SendMsg(BusCommands.RelaySet, (byte) 0);
            UpdateParents(GenCons.UPDATE_STATE);
        }
    }

    public byte[] GetCCTOutputReport(byte info) {
        byte[] mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR;
        mess[1] = this.adr.centrale;
        mess[2] = this.adr.fnc;
        mess[3] = (byte) ((this.adr.number & 65280) >> 8);
        mess[4] = (byte) (this.adr.number & 255);
        mess[5] = this.mError;
        mess[6] = this.toestand;
        return mess;
    }

    public byte[] GetMsgData(byte cmd, byte info) {
        if (cmd == BusCommands.ExtReport) {
            byte[] mess = new byte[5];
            mess[0] = this.adr.fnc;
            // The central unit goes in the high nibble with the upper bits of the number in the
            // low nibble; central unit 2 and number 0x0105 give 0x21 and 0x05.
            mess[1] = (byte) ((this.adr.centrale << 4) | ((this.adr.number & 65280) >> 8));
            mess[2] = (byte) (this.adr.number & 255);
            mess[3] = this.mError;
            mess[4] = this.toestand;
            return mess;
        }
        byte[] mess2 = new byte[3];
        mess2[0] = this.adr.fnc;
        // The short form carries only the low byte of the number, counted from zero.
        mess2[1] = (byte) (this.adr.number - 1);
        mess2[2] = this.toestand;
        return mess2;
    }

    protected void UpdateCentralUnits() {
        // Only a relay on this central unit reports its address to every known central unit.
        if (this.adr.centrale == TDSMain.cu.cpu) {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements()) {
                ((Centrale) e.nextElement()).Report(this.adr);
            }
        }
    }
}
