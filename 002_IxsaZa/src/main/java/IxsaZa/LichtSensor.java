package IxsaZa;

import Constants.Actions;
import Constants.LuxStrings;
import Constants.Sensors;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import lorsalor.UByte;

/**
 * This class describes a light sensor.
 * Its values range from 0 to 200.
 */

public class LichtSensor extends Sensor
{

	/**
	 * Creates a light sensor; on its own central unit the state
	 * is restored from the backup
	 */

	public LichtSensor(byte cen, String dname, short dnbr, byte type)
	{
		// Backup entries are only used when their first byte is 3, 4 or 5; otherwise preset 26 and
		// power on stay as the defaults.
		this.name = dname;
		adr = new TTAddress(cen, TTDevs.SENSOR, dnbr);
		mType = type;
		mActPreset = Actions.TEMPDAG;
		mPower = true;
		if(adr.centrale == TDSMain.cu.cpu)
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if(temp != null)
			{
				if(((temp[0] == Sensors.DARK)||	(temp[0] == Sensors.DIM)||(temp[0] == Sensors.SUN)))
				{	
					mActPreset = temp[1];
					mMode = temp[2];
					mSpeedMode = temp[3];
					if(temp[4] == 0)
					mPower = false;
		   			// Two unsigned bytes, high byte first: temp[5] = 1 and temp[6] = 44 give 256 +
		   			// 44 = 300.
		   			mORTarget = (short)((UByte.ByteToShort(temp[5]) * 256) +
										UByte.ByteToShort(temp[6]));
					mDirection = temp[7];
				}		
			}else
				TDSMain.cu.log.Log(1, "No backup found for lightsensor: " +name);
		}
}
	
	/**
	 * This method gets the representation string as used in the GUI
	 * Overrides getLvlString in Sensor
	 * @param value, the input received
	 */
	 public String getLvlString(short value)
	{synchronized(this)
		{
			// Codes from 0x3F00 up are checked first so they are shown as errors and not as plain
			// "error".
			if (value >=Sensors.MAX_SENS) return ErrorString(value) +" ";
			if (value > 200) return "error ";
			if (value <0) return "fault ";
		// The checks above keep the index within 0..200.
		return LuxStrings.luxStr[value];
		}
	}

	/**
	 * This method is called from the task associated with the sensor
	 * when outputs should be checked against the target level.
	 * It should therefore only be called in on-central-unit sensors
	 */

	protected boolean CheckOutput()
	{if(mHeat.size() == 0) return false;
		//	 calculate output
		synchronized(this)
		{ getTarget();

			// Between target - HysLux and target + HysLux the output is left as it is. With target
			// 100 and HysLux 5 it turns on below 95 and off from 105.
			if(niveau > 200)
			((TTFncSet) mHeat.get(0)).Activate(0);
			else
			if (niveau < (mPrevTarget - Globals.HysLux))
				((TTFncSet) mHeat.get(0)).Activate(255);
			else if (niveau >= (mPrevTarget + Globals.HysLux))
				((TTFncSet) mHeat.get(0)).Activate(0);
		}
		
		return true;
	}

	/**
	 * This method gets the maximal value the sensor can return
	 * @return the maximal value
	 */
	public int getSensMax()
	{
		return 200;
	}

}
