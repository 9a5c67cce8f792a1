/*
 * Models an audio zone whose state (toestand) is off, on or one selected source. Do forwards
 * requests for zones on another central unit to that unit; for a local zone it translates the
 * action and command kind into an AudioFunction bus message that carries action, mParam, a key
 * parameter and a preset number, then calls SetAudioSource. SetAudioSource keeps only actions that
 * are states, and on a real change it notifies parents and pushes the zone to the backup store,
 * which the constructor reads back for local zones. IsState and IsNotState compare a function
 * set's action with the current state. GetCCTOutputReport and GetMsgData serialise address, error
 * and state.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;

import java.util.Enumeration;
import java.util.Iterator;

public class AudZone extends TTDevice
{
    boolean mTimed = true;
    byte mKind;
    public byte mParam;

    public AudZone(byte cen, String dname, short dnbr, byte kind, byte param)
    {
        super();

        name = dname;
        adr = new TTAddress(cen, TTDevs.AUDZONE, dnbr);
        mKind = kind;
        mParam = param;
        toestand = Actions.AUDIOOFF;

        // Only a zone on this central unit restores its last state; byte 0 of the backup is the
        // state.
        if (adr.centrale == TDSMain.cu.cpu)
        {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp != null)
                toestand = temp[0];
        }
    }

    @Override
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        // For a remote zone the result only says whether the cached state already equals the
        // requested action, since the other unit does the work.
        if (adr.centrale != TDSMain.cu.cpu)
        {
            TDSMain.cu.log.Log(5, " Activate device " + adr.fnc + ":" + adr.number + "  on central unit " + adr.centrale);
            ((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd,  act, lvl, opt, data);
            if (toestand == act)
                return true;
            return false;
        }

        // Command kind 3 is acted on only for AUDIOUP and AUDIODOWN; every other action returns
        // true without sending a message.
        if ((cmd == 3)&&(act!=Actions.AUDIODOWN)&&(act!=Actions.AUDIOUP))
        	return true;

        // Defaults used by every case that does not override them: preset 0 and key parameter 1.
        byte presetNr = 0;
        byte keyPar = 1;

        // Action translation
        switch (act)
        {
        case Actions.AUDIOUP:
        case Actions.AUDIODOWN:
        	// For volume up or down, command kinds 2 and 3 pass their own number as the key
        	// parameter, while kinds 0 and 6 turn the zone off instead.
        	switch (cmd)
            {
        	case 2: keyPar = 2; break;
        	case 3: keyPar = 3; break;
        	case 0:
        	case 6: act = Actions.AUDIOOFF; break;
            }
        	break;
            case Actions.AUDIOSWITCH:
                // Toggle: any source or on state becomes off, and off becomes on.
                if (toestand != Actions.AUDIOOFF)
                    act = Actions.AUDIOOFF;
                else
                    act = Actions.AUDIOON;
                break;

            // Each AUDIOLSRCn action is sent as the matching source action with key parameter 2.
            case Actions.AUDIOLSRC5: act = Actions.AUDIOSRC5_DVD; keyPar = 2; break;
            case Actions.AUDIOLSRC4: act = Actions.AUDIOSRC4_MP3; keyPar = 2; break;
            case Actions.AUDIOKEY: presetNr = lvl; break;
            case Actions.AUDIOLSRC1: act = Actions.AUDIOSRC1_FM; keyPar = 2; break;
            case Actions.AUDIOLSRC2: act = Actions.AUDIOSRC2_CD; keyPar = 2; break;
            case Actions.AUDIOLSRC3: act = Actions.AUDIOSRC3_HDD; keyPar = 2; break;
            case Actions.AUDIOLSRC6: act = Actions.AUDIOSRC6_VID; keyPar = 2; break;
            case Actions.AUDIOLSRC7: act = Actions.AUDIOSRC7_SAT; keyPar = 2; break;
            case Actions.AUDIOLSRC8: act = Actions.AUDIOSRC8_AUX; keyPar = 2; break;
            // Next and previous resend the current source (previous with key parameter 2); when
            // only on or off, nothing is sent and true is returned.
            case Actions.AUDIONEXT: 
                switch (toestand)
                {
                    case Actions.AUDIOON:
                    case Actions.AUDIOOFF: return true;
                    default: act = toestand; break;
                }
                break;
            case Actions.AUDIOPREV:
                switch (toestand)
                {
                    case Actions.AUDIOON:
                    case Actions.AUDIOOFF: return true;
                    default: act = toestand; keyPar = 2; break;
                }
                break;
            case Actions.AUDIOSRC1_FM:
            case Actions.AUDIOSRC2_CD:
            case Actions.AUDIOSRC3_HDD:
            case Actions.AUDIOSRC4_MP3:
            case Actions.AUDIOSRC5_DVD:
            case Actions.AUDIOSRC6_VID:
            case Actions.AUDIOSRC7_SAT:
            case Actions.AUDIOSRC8_AUX:
                // Command kind 0 or 6 on a source action turns the zone off instead of selecting
                // the source.
                switch (cmd)
                {
                    case 0: 
                    case 6: act = Actions.AUDIOOFF; break;
                }
                break;
        }
        // Digit keys collapse to AUDIOKEY with the digit as preset number, so AUDIOKEY0+3 gives
        // preset 3.
        if ((act >= Actions.AUDIOKEY0) && (act <= Actions.AUDIOKEY9))
        {
            presetNr = (byte)(act - Actions.AUDIOKEY0);
            act = Actions.AUDIOKEY;
        }

        // After sending the message, every other zone in AudZones with a different mParam is also
        // told to turn off; zones sharing this mParam, including this one, are skipped.
        if (act == Actions.AUDIOLOFF)
        {
            SendMsg(BusCommands.AudioFunction, (byte) 0x0, new byte[] {act, mParam, keyPar, presetNr});
            Iterator e = TDSMain.cu.AudZones.iterator();
            while(e.hasNext())
            {
                AudZone az = (AudZone)e.next();
                if (az.mParam != mParam )
                    az.Do(255, Actions.AUDIOOFF, GenCons.LVLON);
            }
        }
        else
        {
            SendMsg(BusCommands.AudioFunction, (byte) 0x0, new byte[] {act, mParam, keyPar, presetNr});
        }

        // Key, volume and other non-state actions fall through the switch in SetAudioSource and
        // leave toestand unchanged.
        SetAudioSource(act);

        return true;
    }

    public void SetAudioSource(byte act)
    {
        byte oldState = toestand;
        switch (act)
        {
        case Actions.AUDIOON:
        case Actions.AUDIOOFF:
        case Actions.AUDIOSRC1_FM:
        case Actions.AUDIOSRC2_CD:
        case Actions.AUDIOSRC3_HDD:
        case Actions.AUDIOSRC4_MP3:
        case Actions.AUDIOSRC5_DVD:
        case Actions.AUDIOSRC6_VID:
        case Actions.AUDIOSRC7_SAT:
        case Actions.AUDIOSRC8_AUX:
            toestand = act;
            break;
        }
        // Parents and the backup store are updated only when the state really changed.
        if (oldState != toestand)
        {
            toestand = act;
            UpdateParents(GenCons.UPDATE_STATE);
            TDSMain.cu.mBackUp.push(this);
        }
    }

    public boolean IsState(TTFncSet fs, boolean fb)
    {
        if (fs.mAct == toestand)
        {
            return true;
        }
        // A function set for on or switch matches any state other than off, such as a selected
        // source.
        if ((fs.mAct == Actions.AUDIOON) || (fs.mAct == Actions.AUDIOSWITCH))
            if (toestand != Actions.AUDIOOFF)
                return true;
        return false;
    }

    public boolean IsNotState(TTFncSet fs)
    {
        // Returns true only when the zone is off and the set's action is one of the state-like
        // actions listed; every other action always returns false.
        switch (fs.mAct)
        {
            case Actions.AUDIOON:
            case Actions.AUDIOOFF:
            case Actions.AUDIOSRC1_FM:
            case Actions.AUDIOSRC2_CD:
            case Actions.AUDIOSRC3_HDD:
            case Actions.AUDIOSRC4_MP3:
            case Actions.AUDIOSRC5_DVD:
            case Actions.AUDIOLON:
            case Actions.AUDIOLOFF:
            case Actions.AUDIOSRC6_VID:
            case Actions.AUDIOSRC7_SAT:
            case Actions.AUDIOSRC8_AUX:
                if (toestand == Actions.AUDIOOFF)
                    return true;
                break;
        }
        return false;
    }

    public byte[] GetCCTOutputReport(byte info)
    {
        byte[] mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR;
        mess[1] = adr.centrale;
        mess[2] = adr.fnc;
        // The 16-bit device number is sent as high byte then low byte.
        mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
        mess[4] = (byte) (adr.number & 0xFF);
        mess[5] = mError;
        mess[6] = toestand;

        return mess;
    }

    public byte[] GetMsgData(byte cmd, byte info)
    {
        if (cmd == BusCommands.ExtReport)
        {
            byte[] mess = new byte[5];

            mess[0] = adr.fnc;
            // The central unit number goes into the high nibble and the high byte of the device
            // number into the low nibble: unit 2 and number 0x0105 give 0x21 then 0x05.
            mess[1] = (byte) (adr.centrale << 4 | (byte) ((adr.number & 0xFF00) >> 8));
            mess[2] = (byte) (adr.number & 0xFF);
            mess[3] = mError;
            mess[4] = toestand;
            return mess;
        }
        else
        {
            byte[] mess = new byte[3];

            mess[0] = adr.fnc;
            mess[1] = (byte) (adr.number - 1); // Give back one lower!
            mess[2] = toestand;

            return mess;
        }

    }

    @Override
    protected void UpdateCentralUnits()
    {
        if (adr.centrale == TDSMain.cu.cpu) // Only update if it concerns a local device (local does not update)!!
        {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements())
            {
                Centrale c = (Centrale) e.nextElement();
                c.Report(adr); // Report device state changes to the other central units
            }
        }
    }

    public void Initialize()
    {
        // Only local zones announce their state at start-up; remote zones are reported by their
        // own unit.
        if (TDSMain.cu.cpu == adr.centrale)
        {
            UpdateParents(GenCons.UPDATE_STATE); // Report to parents
        }

    }
}
