/*
 * A humidity sensor that restores its settings from backup and switches its first heat function
 * set on or off with hysteresis around the target.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Sensors;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import lorsalor.UByte;

public class VochtSensor extends Sensor
{

  public VochtSensor(byte cen,String dname,short dnbr)
  {
		super();
		name=dname;
		
		adr=new TTAddress(cen,TTDevs.SENSOR,dnbr);
		mType=Sensors.VOCHT;
		mActPreset=Actions.TEMPDAG;
		mPower=true;

		// Backup is read only for sensors on this CPU, and a record is used only when its first
		// byte matches the sensor type.
		if (adr.centrale==TDSMain.cu.cpu)
		{
			byte[] temp=TDSMain.cu.mBackUp.get(adr);
			if (temp!=null)
			{
				if (temp[0]==mType)
				{
					mActPreset = temp[1];
					mMode = temp[2];
					mSpeedMode = temp[3];
					if (temp[4]==0) mPower = false;
					// Two unsigned bytes in high-byte-first order; for example, 1 and 44 give 300.
					mORTarget = (short) (UByte.ByteToShort(temp[5])*256 + UByte.ByteToShort( temp[6]));
					mDirection = temp[7];
				}
			}
			else
			{
				TDSMain.cu.log.Log(1,"No backup found for vochtsensor: "+name);
			}
		}
  }

  public String getLvlString(short value) {
	synchronized (this) {
          // Values from MAX_SENS upward are error codes; values between 101 and MAX_SENS cannot
          // occur.
          if (value>=Sensors.MAX_SENS) return ErrorString(value)+" "; //Error in sensor
          if (value>100) return "error "; //niet bestaande waarde
          
          // Right-aligned to six characters, so 45 becomes "   45%".
          String lvl=""+value+"%";
          while (lvl.length()<6) lvl=" "+lvl;
          return lvl;
	}
  }

  

  protected boolean CheckOutput() { //Checks the Vocht sensor. Returns false if there is no output.
	// With no heat function set it returns false and switches nothing.
	if (mHeat.size()==0) { return false; }
	getTarget();
	if (niveau>100) ((TTFncSet)(mHeat.get(0))).Activate(0);
	else
	{
		// For example, with a target of 60 and HysHum 5, the output switches on below 55 and off
		// at 65 or above; in between it stays as it was.
		if (niveau<mPrevTarget-Globals.HysHum) 
		{
			((TTFncSet)(mHeat.get(0))).Activate(255);
		}
		else
		{
			if (niveau>=mPrevTarget+Globals.HysHum)
			{
				((TTFncSet)(mHeat.get(0))).Activate(0);
			}
		}
	}
	return true;
  }

	public int getSensMax()
	{
		return 100;
	}
}
