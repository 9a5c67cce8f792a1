/*
 * Steps through a list of function sets, activating the next one each time it is switched on and
 * wrapping round after the last. Off activates every set and goes back to the first step. With
 * mIncludeOFF set, the call after the last step switches everything off instead of starting over.
 * With 3 steps, successive calls activate steps 1, 2 and 3, then switch off, then start again at
 * step 1. ChildChanged resets the device when the output of the last activated set no longer
 * matches that set.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import java.util.Vector;

public class StepFunctie extends TTDevice
{
    /**
     * Index of the next set to activate, from 0 up to mSteps.
     */
    byte mIndex = 0;
    byte mSteps = 0;
    boolean mIncludeOFF = false;
    Vector mActions = new Vector();

    public StepFunctie(String dname, short nr, boolean off)
    {
        super();
        name = dname;
        adr = new TTAddress((byte)0, TTDevs.STEP, nr);
        mIncludeOFF = off;
    }

    public boolean AddFncSet(TTFncSet fs)
    {
        mActions.add(fs);
        mSteps++;
        return true;
    }

    protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        synchronized (this)
        {
            // Past the last step the index returns to 0; without mIncludeOFF the first set runs
            // straight away.
            if (mIndex >= mSteps)
            {
                mIndex = 0;
                if (mIncludeOFF)
                {
                    Off(0, act, lvl, opt, data);
                    if (toestand == 0)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            TTFncSet fs = (TTFncSet) mActions.elementAt(mIndex);
            mIndex++;
            if (fs != null) fs.Activate(cmd);

            toestand = -1;
            return true;
        }
    }

    protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        synchronized (this)
        {
            for (int i = 0; i < mActions.size(); i++)
            {
                TTFncSet fs = (TTFncSet) mActions.elementAt(i);
                if (fs != null)
                {
                    // Each set is activated with the caller's command; On passes 0 when it
                    // switches off at the wrap.
                    fs.Activate(cmd);
                }
            }

            mIndex = 0;
            toestand = 0;
        }

        return true;
    }

    protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
    {
        synchronized (this)
        {
            if (act == Actions.OFF)
            {
                // The OFF action switches off with command 0, and any other action steps forward
                // with command 255. The nested locks work because Java monitors are reentrant.
                return Off(0, act, lvl, opt, data);
            }
            else
            {
                return On(255, act, lvl, opt, data);
            }
        }
    }

    public void ChildChanged()
    {
        synchronized (this)
        {
            if (toestand == 0) return;

            // mIndex - 1 is the set that was activated most recently.
            TTFncSet temp = (TTFncSet) mActions.get(mIndex - 1);
            if (!temp.mOutp.IsState(temp, false))
            {
                toestand = 0;
                mIndex = 0;
                UpdateParents(GenCons.UPDATE_CHILDCHANGED);
            }
        }
    }
}
