/*
 * Handles a push-button input that drives a short function set (mKort) and a long one (mLang).
 * ProcesKey filters bus messages by the remote group 8 and the enable flags, passes pulse, press,
 * release and very-long-press events to handlers that activate the sets with 1, 2 or 3, and then
 * UpdateGUI reports to other central units and to connected GUI clients. Bistable buttons drive
 * mKort on press and on release; other buttons use Globals.IsLongPress to decide whether the press
 * event or the very-long-press event fires mLang. Do replays the same activations from an action
 * code, and mPressed feeds the GUI and Ethernet reports.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

public class Button extends TTDevice
{
    public boolean mKeyEnable;
    public boolean mRemoteEnable;
    public boolean mBistable;
    public boolean mInverted;
    public boolean mPressed;
    public TTFncSet mKort;
    public TTFncSet mLang;

    public Button(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean bis, boolean inv)
    {
        super();
        name = dname;
        adr = new TTAddress(cen, TTDevs.TPKEY, dnbr);
        mKeyEnable = key;
        mRemoteEnable = rem;
        mBistable = bis;
        mInverted = inv;
    }

    /**
     * 'k' stores the short set; any other character stores the long set, and a later call replaces
     * the earlier set.
     */
    public boolean AddFncSet(TTFncSet fs, char type)
    {
        if (type == 'k')
        {
            mKort = fs;
        }
        else
        {
            mLang = fs;
        }
        return true;
    }

    public void ChildChanged()
    {
    }

    public void ProcesKey(TDSInputMessage m)
    {
        if (!mRemoteEnable && (m.group == 8)) // If the signal is send with Group=TTCMD_GR_REMOTE, and the Remote should not be used, then leave!
            return;
        if (!mKeyEnable && (m.group != 8)) // If the signal is not send with Group=TTCMD_GR_REMOTE, and the Key should not be used, then leave!
            return;
        if ((mRemoteEnable && (m.group == 8)) || (mKeyEnable && (m.group != 8)))
        {
            synchronized (this)
            {
                switch (m.command)
                {
                    case BusCommands.SwitchPulse:
                        ProcesPulse(m);
                        break;
                    case BusCommands.SwitchPressed:
                        // A bistable press goes to ProcesPress; otherwise a press fires the long
                        // set only when DlaLong is 4 or less.
                        if (mBistable)
                            ProcesPress(m);
                        else if (Globals.IsLongPress(true)) ProcesLongPress(m);
                        break;
                    case BusCommands.SwitchReleased:
                        ProcesReleased(m);
                        break;
                    // For non-bistable buttons with DlaLong above 4 the long set fires here
                    // instead, so for a given DlaLong only one of the two events triggers it.
                    case BusCommands.SwicthVeryLongPressed:
                        if (!mBistable)
                            if (Globals.IsLongPress(false)) ProcesLongPress(m); // else == RELEASE
                        break;
                    default:
                        // An unknown command returns before UpdateGUI, so nothing is reported for
                        // it.
                        TDSMain.cu.log.Log(1, "Input " + name + ": wrong message=" + m.command);
                        return;
                }
            }
        }
        else
            TDSMain.cu.log.Log(4, "Input " + name + ": disabled");

        UpdateGUI(m.command);
    }

    /**
     * Action 1 acts like a pulse, 2 like a press and 3 like a release, but mPressed is not touched
     * and for action 2 a non-bistable button fires the long set without the IsLongPress check; any
     * other action returns false.
     */
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        switch (act)
        {
            case 1:
                if (mKort != null)
                    mKort.Activate(1);
                break;
            case 2:
                if (mBistable)
                {
                    if (mKort != null)
                        mKort.Activate(2);
                }
                else
                {
                    if (mLang != null)
                        mLang.Activate(2);
                }
                break;
            case 3:
                if (mKort != null)
                    if (mBistable)
                        mKort.Activate(3);
                if (mLang != null)
                {
                    if (mBistable)
                        mLang.Activate(1);
                    else
                        mLang.Activate(3);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    protected void ProcesPulse(TDSInputMessage m)
    {
        if (mKort != null)
            mKort.Activate(1);
    }

    protected void ProcesPress(TDSInputMessage m)
    {
        // mPressed is recorded even when no short set is attached, so reports still show the
        // press.
        mPressed = true;
        if (mKort == null)
            return;
        if (mBistable)
        {
            mKort.Activate(2);
        }
    }

    protected void ProcesLongPress(TDSInputMessage m)
    {
        mPressed = true;
        if (mLang != null)
        {
            mLang.Activate(2);
        }
    }

    protected void ProcesReleased(TDSInputMessage m)
    {
        mPressed = false;
        // On release a bistable button ends the short set with 3 and activates the long set with
        // 1, while a non-bistable one ends the long set with 3.
        if ((mKort != null) && (mBistable))
            mKort.Activate(3);
        if (mLang != null)
        {
            if (mBistable)
                mLang.Activate(1);
            else
                mLang.Activate(3);
        }
    }

    protected void UpdateGUI(byte pulse)
    {
        UpdateCentralUnits();
        // A GUI message is queued only when a server manager exists and has at least one
        // connection.
        if ((TDSMain.cu.mServerMan != null) && (TDSMain.cu.mServerMan.mConnections.size() > 0))
            TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, pulse));
    }

    public byte[] GetCCTOutputReport(byte info)
    {
        byte[] mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR;
        mess[1] = adr.centrale;
        mess[2] = TTDevs.TPKEY;
        mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
        mess[4] = (byte) (adr.number & 0xFF);
        mess[5] = mError;
        // info -1 means the state is taken from mPressed: 2 for pressed and 3 for released, the
        // same codes used for activation.
        if (info == -1)
        {
            if (mPressed)
                mess[6] = 2;
            else
                mess[6] = 3;
        }
        else
            mess[6] = info;

        return mess;
    }

    @Override
    protected void UpdateParents(short set)
    {
    	//Only local buttons are allowed to change!
        if (adr.centrale != TDSMain.cu.cpu)
        {
            return;
        }
        
        if ((set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR) // Log unless bit 0x100 is set
        	TDSMain.cu.log.Log(5, "Set Led"+this.getClass().getSimpleName() + " " + adr.number + " (" + name + ") to " + toestand);
        
        // The button is put at the front of the update queue, ahead of devices already waiting.
        TDSUpdateQueue.pushinfront(this);
    }

    @Override
    protected void UpdateCentralUnits()
    {
        // Only bistable buttons on this central unit report to the other units; momentary ones are
        // not reported.
        if (mBistable && (adr.centrale == TDSMain.cu.cpu)) // Only update if it concerns a local device (local does not update)!!
        {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements())
            {
                Centrale c = (Centrale) e.nextElement();
                c.Report(adr); // Report device state changes to the other central units
            }
        }
    }

    public byte[] GetEthernetReport()
    {
        byte press = 0;
        if (mPressed)
        {
            press = 1;
        }
        return new byte[]{press};
    }

    /**
     * Reads the single byte written by GetEthernetReport (0 released, anything else pressed) and
     * returns the offset of the next field.
     */
    public int ProcesEthernetMessage(byte[] buff, int start, byte report)
    {
        if (buff[start] == 0)
            mPressed = false;
        else
            mPressed = true;
        return start + 1;
    }
}
