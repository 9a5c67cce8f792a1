/*
 * Handles screen messages that set device functions or ask for device reports, in a newer packed
 * format and an older one. FunctionSet takes messages of 5 or more bytes and ReportRequest
 * messages of 3 or more bytes in the newer format. Shorter ones go to OldFunctionSet and
 * OldReportRequest, and every path records in mNewProtocol which format it handled. Function sets
 * find a target device in the controller's device table and trigger it. Report requests keep a
 * short list of devices the screen follows and send report messages for them on the bus of the
 * screen's first parent interface.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Vector;

public class Screen extends LCD
{
    /**
     * Devices the screen last asked about, oldest first. Both report paths add a new device only
     * once and drop the oldest when the size passes 8, and a request whose first byte is 0 clears
     * the list. The initial capacity of 9 covers the moment before that drop.
     */
    public Vector DevicesToUpdate = new Vector(9,1);

    /**
     * Registers the screen under the given central, the LCD type code and the given number.
     */
    public Screen(byte cen, String dname, short dnbr)
    {
        super();
        name = dname;
        adr = new TTAddress(cen,TTDevs.LCD,dnbr);
    }

    public void FunctionSet(byte[] msgdata)
    {
        if (msgdata.length < 5)
        {
            OldFunctionSet(msgdata);
            return;
        }

        // New layout: byte 0 is the function code. Byte 1 holds the central in its high nibble and
        // the top 4 bits of the device number in its low nibble, and byte 2 holds the low 8 bits
        // of the number. Byte 3 is the command for Activate, followed by action, level, option and
        // any extra bytes.
        mNewProtocol = true;
        byte cen = (byte)((msgdata[1] & 0xf0) >> 4);
        // Example: byte 1 0x2A and byte 2 0x05 give cen 2 and nr 0xA05 = 2565; ByteToShort keeps
        // byte 2 unsigned, so 0xFF adds 255, not -1.
        short nr = (short)((UByte.ByteToShort((byte)(msgdata[1] & 0xf)) << 8) | UByte.ByteToShort(msgdata[2]));
        TTDevice dev = null;

        // For the display type, action 3 moves to the next device and action 10 sends an up/down
        // step for the active device. Any other action leaves dev null and ends at the not-found
        // log below.
        if (msgdata[0] == TTDevs.TPDISP)
        {
            if (msgdata[4] == 3)
            {
                // next device
                setActiveDevice(getNextActDev());
                return;
            }

            if (msgdata[4] == 10)
            {
                ProcesMessageUpDown(mActDev, true);
                return;
            }
        }
        else if (msgdata[0] == TTDevs.REGIME)
        {
            // The mode code has no table entry and maps to the controller's clock.
            dev = TDSMain.cu.mClock;
        }
        else
        {
            dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, msgdata[0], nr));
            // A motor not found as a bus motor is looked up again under the motor function type
            // with the same central and number.
            if ((dev == null) && (msgdata[0] == TTDevs.BUSMOTOR))
            {
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, nr));
            }
        }

        if (dev == null)
        {
            TDSMain.cu.log.Log(2, "Screen.FunctionSet: Device not found cen = " + cen + ", fnc = " + msgdata[0] + ", nr = " + nr);
            return;
        }

        TTFncSet f;
        // The length picks the kind of set: 6 bytes give action and level, 7 bytes add an option
        // byte, and other lengths also copy everything from index 7 on as extra data.
        if (msgdata.length == 6)
        {
            f = new TTFncSet(dev, msgdata[4], msgdata[5]);
        }
        else if (msgdata.length == 7)
        {
            f = new OptFncSet(dev, msgdata[4], msgdata[5], msgdata[6]);
        }
        else
        {
            byte[] extdata = new byte[msgdata.length - 7];
            for (int i = 0; i < extdata.length; i++)
            {
                extdata[i] = msgdata[i + 7];
            }
            f = new ExtFncSet(dev, msgdata[4], msgdata[5], msgdata[6], extdata);
        }

        // Byte 3 is read unsigned, so 0xFF arrives as command 255.
        f.Activate(UByte.ByteToShort(msgdata[3]));
    }

    public void ReportRequest(byte[] msgdata)
    {
        if (msgdata.length < 3)
        {
            OldReportRequest(msgdata);
            return;
        }

        // New layout: repeated 3-byte groups, each a function code followed by the same packed
        // central and number as in FunctionSet.
        mNewProtocol = true;
        if (msgdata[0] == 0)
        {

            DevicesToUpdate.clear();
            return;
        }

        // Each group is handled on its own, so an unknown device is logged and the loop goes on
        // with the next group.
        for (int i = 0; i < msgdata.length; i += 3)
        {
            byte fnc = msgdata[i];
            byte cen = (byte)((msgdata[i+1] & 0xf0) >> 4);
            short nr = (short)((UByte.ByteToShort((byte)(msgdata[i+1] & 0xf)) << 8) | UByte.ByteToShort(msgdata[i+2]));
            // The code sent back with the report is the requested function code, except for the
            // mode code, which sends the low byte of its number instead.
            byte setting = fnc;
            TTDevice dev = null;

            if (fnc == TTDevs.REGIME)
            {
                dev = TDSMain.cu.mClock;
                setting = (byte)nr;
            }
            else
            {
                // Code 64 is looked up as a sensor, but setting stays 64, so the report still
                // carries 64.
                if (fnc == (byte)64)
                {
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.SENSOR, nr));
                }
                else
                {
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, fnc, nr));
                }
                if ((dev == null) && (fnc == TTDevs.BUSMOTOR))
                {
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, nr));
                    if (dev == null)
                    {
                        TDSMain.cu.log.Log(2, " MOTOR FNC not found ld = " + nr);
                    }
                }
            }

            if (dev != null)
            {
                if (!DevicesToUpdate.contains(dev)) DevicesToUpdate.add(dev);

                // Keeps at most 8 entries by dropping the one at index 0; a device that is already
                // listed keeps its place.
                if (DevicesToUpdate.size() > 8) DevicesToUpdate.remove(0);

                if (parents.size() > 0)
                {
                    // Only the first parent is used; its bus number picks which controller bus the
                    // extended report goes out on.
                    Interface intf = (Interface) parents.get(0);
                    if (intf != null)
                    {
                        int busnr = intf.GetAddress().bus;
                        TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.ExtReport, dev, setting));
                    }
                    else
                    {
                        TDSMain.cu.log.Log(2, "No interface for update found: " + name);
                    }
                }
                else
                {
                    TDSMain.cu.log.Log(2, "No interface for update available: " + name);
                }
            }
            else
            {
                TDSMain.cu.log.Log(1, "Servus Report, Unexpected device: cen = " + cen + ", fnc = " + fnc + ", ld = " + nr);
            }
        }
    }

    public void OldFunctionSet(byte[] msgdata)
    {
        mNewProtocol = false;
        // The old format carries no central, so the controller's own cpu number is used, with
        // central 0 as a fallback in some cases below.
        byte cen = TDSMain.cu.cpu;
        short ld = msgdata[1];
        // Byte 1 is the device number taken unsigned: 0xC8 reads as -56 and becomes 200.
        if (ld < 0) ld += 256;
        TTDevice dev;

        // The old function code in byte 0 selects which device type to look up; several old codes
        // share one type.
        switch (msgdata[0])
        {
            case 1:
                // Code 1 is used as the type itself.
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, msgdata[0], ld));
                break;
            case 2:
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.DIM, ld));
                break;
            case 6:
            case 55:
                // MOTOR
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.BUSMOTOR, ld));
                if (dev == null)
                {
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, ld));
                }
                break;
            case 14:
                dev = TDSMain.cu.mClock;
                break;
            case 18:
            case 19:
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.DIM, ld));
                break;
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 88:
            case 93:
                // All of these old codes address a sensor by the number in byte 1.
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.SENSOR, ld));
                break;
            case 30:
            case 31:
                // Here the number comes from byte 3, taken unsigned like ld, not from ld.
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.SENSOR, UByte.ByteToShort(msgdata[3])));
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
                // Codes 32 to 49 and 71 to 87 all address an audio zone.
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.AUDZONE, ld));
                break;
            case 54:
                // Number 0xFF (-1 as a signed byte) asks for the next device. It is reported and
                // made active only if it is a display; otherwise the call ends without action.
                if (msgdata[1] == -1)
                {
                    // next device
                    TTDevice NxtMsg = getNextActDev();
                    if (NxtMsg == null)return;
                    if (NxtMsg.adr.fnc != TTDevs.TPDISP) return;
                    SendMsg(BusCommands.Report, (byte)1, NxtMsg.GetMsgData(BusCommands.Report, (byte)1));
                    setActiveDevice(NxtMsg);
                    return;
                }
                else
                {
                    // Any other number addresses a display at central 0, not at the controller's
                    // own cpu.
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress((byte)0, TTDevs.TPDISP, ld));
                }
                break;
            default:
                // Codes not listed try the own central first and then central 0.
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, msgdata[0], ld));
                if (dev == null)
                {
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress((byte)0, msgdata[0], ld));
                }
                break;
        }

        if (dev == null)
        {
            TDSMain.cu.log.Log(1, "Servus set: device does not exist: " + msgdata[0] + " - " + ld);
            return;
        }

        // A 4-byte message carries the level in byte 2 and the option in byte 3, and a 3-byte
        // message carries only the level. For any other length the device is found but nothing is
        // triggered.
        if (msgdata.length == 4)
        {
            switch (msgdata[0])
            {
                case 6:
                    // MOTOR
                    dev.Do(1, Actions.MTRSTARTSTOP, GenCons.LVL100);
                    break;
                case 14:
                    // For the clock, byte 1 is passed as the action.
                    dev.Do(1, msgdata[1], (byte)0);
                    break;
                case 18:
                case 19:
                    // DIMMER
                    if (msgdata[2] == -1)
                    {
                        dev.Do(2, msgdata[0], msgdata[2], msgdata[3]);
                    }
                    else
                    {
                        dev.Do(3, msgdata[0], msgdata[2], msgdata[3]);
                    }
                    break;
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 88:
                case 93:
                    dev.Do(255, msgdata[0], msgdata[2], msgdata[3]);
                    break;
                case 30:
                    // Byte 1 picks the thermostat action: 5 is mode, 6 is speed and 4 is on/off;
                    // any other value does nothing.
                    if (msgdata[1] == 5)
                    {
                        dev.Do(1, Actions.TEMPMODE, msgdata[2]);
                    }
                    else if (msgdata[1] == 6)
                    {
                        dev.Do(1, Actions.TEMPSPEED, msgdata[2]);
                    }
                    else if (msgdata[1] == 4)
                    {
                        dev.Do(1, Actions.TEMPONOFF, msgdata[2]);
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                    dev.Do(255, msgdata[0], msgdata[2]);
                    break;
                case 55:
                    // MOTOR
                    if (msgdata[2] == 0)
                    {
                        dev.Do(255, Actions.MTRDOWNSTOP, GenCons.LVL100);
                    }
                    else
                    {
                        dev.Do(255, Actions.MTRUPSTOP, GenCons.LVL100);
                    }
                    break;
                default:
                    // Option 3 sends command 1 with action 3 and the level; any other option uses
                    // command 255 and passes the option along. Code 31 has no case in this switch
                    // and lands in this branch.
                    if (msgdata[3] == 3)
                    {
                        dev.Do(1, (byte)3, msgdata[2]);
                    }
                    else
                    {
                        dev.Do(255, (byte)3, msgdata[2], msgdata[3]);
                    }
                    break;
            }
        }
        else if (msgdata.length == 3)
        {
            switch (msgdata[0])
            {
                case 2:
                    if (msgdata[2] == 3)
                    {
                        dev.Do(1, (byte)3, msgdata[2]);
                    }
                    else
                    {
                        // Dimmer.ConvertDimValToPerc turns byte 2 into a percentage. The fade byte
                        // packs Globals.FadeOut in the high nibble and FadeIn in the low nibble.
                        dev.Do(255, Actions.ON, (byte)Dimmer.ConvertDimValToPerc(msgdata[2]), (byte)((Globals.FadeOut << 4) | Globals.FadeIn));
                    }
                    break;
                case 6:
                    // MOTOR
                    dev.Do(1, Actions.MTRSTARTSTOP, GenCons.LVL100);
                    break;
                case 14:
                    dev.Do(1, msgdata[1], (byte)0);
                    break;
                case 18:
                case 19:
                    // DIMMER
                    if (msgdata[2] == -1)
                    {
                        dev.Do(2, msgdata[0], (byte)Dimmer.ConvertDimValToPerc(msgdata[2]), (byte)((Globals.FadeOut << 4) | Globals.FadeIn));
                    }
                    else
                    {
                        dev.Do(3, msgdata[0], (byte)Dimmer.ConvertDimValToPerc(msgdata[2]), (byte)((Globals.FadeOut << 4) | Globals.FadeIn));
                    }
                    break;
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 88:
                case 93:
                    dev.Do(255, msgdata[0], msgdata[2], (byte)0);
                    break;
                case 30:
                    if (msgdata[1] == 5)
                    {
                        dev.Do(1, Actions.TEMPMODE, msgdata[2]);
                    }
                    else if (msgdata[1] == 6)
                    {
                        dev.Do(1, Actions.TEMPSPEED, msgdata[2]);
                    }
                    else if (msgdata[1] == 4)
                    {
                        dev.Do(1, Actions.TEMPONOFF, msgdata[2]);
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                    dev.Do(255, msgdata[0], msgdata[2]);
                    break;
                case 54:
                    // A 3-byte display message switches the display off with command 255.
                    dev.Off(255, (byte)0, (byte)0, (byte)0, null);
                    break;
                case 55:
                    // MOTOR
                    if (msgdata[2] == 0)
                    {
                        dev.Do(255, Actions.MTRDOWNSTOP, GenCons.LVL100);
                    }
                    else
                    {
                        dev.Do(255, Actions.MTRUPSTOP, GenCons.LVL100);
                    }
                    break;
                default:
                    // Other codes send command 1 with action 3 and the level from byte 2.
                    dev.Do(1, (byte)3, msgdata[2]);
                    break;
            }
        }
    }

    public void OldReportRequest(byte[] msgdata)
    {
        mNewProtocol = false;
        byte cen = TDSMain.cu.cpu;
        if (msgdata[0] != 0)
        {
            int toupdatefnc = msgdata[0];
            // Old motor codes 55 and 6 map to the bus motor type.
            if ((toupdatefnc == (byte)55) || (toupdatefnc == (byte)6))
            {
                toupdatefnc = TTDevs.BUSMOTOR;
            }
            int toupdateld = msgdata[1];
            // Old codes 29, 88 and 27 map to the sensor type; the original code is read again from
            // byte 0 when the report is sent.
            if ((toupdatefnc == 29) || (toupdatefnc == 88) || (toupdatefnc == 27))
            {
                toupdatefnc = TTDevs.SENSOR;
            }
            if ((toupdatefnc == TTDevs.SENSOR) || (toupdatefnc == TTDevs.AUDZONE))
            {
                // Sensors and audio zones use one more than byte 1 as their number, so byte 0x0A
                // addresses number 11.
                toupdateld = msgdata[1] + 1;
            }
            // A byte 1 above 0x7F reads as negative and is made unsigned here, for example -56
            // gives 200.
            if (toupdateld < 0) toupdateld = toupdateld + 256;

            TTDevice dev = null;
            if (toupdatefnc == TTDevs.REGIME)
            {
                dev = TDSMain.cu.mClock;
                // For the mode code the number is lowered by one before it is sent below as the
                // report setting.
                toupdateld = toupdateld - 1;
            }
            else
            {
                dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, (byte)toupdatefnc, (short)toupdateld));
            }
            if (dev == null)
            {
                if (toupdatefnc == TTDevs.BUSMOTOR)
                {
                    // MOTOR not found, try fnc 6
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, (short)toupdateld));
                }
                else
                {
                    //deviceadres staat niet in de devices, maar kan wel geaddresseerd zijn als geen centrale
                    dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress((byte)0, (byte)toupdatefnc, (short)toupdateld));
                }
            }

            if (dev != null)
            {

                if (!DevicesToUpdate.contains(dev)) DevicesToUpdate.add(dev);

                if (DevicesToUpdate.size() > 8) DevicesToUpdate.remove(0);

                if (parents.size() > 0)
                {
                    Interface intf = (Interface) parents.get(0);
                    if (intf != null)
                    {
                        int busnr = intf.GetAddress().bus;
                        // A bus motor gets two reports, one under each of the old motor codes 55
                        // and 6.
                        if (dev.GetAddress().fnc == TTDevs.BUSMOTOR)
                        {
                            TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)55));
                            TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)6));
                        }
                        else
                        {
                            if (dev.GetAddress().fnc == TTDevs.SENSOR)
                            {
                                // A sensor requested under one of its own old codes is reported
                                // under that code; otherwise three reports go out, under 20, 21
                                // and 64.
                                if ((msgdata[0] == 29) || (msgdata[0] == 88) || (msgdata[0] == 27))
                                {
                                    TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, msgdata[0]));
                                }
                                else
                                {
                                    TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)20));
                                    TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)21));
                                    TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)64));
                                }
                            }
                            else
                            {
                                // Other devices are reported with their number as the setting,
                                // after the unsigned and plus-one changes above.
                                TDSMain.cu.busses[busnr].send(new TDSOutputMessage(BusCommands.Report, dev, (byte)toupdateld));
                            }
                        }
                    }
                }
            }
            else
            {
                TDSMain.cu.log.Log(1, "Servus Report, Unexpected device: " + "fnc = " + toupdatefnc + ", ld = " + toupdateld);
            }
        }
        else
        {
            // A first byte of 0 ends following: the list is emptied and nothing is sent.
            DevicesToUpdate.clear();
        }
    }
}
