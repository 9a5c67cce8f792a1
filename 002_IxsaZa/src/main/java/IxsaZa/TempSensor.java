/*
 * Models a thermostat-style temperature sensor and drives its heating and cooling outputs. It
 * holds a measured level in tenths of a kelvin, a day, night or standby preset or an overrule
 * target, a mode and a fan speed. Do, UpdateSetting and UpdateSettings change these settings, and
 * getTarget turns them into the active target and the cooling flag. StartThread then either sends
 * the state over the bus for Daikin units, does nothing for AIRZ units, or runs CheckOutput on a
 * worker thread. CheckOutput switches the outputs in mHeat or mCool, using the timed sleeps of
 * DoPWM when a cycle time is set. Shared fields are guarded by synchronized(this), and one-byte
 * bus values use half-kelvin steps.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.Sensors;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.Centrale;

import VelleTec.BusCommands;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves as its own Runnable: the thread started in StartThread calls run, which repeats
 * CheckOutput until it returns false.
 */
public class TempSensor extends Sensor implements Runnable {
	/**
	 * Factor from seconds to the milliseconds that Thread.sleep takes in DoPWM.
	 */
	private final int MILLISECONDS = 1000;
	Thread mainThread;
	/**
	 * Worker thread running run(); StartThread replaces it with a new thread only once the old one
	 * is no longer alive.
	 */
	Thread timer;
	/**
	 * Seconds the PWM output stays on in one cycle; set in SwitchOutputOn and capped to the cycle
	 * length in DoPWM.
	 */
	int OnTime;
	/**
	 * PWM cycle length in minutes, taken from the global heating or cooling value; DoPWM
	 * multiplies it by 60 to get seconds.
	 */
	int CycleTime;
	/**
	 * Set by a forced StartThread before it interrupts the worker, so that DoPWM returns false
	 * after its sleep and the run loop ends, letting a new worker recalculate.
	 */
	boolean RecalNeeded = false;
	/**
	 * Set by Stop; DoPWM checks it after each sleep and then returns false, which ends the worker
	 * loop.
	 */
	boolean mStopTime = false;
	
	
	
	/**
	 * Starts in auto mode, day preset, auto fan speed, power on and with no reading. The backup is
	 * consulted only for a sensor owned by this central unit, and used only when its first byte
	 * matches the sensor type.
	 */
	public TempSensor(byte cen, String dname, short dnbr,byte type,byte index) {
		name = dname;
		niveau = Sensors.ERROR_NODATA;

		adr = new TTAddress(cen,TTDevs.SENSOR,dnbr);
		
		mType = type;
		mIndex = index;
		
		mMode = Actions.TEMPAUTO;
		mActPreset = Actions.TEMPDAG;
		mSpeedMode = Actions.TEMPSPAUTO;
		mPower = true;
		
		if(adr.centrale == TDSMain.cu.cpu) {
			byte temp[] = TDSMain.cu.mBackUp.get(adr);
			if(temp != null) {
				if(temp[0] == mType) {  // only restore when right sensor type
					mActPreset = temp[1];
					mMode = temp[2];


					mSpeedMode = temp[3];


					if(temp[4] == 0)
						mPower = false;
					else
						mPower = true;
					
					// Target is stored big-endian in bytes 5 and 6, e.g. 0x0B and 0x0E give
					// 11*256+14 = 2830 (10.0 degrees C). A negative result is handled as a
					// one-byte TDS code: its low byte goes through getValueFromTDSByte instead.
					short TDS = (short) ((UByte.ByteToShort(temp[5]) * 256) + UByte.ByteToShort(temp[6]));
					if(TDS < 0) TDS = getValueFromTDSByte((byte) TDS,false);
					// Overrule, previous and displayed targets all start at the restored value, so
					// the first getTarget keeps it.
					mORTarget = TDS;
					mPrevTarget = TDS;
					mDisplayTarget = TDS;
					mDirection = temp[7];
				}
			}
			else { // no backup for thermostaat found
				TDSMain.cu.log.Log(1,"No backup found for tempsensor: " + name);
			}
		}
	}
	/**
	 * Builds a 16-character display line. Columns 0-4 hold OFF, 'win' for protection, or the
	 * target with a marker, and columns 6-9 hold the mode name and fan speed. The current level is
	 * written from column 15 minus its length, so a four-character value starts at column 11.
	 */
	public String getSensVal16() {
		synchronized(this) {
			char line[] = new char[16];
			for(int i=0;i<16;i++) line[i] = ' ';  /* Init to spaces */

			// The left part is filled only when a heat or cool action is configured, or for AIRZ
			// and Daikin; otherwise the line holds only the level.
			if((mHAction != 0) || (mCAction != 0) || (mType == Sensors.AIRZ) || (mType == Sensors.Daikin)) {
				if(!mPower) {
					line[0] = ' ';
					line[1] = 'O';
					line[2] = 'F';
					line[3] = 'F';
					line[4] = ' ';
				}
				else if(mProtection) {
					line[0] = ' ';
					line[1] = 'w';
					line[2] = 'i';
					line[3] = 'n';
					line[4] = ' ';
				}
				else {
					// Shows mPrevTarget from the last getTarget. In auto mode '*' marks cooling
					// and '+' heating; any other mode gets '~' in front and character 127 after
					// the value.
					addString(line,TempSensor.this.getLvlString(mPrevTarget),1);
					if(mMode == Actions.TEMPAUTO) {
						if(mCooling) line[0] = '*';
						else line[0] = '+';
					}
					else {
						line[0] = '~';
						line[5] = 127;
					}
				}

				if(mMode == Actions.TEMPAUTO) {
					addString(line,"AUTO",6);
				}
				else if(mMode == Actions.TEMPSTOP) {
					addString(line,"STOP",6);				
				}
				else if(mMode == Actions.TEMPVENT) {
					addString(line,"VENT",6);
				}
				else if(mMode == Actions.TEMPHEAT) {
					addString(line,"HEAT",6);
				}
				else if(mMode == Actions.TEMPHEATP) {
					addString(line,"HEA+",6);
				}
				else if(mMode == Actions.TEMPCOOL) {
					addString(line,"COOL",6);
				}
				// With a fan-speed output, "SPA" overwrites columns 7-9 and keeps only the mode's
				// first letter in column 6. A fixed speed then replaces the 'A' with 1, 2 or 3,
				// e.g. HEAT at low speed becomes HSP1.
				if((mHAction == TTDevs.SPEEDAND) || (mHAction == TTDevs.SPEEDOR) || (mCAction == TTDevs.SPEEDAND) || (mCAction == TTDevs.SPEEDOR) || (mType == Sensors.Daikin)) {
					addString(line,"SPA",7);
					if(mSpeedMode == Actions.TEMPSPLOW) line[9] = '1';
					else if(mSpeedMode == Actions.TEMPSPMED) line[9] = '2';
					else if(mSpeedMode == Actions.TEMPSPHIGH) line[9] = '3';
				}
			}
			String valuestr = getLvlString(niveau);
			addString(line,valuestr,15-valuestr.length());

			return (new String(line));
		}
	}

