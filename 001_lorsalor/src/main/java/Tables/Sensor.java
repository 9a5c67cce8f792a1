/*
 * Holds a sensor's configuration and its last known readings: name, type, central and function and
 * ld arrays, value range, unit and decimals. It also has writable level, mode, preset, target and
 * value fields. getModeString turns the current mode into a display label for temperature-type
 * sensors.
 */
package Tables;

import lorsalor.NbtConstants;

public class Sensor
{

	/**
	 * This shorter form leaves mMin, mMax, mDecimals and mSignal at 0 and mUnit null.
	 */
	public Sensor(String name, int type, int cen, int fnc[], int ld1[], int ld2[], int ld3[])
	{
		mName = name;
		mType = type;
		mCen = cen;
		mFnc = fnc;
		mLd1 = ld1;
		mLd2 = ld2;
		mLd3 = ld3;
	}
	public Sensor(String name, int type, int cen, int fnc[], int ld1[], int ld2[], int ld3[], float min, float max, String unit, int dec, int sign)
	{
		mName = name;
		mType = type;
		mCen = cen;
		mFnc = fnc;
		mLd1 = ld1;
		mLd2 = ld2;
		mLd3 = ld3;
		mMin = min;
		mMax = max;
		mUnit = unit;
		mDecimals = dec;
		mSignal = sign;
	}
	public String getModeString()
	{
		// Only TEMP, AIRZ and DAIKIN types have a mode label; any other type gives an empty
		// string, and an unrecognised mode gives "MODE".
		if(mType == NbtConstants.TEMP || mType == NbtConstants.AIRZ || mType == NbtConstants.DAIKIN)
		{
			switch(mMode)
			{
			case NbtConstants.FNC_TEMPAUTO:
				return "AUTO";

			case NbtConstants.FNC_TEMPHEAT:
				return "HEAT";

			case NbtConstants.FNC_TEMPCOOL:
				return "COOL";

			case NbtConstants.FNC_TEMPHEATP:
				return "HEAT +";

			case NbtConstants.FNC_TEMPVENT:
				return "VENT";

			case NbtConstants.FNC_TEMPSTOP:
				return "STOP";

			default:
				return "MODE";
			}
		} else
		{
			return "";
		}
	}

	public String mName;
	public int mType;
	public int mFnc[];
	public int mLd1[];
	public int mLd2[];
	public int mLd3[];
	public int mCen;
	public int mDecimals;
	public int mSignal;
	public String mUnit;
	public float mMin;
	public float mMax;
	public int mLevel;
	public int mMode;
	public int mPreset;
	public double mTarget;
	public double mValue;
	public boolean mProtection;
}
