/*
 * Holds system-wide settings as static fields, read and set from elsewhere, and decides which
 * button event counts as a long press.
 */
package Main;

import IxsaZa.TTFncSet;

import java.awt.Color;

public class Globals
{
    static public byte Verwarming;
    static public byte Koeling;
    static public short AnalogDelta;
    static public short DeltaHeatCool;
    static public short VriesTemp;
    static public byte HysHum;
    static public byte HysLux;
    static public byte OuptWait;
    static public byte DlaLong;
    static public byte FadeIn;
    static public byte FadeOut;
    static public byte TempScale = 1;
    static public boolean AutoZomerTijd;
    static public byte[] IdCode = new byte[6];
    static public TTFncSet mFncSet;
    static public Color[] mColors = { null, null, null, null, null, null, null, null, null, null };

    /**
     * With DlaLong at 4 or less the press event itself counts as long; above 4 only the very-long
     * event does, so DlaLong 6 gives false for true and true for false.
     */
    static public boolean IsLongPress(boolean lang)
    {
        if (lang && (Globals.DlaLong <= 4))
            return true;
        if (!lang && (Globals.DlaLong > 4))
            return true;
        return false;
    }
}