	/**
	 * Normalises the mode for the sensor type and picks the target from the overrule or the active
	 * preset. It then decides whether to cool, and forces the frost target when the level is below
	 * the frost limit, a window button is pressed or power is off. It writes mDisplayTarget,
	 * mPrevTarget and mCooling and may rewrite mMode, mActPreset and mORTarget, so every settings
	 * or level change calls it.
	 */
	public short getTarget() {
		synchronized(this) {
			short target = 0,test = 0;
			boolean koelen = true;
			short state = niveau;
			// A zero heat/cool gap turns auto into cool for every sensor type.
			if(Globals.DeltaHeatCool == 0) { // no auto
				if(mMode == Actions.TEMPAUTO) mMode = Actions.TEMPCOOL;
			}
			if(mType == Sensors.TEMP) { // combi   auto 5e, cool 60, heat 5f heat+ 6b vent 69
				if((mMode == Actions.TEMPHEATP) || (mMode == Actions.TEMPVENT))  // can't have heat+ or vent
					mMode = Actions.TEMPHEAT; // then heat
				// When a combi has neither a cool nor a heat action, the first test wins and the
				// mode ends as heat.
				if(mCAction == 0) { // combi can't cool
					mMode = Actions.TEMPHEAT;
				}
				else if(mHAction == 0) { // combi can't heat
					mMode = Actions.TEMPCOOL;
				}
			}
			else if(mType == Sensors.Daikin) {
				if((mMode == Actions.TEMPHEATP) || (mMode == Actions.TEMPSTOP)) { // only VENT,AUTO,HEAT,COOL
					mMode = Actions.TEMPHEAT;

				}
				if(mSpeedMode == Actions.TEMPSPMED) mSpeedMode = Actions.TEMPSPHIGH;  // only 1 or 3 or auto
			}
			else {  // only cool or heat
				if(mMode == Actions.TEMPAUTO) mMode = Actions.TEMPCOOL;   // so no AUTO
			}


			mProtection = false;
			// An overrule is clamped between the frost limit and 3030 (30.0 degrees C). It also
			// sets the preset to 0, so the preset checks below no longer match day, night or
			// standby.
			if(mORTarget != 0) {           /* is there an overrule */
				if(mORTarget > 3030) mORTarget = 3030;
				if(mORTarget < Globals.VriesTemp) mORTarget = Globals.VriesTemp;
				target = mORTarget;
				mActPreset = 0;
			}
			else {
				// Night and frost never cool, and standby heats to mDay minus mStandby. Any other
				// preset value falls back to frost with protection on.
				switch(mActPreset) {
				case Actions.TEMPNACHT:
					target = mNight;
					koelen = false;
					break;
				case Actions.TEMPDAG:
					target = mDay;
					break;
				case Actions.TEMPSTANDBY:
					target = (short) (mDay - mStandby);
					break;
				default:
					mActPreset = Actions.TEMPFROST;
				target = Globals.VriesTemp;
				koelen = false;
				mProtection=true;
				break;
				}

			}
			// Heat modes never cool. In auto, cooling stays only when the level is valid, the
			// preset is not night, and the level has reached the day or overrule target plus the
			// gap, plus mStandby for standby. Example: day 2930, gap 20 gives test 2950, so a
			// level of 2940 heats and 2955 cools. Cool, vent and stop modes keep cooling whenever
			// the preset allows it.
			if(koelen) {
				if((mMode == Actions.TEMPHEAT) || (mMode == Actions.TEMPHEATP)) // heat or heat+
					koelen = false;  // then no cooling
				else if(mMode == Actions.TEMPAUTO) {
					if(mORTarget != 0) test = (short) (mORTarget + Globals.DeltaHeatCool);
					else test = (short) (mDay + Globals.DeltaHeatCool);
					if((state > Sensors.MAX_TEMP) || (mActPreset == Actions.TEMPNACHT) || ((mActPreset == Actions.TEMPSTANDBY) && (niveau < (test+mStandby))) ||
							(niveau < test)) {
						koelen = false;    // no cooling needed in auto
					}
				}
			}
			// The cooling target is the heating base raised by the gap, and standby adds mStandby
			// instead of subtracting it. E.g. day 2930, gap 20 gives 2950; with standby 30 it
			// gives 2980.
			if(koelen) {       // add cooling
				// add only koeldelta of wanted target temp
				if(mORTarget != 0) target = mORTarget;
				else {
					switch(mActPreset) {
					case Actions.TEMPDAG:
						target = mDay;
						break;
					case Actions.TEMPSTANDBY:
						target = (short) (mDay + mStandby);
						break;
					}
				}
				target += Globals.DeltaHeatCool;
			}
			// Below the frost limit the sensor always heats, and a target under the limit is
			// raised to it with protection set.
			if(niveau < Globals.VriesTemp) {
				koelen = false;
				if(target < Globals.VriesTemp) {
					target = Globals.VriesTemp;
					mProtection = true;
				}
			}
			
			// Saved before the window and power checks, so it keeps the wanted target while those
			// checks force frost.
			mDisplayTarget = target;
			
			test = 1;
			// test stays 1 when there are no window buttons or none is pressed. Any pressed
			// button, like power off, forces the frost target, heating and protection.
			for (Enumeration e = mWindowButtons.elements(); e.hasMoreElements();) 
			{
				test = 1;
				Button bb = (Button)e.nextElement();      
				if(bb.mPressed) {
					test = 0;
					break;
				}
			}
			if((test == 0) || (mPower == false)) {
				target = Globals.VriesTemp;
				koelen = false;
				mProtection = true;
			}


			if(mCooling != koelen) { // cooling or heating need to be switched
				mCooling = koelen;
			}
			mPrevTarget = target;
			return(target);
		}
	}

	/**
	 * Packs tenths of a kelvin into one byte of half-kelvin steps offset by 466; delta values skip
	 * the offset. E.g. 2930/5 = 586, minus 466 gives 120. The cast truncates toward zero, and a
	 * result above 255 wraps in the byte cast. The two error codes pass through as their low byte.
	 */
	public byte getValueAsTDSByte(short value, boolean delta) {
		if((value == Sensors.ERROR_NODATA) || (value == Sensors.ERROR_NOSENS)) return((byte) value);
		byte TDS = 0;
		if(delta) TDS = (byte) (value / 5.0);
		else	TDS = (byte) ((value / 5.0) - 466.0 );
		return(TDS);
	}

	/**
	 * Reverse of getValueAsTDSByte, reading the byte as unsigned, with the four top byte values
	 * reserved for error codes. E.g. 120 gives (120+466)*5 = 2930, and as a delta 6 gives 30.
	 */
	public short getValueFromTDSByte(byte value, boolean delta) {
		if(value == (byte)0xff) return(Sensors.ERROR_NODATA);
		if(value == (byte)0xfe) return(Sensors.ERROR_NOSENS);
		if(value == (byte)0xfd) return(Sensors.ERROR_ERROR);
		if(value == (byte)0xfc) return(Sensors.ERROR_NOPOWER);
		short val = 0;
		if(delta)	val = (short) (UByte.ByteToShort(value) * 5);
		else	val = (short) ((UByte.ByteToShort(value) + 466) * 5);
		return(val);
	}

	/**
	 * Formats tenths of a kelvin as degrees with one decimal, in Fahrenheit when TempScale is 2,
	 * padded left to four characters. E.g. 2955 gives 22.5, or 72.5 in Fahrenheit. Values at or
	 * above MAX_SENS become error text, and those above MAX_TEMP become "error".
	 */
	public String getLvlString(short shortval) {
		int value = shortval;
		// The short is read as unsigned, so error codes stored as negative shorts still reach the
		// MAX_SENS test.
		if(value < 0) value += 65536;  // for unsigned
		synchronized(this) {
			if( value >= Sensors.MAX_SENS) {
				return(ErrorString(value));
			}
			if(value > Sensors.MAX_TEMP || value < 0) return("error");
			String lvl = "";
			double val = (value / 10.0) - 273.0;
			if(Globals.TempScale == 2) {
				val = (val * 1.8) + 32.0 ;
			}
			double tempval = Math.round(val * 10.0);
			int tempval2 = (int) Math.abs(tempval);
			// Both parts come from the rounded value, and the sign is written apart, so -0.5 keeps
			// its minus.
			lvl = (tempval < 0 ? "-" : "") + (tempval2 / 10) +  "." + (tempval2 % 10);

			// Results longer than four characters, such as 100.5 or -10.5, fall back to the
			// truncated whole number, e.g. "-10".
			if(lvl.length() > 4) {
				lvl = (int) val + "";
			}

			while(lvl.length() < 4) lvl = " " + lvl;
			return(lvl);
		}
	}

