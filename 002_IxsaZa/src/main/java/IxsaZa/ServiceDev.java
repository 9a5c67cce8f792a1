/*
 * Runs a no-action alarm: while it is on, a background thread waits until a set delay has passed
 * since the last reset and then activates the output function set. Do handles resets and on/off
 * control. A change of state starts or stops the thread, stores the state and last reset time
 * through the backup queue and queues an update for parents. The constructor restores both values
 * from the backup, so the count carries on across restarts. Start runs the thread only when mOutp
 * is set and the state is on (-1).
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

import VelleTec.TDSBackupQueue;
import VelleTec.TDSUpdateQueue;

public class ServiceDev extends TTDevice implements Runnable
{
    public TTFncSet mOutp;
    private long mDelay;
    /**
     * Time in milliseconds of the last reset; it is volatile because Do and the timer thread both
     * read and write it.
     */
    public volatile long mLastReset;
    private Thread mThread;
    /**
     * Set by Stop to end the run loop; run clears it on entry.
     */
    volatile boolean mNeedToStop = false;
    /**
     * One quarter hour in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private long KWARTIER = 15 * 60 * 1000;

    public ServiceDev()
    {
        super();
        name = "Service device";
        adr = new TTAddress(TDSMain.cu.cpu, TTDevs.SERVICE, (short)0);

        // A stored record holds the state in byte 0 and the last reset time as a big-endian long
        // in bytes 1 to 8.
        byte[] temp = TDSMain.cu.mBackUp.get(adr);

        if (temp != null)
        {
            toestand = temp[0];
            // ByteToLong keeps each byte unsigned, so no sign bits spill into the higher bytes.
            mLastReset = (UByte.ByteToLong(temp[1]) << 56) | (UByte.ByteToLong(temp[2]) << 48) | (UByte.ByteToLong(temp[3]) << 40) | (UByte.ByteToLong(temp[4]) << 32) | (UByte.ByteToLong(temp[5]) << 24) | (UByte.ByteToLong(temp[6]) << 16) | (UByte.ByteToLong(temp[7]) << 8) | (UByte.ByteToLong(temp[8]));
        }
        else
        {
            toestand = 0;
            mLastReset = System.currentTimeMillis();
        }
    }

    public void SetDelay(int kwartieren)
    {
        // The delay in quarters times 900000 ms is computed as a long, so large counts do not
        // wrap; for example 96 quarters give 86400000 ms.
        mDelay = kwartieren * KWARTIER;
    }

    public void Start()
    {
        if ((mOutp != null) && (toestand == -1))
        {
            mThread = new Thread(this, "No action timer");
            mThread.start();
        }
    }

    public void Stop()
    {
        if ((mThread != null) && mThread.isAlive())
        {
            try
            {
                // The flag is set first, so the thread sees it when the interrupt cuts its sleep
                // of up to a quarter short. The join waits at most 5 s.
                mNeedToStop = true;
                mThread.interrupt();
                mThread.join(5000);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void run()
    {
        mNeedToStop = false;

        while (!mNeedToStop)
        {
            long now = System.currentTimeMillis();

            if (now - mLastReset >= mDelay)
            {
                // Fires only while less than 144000 quarters (1500 days) have passed since the
                // last reset. An older reset time fires nothing, but the timing counts from now.
                if (now - mLastReset < 144000 * KWARTIER)
                {
                    TDSMain.cu.log.Log(5, "Activation no action alarm");
                    mOutp.Activate(255);
                }
                // The reset time is persisted so the next alarm counts from now.
                mLastReset = now;
                TDSBackupQueue.push(this);
            }
            else if (now - mLastReset + KWARTIER < mDelay)
            {
                try
                {
                    TDSMain.cu.log.Log(0, "No action timer, nog kwartiertje slapen");
                    Thread.sleep(KWARTIER);
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                // Example: with a delay of 1800000 ms and 1000000 ms passed, 1000000 + 900000 is
                // not below 1800000, so the thread sleeps the remaining 800000 ms.
                try
                {
                    TDSMain.cu.log.Log(0, "No action timer, minder dan een kwartier slapen");
                    Thread.sleep(mDelay - (now - mLastReset));
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        TDSMain.cu.log.Log(5, "Activate (cmd=" + cmd + ") " + getClass().getSimpleName() + " " + adr.number + " (" + name + ") to " + lvl + " (act=" + act + ")");

        byte tempstate = toestand;

        // A reset restarts the count from now, and command 6 is ignored. The new reset time is
        // persisted only while the alarm is on.
        if (act == Actions.SERVICE_RESET)
        {
            switch (cmd)
            {
                case 6:
                    return true;
                default:
                    mLastReset = System.currentTimeMillis();
                    if (toestand == -1)
                    {
                        TDSBackupQueue.push(this);
                    }
                    return true;
            }
        }

        if (act == Actions.SERVICE_CONTROL)
        {
            // Commands 0 and 6 switch off, 1 and 2 toggle, and 5, 7 and 255 follow the level,
            // where non-zero means on. Commands 3 and 9 are refused.
            switch (cmd)
            {
                case 0:
                case 6:
                    toestand = 0;
                    break;
                case 1:
                case 2:
                    if (toestand == 0)
                    {
                        toestand = -1;
                    }
                    else
                    {
                        toestand = 0;
                    }
                    break;
                case 5:
                case 7:
                case 255:
                    if (lvl != 0)
                    {
                        toestand = -1;
                    }
                    else
                    {
                        toestand = 0;
                    }
                    break;
                case 3:
                case 9:
                    return false;
                default:
                    TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
                    return false;
            }
        }
        // Only a real change of state starts or stops the timer, persists and notifies. Switching
        // on also restarts the count from now.
        if (tempstate != toestand)
        {
            if (toestand == 0)
            {
                Stop();
            }
            else
            {
                mLastReset = System.currentTimeMillis();
                Start();
            }
            TDSBackupQueue.push(this);
            UpdateParents(GenCons.UPDATE_STATE);
        }
        return true;
    }

    protected void UpdateParents(short Set)
    {
        if ((Set & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE)
        {
            TDSMain.cu.log.Log(5, "Set from ChildChanged " + getClass().getSimpleName() + adr.centrale + ":" + adr.number + " (" + name + ") to " + toestand);
        }
        else if (((Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET) && ((Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR))
        {
            TDSMain.cu.log.Log(5, "Set " + adr.centrale + ":" + getClass().getSimpleName() + " " + adr.number + " (" + name + ") to " + toestand);
        }
        // The update is queued whatever bits are set; only the log line depends on them.
        TDSUpdateQueue.push(this);
    }

    public boolean IsState(TTFncSet fs, boolean FromButton)
    {
        // A reset set always counts as in state and never as out of state; other sets match when
        // their level equals the current state.
        if (fs.mAct == Actions.SERVICE_RESET) return true;
        if (fs.mLvl == toestand) return true;
        return false;
    }

    public boolean IsNotState(TTFncSet fs)
    {
        if (fs.mAct == Actions.SERVICE_RESET) return false;
        if (fs.mLvl != toestand) return true;
        return false;
    }
}
