/*
 * Turns a 10-bit analog reading into a level, switches the first heating function set on or off
 * against a target, and formats the level as a six-character display string in engineering units.
 * For local sensors the constructor restores preset, mode, speed mode, power, target and direction
 * from the backup record, but only when its first byte equals the sensor type. UpdateValueShort
 * stores the level, runs CheckOutput and reports to parents which of state, target and output
 * changed. getLvlString relies on getIntDspVal to scale the level between mMin and mMax for the
 * signal kind and then inserts the decimal point.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.Sensors;
import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

public class AnalogSensor extends Sensor
{
    public byte mSignal = 0;
    public byte mDecimals = 0;
    public String mUnit = "";
    public float mMin = 0.0f;
    public float mMax = 0.0f;

    public AnalogSensor(byte cen, String dname, short dnbr, byte type)
    {
        name = dname;
        adr = new TTAddress(cen, TTDevs.SENSOR, dnbr);
        // Only type 102 changes mInterfCalc; every other type keeps the inherited value.
        if (type == 102) // FreqCount
            mInterfCalc = 3;

        mType = Sensors.ANALOG;
        mActPreset = Actions.TEMPDAG;
        mPower = true;
        // The backup store is consulted only for sensors that belong to this central unit.
        if (adr.centrale == TDSMain.cu.cpu)
        {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp != null)
            {
                if (temp[0] == mType)
                {
                    mActPreset = temp[1];
                    mMode = temp[2];
                    mSpeedMode = temp[3];
                    if (temp[4] == 0) mPower = false;
                    // Bytes 5 and 6 hold the target as high and low byte, so 1 and 44 give
                    // 1*256+44 = 300.
                    mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(temp[6]));
                    mDirection = temp[7];
                }
            }
            else
            {
                TDSMain.cu.log.Log(1, "No backup found for vochtsensor: " + name);
            }
        }
    }

    protected boolean CheckOutput()
    {
        // With no output set the method returns false without calling getTarget or switching
        // anything.
        if (mHeat.size() == 0) return false;
        getTarget();
        // A level above MAX_SENSANA is treated as faulty and forces the output to 0 instead of
        // being compared with the target.
        if (niveau > Sensors.MAX_SENSANA) // error
            ((TTFncSet) mHeat.get(0)).Activate(0);
        else
        {
            // Two-point control against mPrevTarget, which is read after getTarget has run: below
            // the target the output goes to 255, at or above it goes to 0.
            if (niveau < mPrevTarget)
                ((TTFncSet) mHeat.get(0)).Activate(255);
            // Is niveau, hoger dan gewenste,  dan uit
            else if (niveau >= mPrevTarget)
                ((TTFncSet) mHeat.get(0)).Activate(0);
        }
        return true;
    }

    public void UpdateValueShort(short val)
    {
        int toUpdate = 0;
        // Target and action are captured before CheckOutput so the change flags below can be
        // computed by comparison.
        short oldTarget = mPrevTarget;
        byte oldAct = getAction();
        // Dropping the two low bits brings a raw 4092 down to 1023.
        val = (short)(val >> 2); //There is only 10 Bits

        niveau = val;
        // With 4 mA at 180 of 900 (see getIntDspVal), a reading of 90 or less on a 4-20 mA input
        // is replaced by the no-loop error level.
        if ((mSignal == Sensors.SIGNAL_4_20mA) && (val <= 90))
            niveau = Sensors.ERROR_NOLOOP;

        ForceRecal = false;
        CheckOutput();
        toUpdate |= GenCons.UPDATE_STATE;
        if (oldTarget != mPrevTarget)
            toUpdate |= GenCons.UPDATE_SENSTARGET;
        if (oldAct != getAction())
            toUpdate |= GenCons.UPDATE_SENSOUTPUTS;
        // UPDATE_STATE is always set; the target and output bits are added only when those values
        // changed.
        UpdateParents((short) (byte) toUpdate);
    }

    public int getSensMax()
    {
        // Current inputs reach full scale at 900 instead of the 0-1023 range of voltage inputs.
        if ((mSignal == Sensors.SIGNAL_0_20mA) || (mSignal == Sensors.SIGNAL_4_20mA))
            return 900;
        return Sensors.MAX_SENSANA;
    }

    public String getLvlString(short value)
    {
        synchronized (this)
        {
            if (value >= Sensors.MAX_SENS) // 8*32*63
            {
                return ErrorString(value) + " ";
            }

            if (value > Sensors.MAX_SENSANA) // 1024 of higher, error
            {
                return "error ";
            }

            String lvl = "";

            // Example: 0-10 V, mMin 0, mMax 100, one decimal, value 512 gives 100/1023*512 =
            // 50.05, times 10 rounds to 500, shown as "50.0".
            int intval = getIntDspVal(value);
            // The sign goes in front, so that -5 with one decimal shows as -0.5.
            if (intval < 0) lvl = "-";
            intval = Math.abs(intval);

            if (mDecimals == 2) // Tweemaal decimaal
            {
                // Two decimals: 1234 gives 1234/100 = 12, tens digit 3, ones digit 4, so "12.34".
                int comma = (intval / 10) % 10;
                lvl += (intval / 100) + "." + comma;
                comma = intval % 10;
                lvl += comma;
            }
            else if (mDecimals == 1) // Eenmaal decimaal
            {
                int comma = intval % 10;
                lvl += (intval / 10) + "." + comma;
            }
            else // Geen decimaal
            {
                lvl += intval;
            }

            lvl += mUnit; // Unit ophangen
            // Any text longer than six characters, unit included, is replaced by "OVERFL".
            if (lvl.length() > 6)
            {
                lvl = "OVERFL";
            }

            if (lvl.length() > 6)
            {
                lvl.substring(0, 5);
            }
            // Left padding keeps the field at six characters, so "5.0%" becomes "  5.0%".
            while (lvl.length() < 6)
            {
                lvl = " " + lvl;
            }
            return lvl;
        }
    }

    public int getIntDspVal(short value)
    {
        // If mSignal matches none of the four signal kinds, waarde stays 0 and the method returns
        // 0.
        float waarde = 0;
        if ((mSignal == Sensors.SIGNAL_0_5V) || (mSignal == Sensors.SIGNAL_0_10V))
        {
            waarde = ((mMax - mMin) / 1023f) * value + mMin;
        }
        else if (mSignal == Sensors.SIGNAL_0_20mA)
        {
            waarde = ((mMax - mMin) / 900f) * value + mMin;
        }
        if (mSignal == Sensors.SIGNAL_4_20mA) // 180.. 900 = 0 .. 90 graden
        {
            // 180 maps to mMin and 900 to mMax; with 0 to 100, a value of 540 gives 100/720*360 =
            // 50.
            waarde = ((mMax - mMin) / 720f) * (value - 180) + mMin;
        }

        int intval;
        if (mDecimals == 2) // Tweemaal decimaal
        {
            // The value is scaled by 10 or 100 before rounding so getLvlString can split off the
            // decimal digits.
            intval = Math.round(waarde * 100);
        }
        else if (mDecimals == 1) // Eenmaal decimaal
        {
            intval = Math.round(waarde * 10);
        }
        else
        {
            intval = Math.round(waarde); // Geen decimaal
        }
        return intval;
    }
}