	/**
	 * Builds the payload of a bus report. For ExtReport, info 0x40 gives a 9-byte block with day
	 * and night as big-endian shorts plus standby, and any other info gives a 12-byte status
	 * block. Other commands give the info byte, the device number minus one, and then one TDS
	 * byte, or three setting bytes for 0x40. An info value not listed leaves mess[2] at 0.
	 */
	public byte[] GetMsgData(byte cmd,byte info) {
		byte mess[];
		if(cmd == BusCommands.ExtReport) {
			if(info == 0x40) {
				mess = new byte[9];
				mess[0] = 0x40;
				// The central number fills the high nibble and the device number's top bits the
				// low nibble, e.g. central 2 and number 0x105 give 0x21 then 0x05.
				mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xff00) >> 8));
				mess[2] = (byte) (adr.number & 0xff);
				mess[3] = mError;
				mess[4] = (byte) ((mDay & 0xff00) >> 8); // temp value
				mess[5] = (byte) (mDay & 0x00ff);
				mess[6] = (byte) ((mNight & 0xff00) >> 8); // temp value
				mess[7] = (byte) (mNight & 0x00ff);
				mess[8] = mStandby;
			}
			else {
				mess = new byte[12];
				mess[0] = TTDevs.SENSOR;
				mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xff00) >> 8));
				mess[2] = (byte) (adr.number & 0xff);
				mess[3] = mError;
				mess[4] = (byte) ((niveau & 0xff00) >> 8); // temp value
				mess[5] = (byte) (niveau & 0x00ff);
				mess[6] = (byte) ((mPrevTarget & 0xff00) >> 8); // temp value
				mess[7] = (byte) (mPrevTarget & 0x00ff);
				mess[8] = mActPreset;
				mess[9] = getSetting();
				mess[10] = mPrevAction;
				mess[11] = mDirection;
			}
		}
		else {
			if(info == 0x40) mess = new byte[5];
			else mess = new byte[3];
			mess[0] = info;
			mess[1] = (byte) (adr.number-1);

			if(info == 0x14) {
				mess[2] = getValueAsTDSByte(niveau,false);
			}
			else if(info == 0x15) {  // targettemp
				mess[2] = getValueAsTDSByte(mPrevTarget,false);
			}
			else if(info == 0x40) {
				mess[2] = mActPreset;
				mess[3] = getSetting();
				mess[4] = mPrevAction;
			}
			else if(info == 0x1d) {
				mess[2] = getValueAsTDSByte(mDay,false);  // day
			}
			else if(info == 0x1b) {
				mess[2] = getValueAsTDSByte(mNight,false);  // night
			}
			else if(info == 0x58) {
				mess[2] = getValueAsTDSByte(mStandby,true);
			}
		}
		return(mess);
	}


	/**
	 * Applies one action. For a sensor on another central unit it only forwards the call and
	 * returns whether toestand is -1. Locally, cmd 0, 3 and 6 put a setting back to a base state,
	 * 1 toggles it, and 2, 5, 7 and 0xff set it. Target steps, presets and setpoints are handled
	 * only for cmd 1, 2, 5, 7 and 0xff. Afterwards it recalculates, sends changes to AIRZ or
	 * Daikin units, notifies parents, pushes a backup and forces a restart of the output
	 * calculation.
	 */
	public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data) {

		int toUpdate = 0;
		if(adr.centrale != TDSMain.cu.cpu) {
			TDSMain.cu.log.Log(5," Activate device " + adr.fnc + ":" + adr.number + " " + " on central unit " + adr.centrale);
			Centrale curcen = (Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale));
			curcen.Do(adr,cmd,act,lvl,opt,data);

			if(toestand == -1)
				return(true);
			else
				return(false);
		}
		TDSMain.cu.log.Log(5,"Temp Sensor Do " + cmd + " " + act + " " + lvl + " " + opt);
		synchronized(this) {
			// With cmd 2, up and down select the day and night presets, handled in the default
			// branch, instead of stepping the target.
			if(cmd == 2) {
				if(act == Actions.TEMPUP) act = Actions.TEMPDAG;
				else if(act == Actions.TEMPDOWN) act = Actions.TEMPNACHT;
			}

			// Snapshots taken before the change; after getTarget they decide which update flags
			// and bus messages go out.
			byte OldSetting = getSetting();
			byte OldPres = mActPreset;
			short OldTarg = mPrevTarget;
			byte OldDirection = mDirection;

			switch(act) {
			case Actions.TEMPDIRSWING:
			case Actions.TEMPDIR0:
			case Actions.TEMPDIR1:
			case Actions.TEMPDIR2:
			case Actions.TEMPDIR3:
			case Actions.TEMPDIR4:
			case Actions.TEMPDIR5:
			case Actions.TEMPDIR6:
			case Actions.TEMPDAYNIGHT:
			case Actions.TEMPSPAUTO:
			case Actions.TEMPDAYSTANDBY:
			case Actions.TEMPSTANDBYNIGHT:
			case Actions.TEMPAUTO:
			case Actions.TEMPHEAT:
			case Actions.TEMPCOOL:
			case Actions.TEMPSPLOW:
			case Actions.TEMPSPMED:
			case Actions.TEMPSPHIGH:
			case Actions.TEMPONOFF:
			case Actions.TEMPVENT:
			case Actions.TEMPSTOP:
			case Actions.TEMPHEATP:
				switch(cmd) {
				case 0:
				case 3:
				case 6:
					switch(act) {
					case Actions.TEMPDIRSWING:
					case Actions.TEMPDIR0:
					case Actions.TEMPDIR1:
					case Actions.TEMPDIR2:
					case Actions.TEMPDIR3:
					case Actions.TEMPDIR4:
					case Actions.TEMPDIR5:
					case Actions.TEMPDIR6:
						mSpeedMode = -1;
						break;
					case Actions.TEMPDAYNIGHT:
					case Actions.TEMPSTANDBYNIGHT:            /* Night	*/
						mORTarget = 0;
						mActPreset = Actions.TEMPNACHT;
						break;
					case Actions.TEMPSPAUTO:
					case Actions.TEMPSPLOW:
					case Actions.TEMPSPMED:
					case Actions.TEMPSPHIGH:
						mSpeedMode = Actions.TEMPSPAUTO;
						break;
					case Actions.TEMPDAYSTANDBY:
						mORTarget = 0;
						mActPreset = Actions.TEMPSTANDBY;
						break;
					case Actions.TEMPAUTO:
					case Actions.TEMPSTOP:
						mMode = act;
						break;
					case Actions.TEMPHEAT:
					case Actions.TEMPCOOL:
					case Actions.TEMPVENT:
					case Actions.TEMPHEATP:
						// Under a reset, any heat, cool, vent or heat+ returns an AIRZ unit to
						// stop and any other type to auto.
						if(mType == Sensors.AIRZ) mMode = Actions.TEMPSTOP;
						else mMode = Actions.TEMPAUTO;
						break;
					case Actions.TEMPONOFF:           /* power	*/
						mPower = false;
						break;
					}
					break;
				case 1:
					switch(act) {
					case Actions.TEMPDIRSWING:
					case Actions.TEMPDIR0:
					case Actions.TEMPDIR1:
					case Actions.TEMPDIR2:
					case Actions.TEMPDIR3:
					case Actions.TEMPDIR4:
					case Actions.TEMPDIR5:
					case Actions.TEMPDIR6:
						// Choosing the direction already active clears it to -1.
						if(mDirection == act) mDirection = -1;
						else mDirection = act;
						break;
					case Actions.TEMPDAYNIGHT:
						// Toggles day to night; from an overrule or any other preset it goes to
						// day.
						if(mORTarget == 0 && mActPreset == Actions.TEMPDAG)
							mActPreset = Actions.TEMPNACHT;
						else
							mActPreset = Actions.TEMPDAG;
						mORTarget = 0;
						break;
					case Actions.TEMPSPAUTO:
					case Actions.TEMPSPLOW:
					case Actions.TEMPSPMED:
					case Actions.TEMPSPHIGH:
						// Choosing the active speed again returns to auto speed.
						if(mSpeedMode == act) mSpeedMode = Actions.TEMPSPAUTO;
						else mSpeedMode = act;
						break;
					case Actions.TEMPDAYSTANDBY:
						if(mORTarget == 0 && mActPreset == Actions.TEMPDAG)
							mActPreset = Actions.TEMPSTANDBY;
						else
							mActPreset = Actions.TEMPDAG;
						mORTarget = 0;
						break;
					case Actions.TEMPSTANDBYNIGHT:
						if(mORTarget == 0 && mActPreset == Actions.TEMPSTANDBY)
							mActPreset = Actions.TEMPNACHT;
						else
							mActPreset = Actions.TEMPSTANDBY;
						mORTarget = 0;
						break;
					case Actions.TEMPAUTO:
					case Actions.TEMPSTOP:
						mMode = act;
						break;
					case Actions.TEMPHEAT:
					case Actions.TEMPCOOL:
					case Actions.TEMPVENT:
					case Actions.TEMPHEATP:
						// Choosing the active mode again returns to stop on AIRZ and to auto
						// elsewhere.
						if(mMode == act) {
							if(mType == Sensors.AIRZ) mMode = Actions.TEMPSTOP;
							else mMode = Actions.TEMPAUTO;
						}
						else mMode = act;
						break;
					case Actions.TEMPONOFF:           /* power toggle	*/
						if(mPower == true) mPower = false;
						else mPower=true;
						break;
					}
					break;
				case 2:
				case 5:
				case 7:
				case 0xff:
					switch(act) {
					case Actions.TEMPDIRSWING:
					case Actions.TEMPDIR0:
					case Actions.TEMPDIR1:
					case Actions.TEMPDIR2:
					case Actions.TEMPDIR3:
					case Actions.TEMPDIR4:
					case Actions.TEMPDIR5:
					case Actions.TEMPDIR6:
						mDirection = act;
						break;
					case Actions.TEMPDAYNIGHT:
					case Actions.TEMPDAYSTANDBY:
						mORTarget = 0;
						mActPreset = Actions.TEMPDAG;
						break;
					case Actions.TEMPSPAUTO:
					case Actions.TEMPSPLOW:
					case Actions.TEMPSPMED:
					case Actions.TEMPSPHIGH:
						mSpeedMode = act;
						break;
					case Actions.TEMPSTANDBYNIGHT:
						mORTarget = 0;
						mActPreset = Actions.TEMPNACHT;
						break;
					case Actions.TEMPAUTO:
					case Actions.TEMPHEAT:
					case Actions.TEMPCOOL:
					case Actions.TEMPVENT:
					case Actions.TEMPSTOP:
					case Actions.TEMPHEATP:
						mMode = act;
						break;
					case Actions.TEMPONOFF:           /* power set	*/
						if(lvl == 0) mPower = false;
						else mPower=true;
						break;
					}
					break;
				}
				break;
			default:
				switch(cmd) {
				case 1:
				case 2:
				case 5:
				case 7:
				case 0xff:
					switch(act) {
					case Actions.TEMPUP:           /* target up	*/
					case Actions.TEMPDOWN:           /* target down	*/
						{
							// getTarget runs first so mCooling and the clamped overrule are
							// current; nothing changes unless that target lies above 0 and below
							// MAX_TEMP.
							short CurTarg = getTarget();
							if(CurTarg > 0 && CurTarg < Sensors.MAX_TEMP) {
								if(mORTarget == 0) {  // start from the active preset
									if(mActPreset == Actions.TEMPDAG) mORTarget = mDay;
									else if(mActPreset == Actions.TEMPSTANDBY) {
										// Standby starts from the side in use: above the day value
										// while cooling, below it while heating.
										if(mCooling) mORTarget = (short) (mDay + mStandby);
										else mORTarget = (short) (mDay - mStandby);
									}
									else if(mActPreset == Actions.TEMPNACHT) mORTarget = mNight;
								}
								if(mORTarget != 0) {
									// Steps snap to multiples of 5 (half a degree). Up from 2933
									// gives 2935 and from 2935 gives 2940; down from 2933 gives
									// 2930 and from 2930 gives 2925. The getTarget call after the
									// switch clamps the result.
									int rest = mORTarget % 5;
									if(act == Actions.TEMPUP) mORTarget = (short) (mORTarget + 5 - rest);
									else if(rest == 0) mORTarget -= 5;
									else mORTarget -= rest;   // round down to a multiple of 5
								}
							}
						}
						break;
					case Actions.TEMPFROST:
					case Actions.TEMPNACHT:
					case Actions.TEMPDAG:
					case Actions.TEMPSTANDBY:
						// Choosing a preset drops any overrule.
						mORTarget = 0;
						mActPreset = act;
						break;
					case Actions.TEMPSETNACHT:
						toUpdate = toUpdate | GenCons.UPDATE_SENSNIGHTSET;
						// Night and day setpoints arrive as TDS bytes in lvl.
						mNight = getValueFromTDSByte(lvl,false);
						break;
					case Actions.TEMPSETDAG:
						toUpdate = toUpdate | GenCons.UPDATE_SENSDAYSET;				
						mDay = getValueFromTDSByte(lvl,false);
						break;
					case Actions.TEMPMODE:
						toUpdate = toUpdate | GenCons.UPDATE_SENSSETTING;
						// Mode cycles auto, cool, heat; after heat, AIRZ goes heat+, vent, stop
						// and Daikin goes vent, auto, while others return to auto. Stop goes to
						// auto, or to cool when the heat/cool gap is 0. Vent on other types stays
						// unchanged.
						switch(mMode) {
						case Actions.TEMPAUTO:
							mMode = Actions.TEMPCOOL;
							break;
						case Actions.TEMPHEAT:
							if(mType == Sensors.AIRZ) mMode = Actions.TEMPHEATP;
							else if(mType == Sensors.Daikin) mMode = Actions.TEMPVENT;
							else mMode = Actions.TEMPAUTO;
							break;
						case Actions.TEMPCOOL:
							mMode = Actions.TEMPHEAT;
							break;
						case Actions.TEMPVENT:
							if(mType == Sensors.AIRZ) {
								mMode = Actions.TEMPSTOP;
							}
							else if(mType == Sensors.Daikin) {
								mMode = Actions.TEMPAUTO;
							}
							break;
						case Actions.TEMPSTOP:
							if(Globals.DeltaHeatCool != 0)
								mMode = Actions.TEMPAUTO;
							else
								mMode = Actions.TEMPCOOL;
							break;
						case Actions.TEMPHEATP:
							mMode = Actions.TEMPVENT;
							break;
						}
						break;
					case Actions.TEMPSPEED:
						// Speed cycles auto, low, medium, high, auto; any other value, such as -1,
						// returns to auto.
						switch(mSpeedMode) {
						case Actions.TEMPSPAUTO:
							mSpeedMode = Actions.TEMPSPLOW;
							break;
						case Actions.TEMPSPLOW:
							mSpeedMode = Actions.TEMPSPMED;
							break;
						case Actions.TEMPSPMED:
							mSpeedMode = Actions.TEMPSPHIGH;
							break;
						default:
							mSpeedMode = Actions.TEMPSPAUTO;
						}
						break;
					case Actions.TEMPSETPRESET1_UPDOWN:		// day+
						toUpdate = toUpdate | GenCons.UPDATE_SENSDAYSET;				
						// Steps the day setpoint half a degree, down when lvl is 0 and up
						// otherwise, then clamps it between the frost limit and 3030.
						if(lvl  == 0)
							mDay -= 5;
						else
							mDay += 5;

						if(mDay > 3030) mDay = 3030;
						if(mDay < Globals.VriesTemp) mDay = Globals.VriesTemp;
						break;
					case Actions.TEMPSETPRESET2_UPDOWN:		// night+
						toUpdate = toUpdate | GenCons.UPDATE_SENSNIGHTSET;
						if(lvl  == 0)
							mNight -= 5;
						else
							mNight += 5;

						if(mNight > 3030) mNight = 3030;
						if(mNight < Globals.VriesTemp) mNight = Globals.VriesTemp;
						break;
					case Actions.TEMPSETPRESET3_UPDOWN:  // standby-
						toUpdate = toUpdate | GenCons.UPDATE_SENSSTANDBYSET;
						if(lvl == 0)
							mStandby -= 5;
						else
							mStandby += 5;

						// Standby offset is kept between 5 and 50, i.e. 0.5 to 5.0 degrees.
						if(mStandby > 50) mStandby = 50;
						if(mStandby < 5) mStandby = 5;
						break;
					case Actions.TEMPSETSTANDBY:		/* standby */
						toUpdate = toUpdate | GenCons.UPDATE_SENSSTANDBYSET;
						// Standby comes as a delta TDS byte, so lvl 6 gives 30 (3.0 degrees),
						// narrowed to a byte.
						mStandby = (byte) getValueFromTDSByte(lvl,true);
						break;
					}
					break;
				}
				break;
			}

			// Recalculates target and cooling so the snapshot comparisons see what the action
			// changed.
			getTarget();

			if(mPrevTarget != OldTarg) {
				toUpdate = toUpdate | GenCons.UPDATE_SENSTARGET;
				if(mType == Sensors.AIRZ) SendMsg(BusCommands.SensTarget,mIndex);
				if(mType == Sensors.Daikin)  SendMsg(BusCommands.SensTarget,mIndex);
			}
			if((OldSetting != getSetting()) || (OldPres != mActPreset) || (OldDirection != mDirection)) {
				toUpdate = toUpdate | GenCons.UPDATE_SENSSETTING;
				if(mType == Sensors.AIRZ) SendMsg(BusCommands.SensSetting,mIndex);
				// Daikin receives SensTarget for setting changes as well as target changes.
				if(mType == Sensors.Daikin) SendMsg(BusCommands.SensTarget,mIndex);
			}
		}
		// Runs outside the lock: parents are told, the state is backed up, and the output
		// calculation is forced to restart.
		UpdateParents((short)toUpdate);
		TDSMain.cu.mBackUp.push(this);
		StartThread(true);		// calculate new activity

		return(true);
	}


	/**
	 * Packs power, fan speed, protection and mode into one byte. Bit 7 means power off and bit 3
	 * protection. Bits 4-6 hold the speed (0x70 auto, 0x10, 0x20 or 0x40 fixed) only with a
	 * fan-speed output or on Daikin. Bits 0-2 hold the mode: 0 auto, 1 cool, 2 heat, 3 heat+, 4
	 * vent, 5 stop. E.g. power on, low speed and heat give 0x12; UpdateSetting decodes the same
	 * layout.
	 */
	public byte getSetting() {
		synchronized(this) {
			int b = 0;
			if(mPower == false)
				b |= 0x80;
			if((mHAction == TTDevs.SPEEDAND) || (mHAction == TTDevs.SPEEDOR) || (mCAction == TTDevs.SPEEDAND) || (mCAction == TTDevs.SPEEDOR) || (mType == Sensors.Daikin)) {
				switch(mSpeedMode) {
				case Actions.TEMPSPAUTO:  b |= 0x70; break;  // auto
				case Actions.TEMPSPLOW:  b |= 0x10; break;  // fan 1
				case Actions.TEMPSPMED:  b |= 0x20; break;  // fan 2
				case Actions.TEMPSPHIGH:  b |= 0x40; break;  // fan 3
				}
			}
			if(mProtection) b |= 0x08;

			switch(mMode) {
			case Actions.TEMPAUTO:
				b |= 0x00;
				break;
			case Actions.TEMPHEAT:
				b |= 0x02;
				break;
			case Actions.TEMPCOOL:
				b |= 0x01;
				break;
			case Actions.TEMPVENT:
				b |= 0x04;
				break;
			case Actions.TEMPSTOP:
				b |= 0x05;
				break;
			case Actions.TEMPHEATP:
				b |= 0x03;
				break;
			}
			return((byte)b);
		}
	}

	/**
	 * Reports the outputs that are on as a byte and stores it in mPrevAction; AIRZ and Daikin
	 * return the stored value unchanged. Cooling sets bit 7 and uses bits 4-6, heating sets bit 3
	 * and uses bits 0-2. Multi-level outputs give one bit per active stage, e.g. heating with
	 * stages 1 and 2 on gives 8+1+2 = 11.
	 */
	public byte getAction() {
		if((mType == Sensors.AIRZ) || (mType == Sensors.Daikin)) return(mPrevAction);
		int b = 8;

		if(mCooling == true) {
			b = 128;
			if((mCAction == TTDevs.SPEEDAND) || (mCAction == TTDevs.SPEEDOR)) {  // multi level
				for(int i=0;i<mCool.size();i++) {
					if(mCool.get(i) == null) continue;
					TTFncSet ttset = (TTFncSet) mCool.get(i);
					if(ttset.mOutp != null) {
						if(ttset.mOutp.toestand != 0) {
							b += (1 << (4+i));
						}
					}
				}
				mPrevAction = (byte) b;
				return((byte) b);
			}
			else {       // not multi level
				boolean temp = true;
				// For single-level outputs the bit is set only when no configured output is off,
				// so an empty list also sets it.
				for(int i=0;i<mCool.size();i++) {
					TTFncSet ttset = (TTFncSet) mCool.get(i);
					if(ttset.mOutp != null) {
						if(ttset.mOutp.toestand == 0) {
							temp &= false;
							break;
						}
						temp &= true;
					}
				}
				if(temp == true) b += 0x10;
				mPrevAction = (byte) b;
				return((byte) b);
			}
		}
		else {  // heating
			if((mHAction == TTDevs.SPEEDAND) || (mHAction == TTDevs.SPEEDOR)) {  // multi level
				for(int i=0;i<mHeat.size();i++) {
					if(mHeat.get(i) == null) continue;
					TTFncSet ttset = (TTFncSet) mHeat.get(i);				
					if(ttset.mOutp != null) {
						if(ttset.mOutp.toestand != 0) {
							b += (1 << (i));
						}
					}
				}
				mPrevAction = (byte) b;
				return((byte) b);
			}
			else {
				boolean temp = true;
				for(int i=0;i<mHeat.size();i++) {
					TTFncSet ttset = (TTFncSet) mHeat.get(i);
					if(ttset.mOutp != null) {
						if(ttset.mOutp.toestand == 0) {
							temp &= false;
							break;
						}
						temp &= true;
					}
				}
				if(temp == true) b += 0x1;
				mPrevAction = (byte) b;

				return((byte) b);
			}
		}
	}
	/**
	 * Semicolon list of the combined address (central*256 + number), then day, standby and night.
	 */
	public String getSettingString() {
		return((adr.centrale*256+adr.number) + ";" + mDay+";"+mStandby+";"+mNight);
	}

	/**
	 * AIRZ returns at once. Daikin picks a fan stage from the target distance and sends when it
	 * changes, or when protection and power are on and the call is unforced. Other types use the
	 * worker: a forced call sets RecalNeeded, interrupts a live worker and waits 250 ms before
	 * starting a new one. An unforced call with a live worker only runs CheckOutputOff.
	 */
	public void StartThread(boolean ForceRecal) {
		if (mType == Sensors.AIRZ)
			return; // no recalibration for this type
		else if (mType == Sensors.Daikin) {
			/* calculate speed needed */
			boolean send = false;
			if (mSpeedMode == Actions.TEMPSPAUTO) { // fan auto
				byte temp = mPrevAction;
				// send msg if fan setting is different
				int div = mPrevTarget - niveau;
				if (div > Globals.AnalogDelta) {
					speed = 2;
				}
				else {
					speed = 0;
				}
				if (mCooling) {
					mPrevAction = (byte) ((1 << (speed + 4)) | 128);
				}

				else { // heating
					mPrevAction = (byte) ((1 << speed) | 8);
				}

				if (temp != mPrevAction)
					send = true;
			}
			if (!send && mProtection == true && mPower == true && !ForceRecal)
				send = true;

			if (send)
				SendMsg(BusCommands.SensTarget, mIndex);

			return;
		}

		if ((ForceRecal == true) && (timer != null) && (timer.isAlive())) {
			synchronized (this) {
				RecalNeeded = true;			
			}
			try {
				timer.interrupt();
				timer.join(250);

				// A worker that doesn't end within 250 ms leaves this call without starting a
				// second thread.
				if (timer.isAlive() ) {
					TDSMain.cu.log.Log(2,"Sensor Can't stop: " + name);
					return;
				}
			} catch (InterruptedException e) {
				TDSMain.cu.log.Log(1,"Problem Sensor Can't stop: " + name);
				return;
			}

		}

		if ((timer == null) || (timer.isAlive() == false))
		{
			synchronized (this) {
				// Checked again under the lock, so that two callers don't start two threads.
				if ((timer == null) || (timer.isAlive() == false)) {
					timer = new Thread(this,"TempSensor thread");
					timer.start();
				}
			}
		}
		else
			CheckOutputOff();			
	}	

	/**
	 * CheckOutput returns true only after a full PWM cycle, so PWM heating or cooling repeats
	 * cycle after cycle. Any other result ends the thread until StartThread starts a new one.
	 */
	public void run() {
		boolean again = true;
		try {
			while (again) { // continuous check action while running or recalibrating

				again = CheckOutput();   // change the outputs
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log(2,"An Exception occured in the run method of "
					+ this.getClass().getName() + ": " + name);
			e.printStackTrace();
		}
	}

	/**
	 * Sets mStopTime and interrupts any sleep, then waits up to 1.5 s for the worker to end.
	 */
	public void Stop() {
		if(timer != null && timer.isAlive()) {
			mStopTime = true;
			try {
				timer.interrupt();
				timer.join(1500);

				if(timer.isAlive()) {
					TDSMain.cu.log.Log(2,"SENS Stop Can't stop: " + name);
				}
			} catch (InterruptedException e) {
				TDSMain.cu.log.Log(1,"Problem SENS Stop Can't stop: " + name);
			}   
		}
	}



	/**
	 * Only the owning central unit starts calculations; -1 sets every bit of the update mask.
	 */
	public void Initialize() {
		if(TDSMain.cu.cpu == adr.centrale) {
			StartThread(true);       // start calculations   
			UpdateParents((short) -1);
			if(mType == Sensors.Daikin) {
				getTarget();   //calculate mPrevTarget for checking in CheckOutputOff()
			}
		}
	}




	/**
	 * Runs while a worker is alive: it recomputes the target and only switches outputs off, when
	 * the active side has reached its target, the side has changed or the level is invalid.
	 * Switching on is left to the worker.
	 */
	private void CheckOutputOff() {
		synchronized(this) {
			short oldtarg = mPrevTarget;
			byte oldact = mPrevAction;
			getTarget();
			if(oldtarg != mPrevTarget) {
				UpdateParents(GenCons.UPDATE_SENSTARGET);
				if((mType == Sensors.AIRZ) || (mType == Sensors.Daikin)) SendMsg(BusCommands.SensTarget,mIndex);
			}
			if((mCooling == false) && (niveau <= Sensors.MAX_TEMP)) {                       // when heating
				if(mLastCoolHeatAct == Actions.TEMPCOOL) {   // switch cooling off first?
					SwitchOutputOff(mCool,oldact);
					mLastCoolHeatAct = 0;
				}
				int div = mPrevTarget - niveau;
				// At exactly the target, REL, LMD and FLAG outputs stay on while the global
				// heating cycle time is non-zero.
				if((div > 0) || ( ((div == 0) && ((mHAction == TTDevs.REL) || (mHAction == TTDevs.LMD) || (mHAction == TTDevs.FLAG)) && Globals.Verwarming != 0))) {
					// heating stays on
				}
				else { // heating stop
					SwitchOutputOff(mHeat,oldact);
					mLastCoolHeatAct = 0;
				}
			}
			else if(niveau <= Sensors.MAX_TEMP) {           /* is coolen	*/
				if(mLastCoolHeatAct == Actions.TEMPHEAT) {   
					SwitchOutputOff(mHeat,oldact);
					mLastCoolHeatAct = 0;
				}
				int div = niveau - mPrevTarget;
				if((div > 0) || ( ((div == 0) && ((mCAction == TTDevs.REL) || (mCAction == TTDevs.LMD) || (mCAction == TTDevs.FLAG)) && Globals.Koeling != 0)) ) {
				}
				else { // cooling stop
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mCool,oldact);
				}
			}
			else {        // niv > max
				// Switch both off
				if(mLastCoolHeatAct == Actions.TEMPHEAT) {                                                           
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mHeat,oldact);
				}
				if(mLastCoolHeatAct == Actions.TEMPCOOL) {  
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mCool,oldact);
				}
			}
		}
	}

	/**
	 * One worker pass: recalculates the target and turns the opposite side off if it was last
	 * active. It then either switches this side on according to the distance from the target, or
	 * off. Values are read under the lock, but SwitchOutputOn runs outside it, so DoPWM's sleeps
	 * don't block the synchronized methods. Returns true only to continue the PWM loop.
	 */
	protected boolean CheckOutput() {
		int div = 0;

		synchronized(this) {
			short oldtarg = mPrevTarget;
			getTarget();
			if(oldtarg != mPrevTarget) {
				UpdateParents(GenCons.UPDATE_SENSTARGET);
				if((mType == Sensors.AIRZ) || (mType == Sensors.Daikin)) SendMsg(BusCommands.SensTarget,mIndex);
			}
		}

		// Snapshot of the reported action, so the switching code can tell whether the outputs
		// changed.
		byte oldAction = mPrevAction;

		if((mCooling == false) && (niveau < Sensors.MAX_TEMP)) {            // when heating
			synchronized(this) {
				if(mLastCoolHeatAct == Actions.TEMPCOOL) {   // switch cooling off first?
					SwitchOutputOff(mCool,oldAction);
					mLastCoolHeatAct = 0;
				}
				// Distance below the target in tenths, e.g. target 2930 and level 2915 give 15.
				div = mPrevTarget - niveau;
			}
			if((div > 0) || ( ((div == 0) && ((mHAction == TTDevs.REL) || (mHAction == TTDevs.LMD) || (mHAction == TTDevs.FLAG)) && Globals.Verwarming != 0))) {

				synchronized(this) {
					mLastCoolHeatAct = Actions.TEMPHEAT;
				}
				// start heating
				return( SwitchOutputOn(div, mHAction, mHeat, Globals.Verwarming, ForceRecal, oldAction));   // ActionVal for fan speed

			}
			else { // heating stop
				SwitchOutputOff(mHeat,oldAction);
				mLastCoolHeatAct = 0;
			}
		}
		else if(niveau < Sensors.MAX_TEMP) {            /* is coolen	*/
			synchronized(this) {
				if(mLastCoolHeatAct == Actions.TEMPHEAT) {   // switch heating off first?
					SwitchOutputOff(mHeat,oldAction);
					mLastCoolHeatAct = 0;
				}
				// For cooling the distance is level minus target.
				div = niveau - mPrevTarget;
			}
			if((div > 0) || ( ((div == 0) && ((mCAction == TTDevs.REL) || (mCAction == TTDevs.LMD) || (mCAction == TTDevs.FLAG)) && Globals.Koeling != 0)) ) {
				synchronized(this) {
					mLastCoolHeatAct = Actions.TEMPCOOL;
				}
				// start cooling
				return( SwitchOutputOn(div, mCAction, mCool, Globals.Koeling, ForceRecal, oldAction));
			}
			else { // cooling stop
				synchronized(this) {
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mCool,oldAction);
				}
			}
		}
		else {        // niv > max
			// Switch both off
			synchronized(this) {
				mLastCoolHeatAct = 0;
				SwitchOutputOff(mCool,oldAction);
				SwitchOutputOff(mHeat,oldAction);
			}
		}
		return(false);
	}
	/**
	 * Drives the outputs for a distance div by output kind. REL, LMD and FLAG use device 0 if it
	 * has that kind: fully on with cycle time 0, otherwise on for a PWM on-time that DoPWM runs.
	 * DIM sets the first dimmer in the list and switches every REL device on. SPEEDAND and SPEEDOR
	 * pick a fan stage 1-3. Returns DoPWM's result for PWM, false otherwise.
	 */
	private boolean SwitchOutputOn(int div, byte Action, Vector devices,byte ct,boolean ForceRecal, byte OldActie) {
		TTFncSet fncset = null;
		switch(Action) {
		case TTDevs.REL:  // linear
		case TTDevs.LMD:  // none-linear
		case TTDevs.FLAG:  // on/off
			if((devices.size() > 0) && ((TTFncSet)devices.get(0)).mOutp.adr.fnc == Action) {
				fncset = (TTFncSet)devices.get(0);
			}
			if((div >= 0) && (fncset != null)) {
				if(ct == 0) { // direct. no pwm
					synchronized(this) {
						fncset.Activate(255);
					}
				}
				else {  // pwm
					synchronized(this) {
						CycleTime = ct;
						// On-time in seconds is (div+5) * cycle minutes * 60 / AnalogDelta. E.g.
						// div 15, cycle 10 and AnalogDelta 40 give 300 s of a 600 s cycle. Once
						// div exceeds AnalogDelta minus 5, the time passes the cycle and DoPWM
						// caps it.
						OnTime = (div + 5) * CycleTime * 60 / Globals.AnalogDelta;
						fncset.Activate(255);  // start on
					}
					return(DoPWM(OldActie));   // work with sleeps not the code 
				}
			}
			break;
		case TTDevs.DIM:		// rotate to wanted position in % (0-100%)
			synchronized(this) {
				for(int i=devices.size()-1;i>= 0;i--) {
					if(((TTFncSet)devices.get(i)).mOutp.adr.fnc == TTDevs.DIM) {
						fncset = (TTFncSet)devices.get(i);
					}
				}
				if((div > 0) && (fncset != null)) {
					if(div > Globals.AnalogDelta) div = Globals.AnalogDelta;
					// Percentage of AnalogDelta, e.g. div 20 with AnalogDelta 40 gives 50; larger
					// distances are capped at 100.
					int niv = (div * 100) / Globals.AnalogDelta;   // calculate value to set
					fncset.mOutp.Do(255,(byte) 2,(byte) niv);
				}
				for(int i=0;i<devices.size();i++) {
					if(((TTFncSet)devices.get(i)).mOutp.adr.fnc == TTDevs.REL) {
						fncset = (TTFncSet)devices.get(i);
						fncset.Activate(255);
					}
				}
			}
			break;
		case TTDevs.SPEEDAND:   // multi level fan
		case TTDevs.SPEEDOR:
			synchronized(this) {
				if((Action == TTDevs.SPEEDAND) || (Action == TTDevs.SPEEDOR)) {  // multi level
					if(mSpeedMode == Actions.TEMPSPAUTO) {
						// Auto speed gives stage 3 above AnalogDelta, stage 2 above half of it,
						// else 1; e.g. AnalogDelta 40 and div 25 give 2.
						if(div > Globals.AnalogDelta) speed = 3;
						else if(div > Globals.AnalogDelta / 2) speed = 2;
						else speed = 1;
					}
					else {
						if(mSpeedMode == Actions.TEMPSPHIGH) speed = 3;
						else if(mSpeedMode == Actions.TEMPSPMED) speed = 2;
						else if(mSpeedMode == Actions.TEMPSPLOW) speed = 1;
					}
				}
				// A non-positive distance turns every stage off.
				if(div <= 0) speed = 0;
				// SPEEDOR switches on only the chosen stage, e.g. stage 2 turns devices 0 and 2
				// off and device 1 on. SPEEDAND switches on every device below the chosen stage.
				// Both index devices 0-2, so the list needs three entries.
				if((Action == TTDevs.SPEEDOR)) {  // only the output of the selected speed on
					for(int i=0;i<3;i++) {
						if(speed != (i+1)) {
							if(((TTFncSet)devices.get(i)).mOutp != null)
								((TTFncSet)devices.get(i)).Activate(0);
						}
					}
					if(speed != 0) ((TTFncSet)devices.get(speed-1)).Activate(255);
				}
				else {   // all outputs up to the selected speed on
					for(int i=speed;i<3;i++) {
						if(((TTFncSet)devices.get(i)).mOutp != null)
							((TTFncSet)devices.get(i)).Activate(0);
					}
					for(int i=0;i<speed;i++) {
						if(((TTFncSet)devices.get(i)).mOutp != null)
							((TTFncSet)devices.get(i)).Activate(255);
					}
				}
			}
		}   // end switch Action   
		// Parents are told only when the reported outputs changed.
		if(OldActie != getAction()) {
			UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
		}

		return(false);
	}
	/**
	 * Turns every configured output in the list off, then notifies parents if the reported action
	 * changed.
	 */
	private void SwitchOutputOff(Vector devices,byte OldAct) {
		for(int i=0;i < devices.size();i++) {
			if(((TTFncSet)devices.get(i)).mOutp != null)
				((TTFncSet)devices.get(i)).Activate(0);
		}
		if(OldAct != getAction()) {
			UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
		}
	}

	/**
	 * Runs one PWM cycle on the worker thread. It sleeps the on-time, switches the first output of
	 * the starting side off if that side is still active, then sleeps the rest. Returns true for
	 * another cycle, false when a recalc or stop was requested. An interrupt only cuts a sleep
	 * short; the flags decide what follows.
	 */
	public boolean DoPWM(short oldAction) {

		if(oldAction != getAction()) {
			UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
		}
		oldAction = mPrevAction;
		int ot,rt;
		byte la;
		
		synchronized(this) {
			ot = OnTime;
	
			// An on-time longer than the cycle keeps the output on the whole cycle, leaving no
			// rest time.
			if(ot > (CycleTime * 60)) {  // overflow
				ot = CycleTime * 60; 
			}
			rt = (CycleTime * 60) - ot;
			// Remembers the side that started the cycle, so the switch-off below touches only an
			// output of that side.
			la = mLastCoolHeatAct;
		}
		
		try {
			Thread.sleep(ot * MILLISECONDS);
		} catch (InterruptedException e) {
		}
		// A recalc ends the cycle before the switch-off; the next worker decides the outputs anew.
		if(RecalNeeded) {
			RecalNeeded = false;
			return(false);
		}
		/* time to switch of action  */
		synchronized(this) {
			if(la == mLastCoolHeatAct) {  // only when this action is still active
				TTFncSet fncset = null;
				if(la == Actions.TEMPHEAT)
					fncset = (TTFncSet)mHeat.get(0);
				else if(la == Actions.TEMPCOOL)
					fncset = (TTFncSet)mCool.get(0);
				if(fncset != null) {
					fncset.Activate(0);
				}
			}
		}
		// A stop ends the thread only now, so that it leaves the output switched off.
		if(mStopTime) return(false);
		if(oldAction != getAction()) {
			UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
		}
		try {
			Thread.sleep(rt * MILLISECONDS);
		} catch (InterruptedException e) {
		}
		if(mStopTime) return(false);
		
		
		if(RecalNeeded) {
			RecalNeeded = false;
			return(false);
		}
		
		
		return(true);
	}

	/**
	 * For SENSLVL the TDS byte becomes (lvl+466)*5 and is compared with the level by con: 0 equal,
	 * 1 greater, 2 less, 3 at least, 4 at most. Any other con gives false. Other actions compare
	 * IsState with whether the set's level is non-zero.
	 */
	public boolean getCondition(TTFncSet fs,byte con) {
		boolean blvl = false;
		if(fs.mLvl != 0) blvl = true;
		synchronized(this) {
			switch(fs.mAct) {
			case Actions.SENSLVL:
				short lvl = UByte.ByteToShort(fs.mLvl);
				lvl = (short) ((lvl + 466) * 5);
				switch(con) {
				case 0:
					if(niveau == lvl) return(true);
					break;
				case 1:
					if(niveau > lvl) return(true);
					break;
				case 2:
					if(niveau < lvl) return(true);
					break;
				case 3:
					if(niveau >= lvl) return(true);
					break;
				case 4:
					if(niveau <= lvl) return(true);
					break;
				}
				return(false);
			default:
				if(IsState(fs,false) == blvl) return(true);
				break;
			}
			return(false);
		}
	}

	public int getSensMax() {
		return(Sensors.MAX_TEMP);
	}

	/**
	 * Applies state reported from the bus. Cmd 0xc replaces the output action, SensTarget turns a
	 * TDS byte into an overrule, and SensSetting decodes the getSetting layout. Each returns early
	 * when nothing changed, so parents hear only of real changes.
	 */
	public void UpdateSetting(byte Cmd,byte set) {
		if(Cmd == 0xc) {
			if(mPrevAction == set) return;
			mPrevAction = set;
			UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
		}
		else if(Cmd == BusCommands.SensTarget) {
			short val = (short) ((UByte.ByteToShort(set) + 466) * 5);
			if(mPrevTarget == val) return;
			// Stored as the overrule, which getTarget clamps and keeps until a preset is chosen.
			mORTarget = val;
			getTarget();
			// update gui in time
			UpdateParents(GenCons.UPDATE_SENSTARGET);
		}
		if(Cmd == BusCommands.SensSetting) {
			if((getSetting() == set)) return;
			if((set & (byte)0x80) != 0) {
				mPower=false;
			}
			else {
				mPower=true;				
			}
			// Speed patterns other than the four listed leave the speed unchanged; mode values 6
			// and 7 likewise leave the mode.
			int amode = set & 0x70;
			if(amode == (byte)0x70) {  // auto
				mSpeedMode=Actions.TEMPSPAUTO;
			}
			else if(amode == (byte)0x10) {
				mSpeedMode=Actions.TEMPSPLOW;				
			}
			else if(amode == (byte)0x20) {
				mSpeedMode=Actions.TEMPSPMED;				
			}
			else if(amode == (byte)0x40) {
				mSpeedMode=Actions.TEMPSPHIGH;				
			}

			if((set & (byte)0x08) != 0) {  // if set than protection
				mProtection=true;
			}
			else {
				mProtection=false;				
			}
			amode = set & 0x7;
			if(amode == 0) {  // auto
				mMode=Actions.TEMPAUTO;
			}
			else if(amode == 1) {
				mMode=Actions.TEMPCOOL;
			}
			else if(amode == 2) {
				mMode=Actions.TEMPHEAT;
			}
			else if(amode == 3) {
				mMode=Actions.TEMPHEATP;
			}
			else if(amode == 4) {
				mMode=Actions.TEMPVENT;
			}
			else if(amode == 5) {
				mMode=Actions.TEMPSTOP;
			}
			UpdateParents(GenCons.UPDATE_SENSSETTING);        	
		}
	}

	
	/**
	 * Syncs the state reported by an external unit. A target different from the displayed one
	 * becomes the overrule. Mode is taken only when it is auto, and speed only while the local
	 * speed isn't auto; power and direction are always taken. Any change recalculates, starts an
	 * unforced check and notifies parents.
	 */
	public void UpdateSettings(short target,byte mode,boolean cool,boolean power,byte speed,byte direction) {
		boolean set=false;
		boolean targ=false;
		if(mDisplayTarget != target) {
			mORTarget = target;
			targ=true;
		}
		if((mode == Actions.TEMPAUTO) && (mMode != Actions.TEMPAUTO)) {
			mMode = mode;  // not only sync but also set to auto
			set=true;
		}
		if(mPower != power) {
			mPower = power;       	
			set=true;
		}
		if((mSpeedMode != speed) && (mSpeedMode != Actions.TEMPSPAUTO)) { // only speed when not auto
			mSpeedMode = speed;      
			set=true;
		}
		if(mDirection != direction) {
			mDirection = direction;
			set=true;
		}
		byte toupdate=0;
		
		if(targ) toupdate |= GenCons.UPDATE_SENSTARGET; 
		if(set) toupdate |= GenCons.UPDATE_SENSSETTING;
		if(toupdate != 0) {
			getTarget();
			StartThread(false);
			UpdateParents((short) toupdate);
		}	
	}

	/**
	 * Reads val as an unsigned TDS byte: above 0xf0 it is an error code (0xff no data, 0xfe no
	 * sensor, others error). Otherwise the level is (val+466)*5, e.g. 100 gives 2830.
	 */
	public void UpdateValueTDSByte(short val) {
		if(val > 0xf0) {
			if(val == 0xff) niveau = Sensors.ERROR_NODATA;
			else if(val == 0xfe) niveau = Sensors.ERROR_NOSENS;
			else
			niveau = Sensors.ERROR_ERROR;
		}
		else {
			niveau  =  (short) ((val + 466) * 5);
		}
		UpdateParents(GenCons.UPDATE_STATE);
		StartThread(false);
	}

	/**
	 * For TEMP sensors the low four bits of mCompensation give a correction in half-degree steps
	 * and bit 4 its sign. E.g. 0x13 lowers the level by 15 and 0x03 raises it by 15.
	 */
	public void UpdateValueShort(short nivo) {
		if(mType == Sensors.TEMP) {  // compensation
			if((mCompensation & 16) != 0) {
				nivo -= ((mCompensation & (byte)0xf) * 5);
			}
			else {
				nivo += ((mCompensation & (byte)0xf) * 5);
			}
		}			
		niveau = nivo;
		
		getTarget();    // calculate new target after value change (Heat+, STOP etc)
		
		StartThread(false);

	
		// update gui in time
		UpdateParents(GenCons.UPDATE_STATE);
	}
}
