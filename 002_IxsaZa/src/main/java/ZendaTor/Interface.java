/*
 * Groups the devices attached to one bus module, builds the payloads the module is sent, and
 * routes the module's replies to those devices. SetDevice files each device into a per-type table
 * keyed by its channel number. SendMsg wraps a command/info pair in a TDSOutputMessage from this
 * object and queues it. GetMsgData and GetMsgTime work out the bytes and delay for such a pair
 * from the same tables and option fields. ProcessInput decodes incoming messages, passing keys to
 * ProcessKeyPress, card reads to ProcesTag and sensor, motor and dimmer reports to the matching
 * device. A Ready message calls ProgramInterface, which sends the set of Programm commands chosen
 * by the module style.
 */
package ZendaTor;

import Constants.Interfaces;

import Main.Globals;
import Main.TDSException;
import Main.TDSMain;
import Main.TTObject;
import lorsalor.UByte;

import IxsaZa.AudZone;
import IxsaZa.Button;
import IxsaZa.Card;
import IxsaZa.Dimmer;
import IxsaZa.GuiDev;
import IxsaZa.LCD;
import IxsaZa.Message;
import IxsaZa.Motor;
import IxsaZa.RGBFnc;
import IxsaZa.Relay;
import IxsaZa.Screen;
import IxsaZa.SecurityButton;
import IxsaZa.Sensor;
import IxsaZa.TTDevice;
import IxsaZa.TempSensor;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;
import VelleTec.TDSOutputMessage;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the address, style and devices of one module; the device tables below are filled only
 * through SetDevice.
 */
public class Interface extends TTObject{
	public String name;
	public short style;
	protected BusAddress busadr;
	/**
	 * Device tables keyed by Byte channel number, which is also the bit position used in the
	 * status and mask bytes built below; putting a number again replaces the earlier device.
	 */
	Hashtable mRelais = new Hashtable(0);
	Hashtable mDimmers = new Hashtable(0);
	Hashtable mMotors = new Hashtable(0);
	Hashtable mButtons = new Hashtable(0);
	Hashtable mAudiozones = new Hashtable(0);
	Hashtable mSensorzones = new Hashtable(0);
	/**
	 * A Screen is stored in both mScreen and mLcd by SetDevice, so hasLCD is also true for a
	 * screen.
	 */
	public Screen mScreen = null;
        public LCD mLcd = null;
	public GuiDev mGuiDev = null;
	/**
	 * When set, ProgramInterface also sends the LED status byte.
	 */
	public boolean hasFeedBack = false;
	/**
	 * Bit 0 lets any key group reach the buttons in ProcessKeyPress; the whole byte is sent in the
	 * Programm 0x05 and 0x0A payloads.
	 */
	byte mOption;
	/**
	 * Targets for the heat/cool, audio and RGB key groups in ProcessKeyPress; a null target makes
	 * that group do nothing.
	 */
	Sensor mSens;
	AudZone mAudio;
	RGBFnc mRGB;
	/**
	 * Last card id read by ProcesTag, sent as three bytes for LCDString info 10 or 11.
	 */
	int mCardID;
	/**
	 * Last code given to SetError.
	 */
	byte mError;
  
	/**
	 * Leaves name and busadr null, so any method that reads busadr.bus fails until these are set.
	 */
	public Interface() { }
        
	/**
	 * The style is cut to a short and picks the programming branch in ProgramInterface.
	 */
	public Interface(int istyle, String iname, BusAddress ba) {
		name = iname;
		style = (short) istyle;
		busadr = ba;
	}

	/**
	 * The instanceof tests run in this order, so a device matching several types goes only into
	 * the first match; a type that matches none is ignored without error.
	 */
	public void SetDevice(byte nbr, TTDevice device) throws TDSException {
		if (device instanceof Relay) {
			mRelais.put(new Byte(nbr) , device);
		} else if (device instanceof Dimmer) {
			mDimmers.put(new Byte(nbr), device);
		} else if (device instanceof Motor) {
			mMotors.put(new Byte(nbr), device);
		} else if (device instanceof Button) {
			mButtons.put(new Byte(nbr), device);
		} else if (device instanceof Sensor) {
			mSensorzones.put(new Byte(nbr), device);
		} else if (device instanceof AudZone) {
			mAudiozones.put(new Byte(nbr), device);
		} else if (device instanceof Screen) {
			// The cast to LCD means a Screen must also be an LCD, or it throws ClassCastException.
			mScreen = (Screen) device;
			mLcd = (LCD) device;
		} else if (device instanceof LCD) {
                    mLcd = (LCD) device;
                }
	}

	/**
	 * Only the low 8 bits of opt are kept.
	 */
	public void SetOptions(int opt) {
		mOption = (byte) opt;
	}
	/**
	 * Replaces all three key targets at once; passing null for one turns off its key group.
	 */
	public void SetOptions(AudZone aud,Sensor sens,  RGBFnc rgb, int opt) {
		mSens  = sens;
		mAudio = aud;
		mRGB   = rgb;
		mOption = (byte) opt;
	}



	public BusAddress GetAddress(){
		return busadr;
	}

        
        /**
         * True once an LCD or a Screen has been registered.
         */
        public boolean hasLCD()
        {
            if(mLcd != null)
                return true;
            else
                return false;
        }

	/**
	 * RelaySet and MotorSet go through the shared relay queue and every other command goes to the
	 * bus numbered busadr.bus; a send error is printed only when PCDebug is off and is not
	 * retried.
	 */
	public void SendMsg(byte cmd ,byte info) // use for simple (without data) messages
	{
		
		try {
			if ( BusCommands.RelaySet == cmd || cmd == BusCommands.MotorSet) {
				TDSMain.cu.relaisqueue.send(new TDSOutputMessage(this, cmd, info));
			}
			else {
				TDSMain.cu.busses[busadr.bus].send(new TDSOutputMessage(this, cmd, info));
			}
		} catch (Exception e) {
			if (!TDSMain.cu.PCDebug)
				System.out.println("ERROR in SendMsg: "+ e.getMessage());
		}
	}
	/**
	 * Always uses the bus queue, even for relay or motor commands, and carries the caller's data
	 * bytes.
	 */
	public void SendMsg(byte cmd ,byte info, byte[]data) {

		try {
			TDSMain.cu.busses[busadr.bus].send(new TDSOutputMessage(this, cmd, info, data));
		}  catch (Exception e) {
			if (!TDSMain.cu.PCDebug)
				System.out.println("ERROR in SendMsg: "+ e.getMessage());
		}
	}
	/**
	 * Returns a delay for the command; only RelaySet and MotorSet give a non-zero value.
	 */
	public int GetMsgTime( byte command, byte info)
	{
		int delay = 0;
		switch (command) {
			// Sums NotUpdated() * OuptWait * 2 over all relays; for example, two relays each
			// returning 1 with OuptWait 5 give 20. A relay whose call throws adds nothing.
			case BusCommands.RelaySet:  // switch relais
				try{
					Enumeration en = mRelais.keys();
					while (en.hasMoreElements())
					{     Byte b = ((Byte) en.nextElement());
						Relay r = (Relay)mRelais.get(b);
						try {
                                                    delay += r.NotUpdated() * Globals.OuptWait * 2;
                                                } catch (Exception ee) {}
                                        }
				}
				catch (Exception e) {
					TDSMain.cu.log.Log(2,"Error calculating Msg delay!");
				}
				return delay;
			// A fixed OuptWait * 2 for any motor.
			case BusCommands.MotorSet:  // switch motor
					delay = Globals.OuptWait * 2;
					return delay;
			default:
				return 0;
		}
	}
	/* GetMsgData
	 * Get data for message to interface command = command info = info
	 */

	public byte[] GetMsgData( byte command, byte info) {
		// The array returned is the payload for the given command and info; null means there is no
		// payload.
		byte data[];
		byte direct = 0,invert = 0,state = 0;

		switch (command) {
			// The payload is the info byte alone.
			case BusCommands.BuzzerActivate:	// 10 send value buscommand to LCD
                                byte[] buffer = new byte[1];
				buffer[0] = info;
                                return buffer;
			// The LED bit mask from GetLedStatusByte, followed by a zero byte.
			case BusCommands.SetLedStatus:	// get led panel status byte
				data = new byte[2];
				data[0] =   GetLedStatusByte();
				data[1] = 0;
				return data;
			// Info picks the settings block; the first payload byte is the block code, which is
			// not always equal to info.
			case BusCommands.Programm:	// set settings buscommand to interface
				switch (info) {
					// Sets bit n when button n is bistable; for example, bistable buttons 0 and 3
					// give 0x09. A null button throws inside the inner try and leaves its bit
					// clear, and only keys 0 to 7 fit in the byte.
					case 0x01 : // direct
                                                buffer = new byte[2];
						buffer[0] = info;
						direct = 0;
						state = 0;
						Enumeration en = mButtons.keys();
						while (en.hasMoreElements()) {
							Byte b = ((Byte) en.nextElement());
							Button r = (Button)mButtons.get(b);
							state = 0;
                                                        try {
                                                            if (r.mBistable) state = 1;
                                                        } catch (Exception ee) {}
							direct |= (state <<b.byteValue());
						}
						buffer[1] = direct;
						return buffer;
					// Same mask as the direct case but built from mInverted.
					case 0x04 : // invert
                                                buffer = new byte[2];
						buffer[0] = info;
						invert = 0;
						state = 0;
						en = mButtons.keys();
						while (en.hasMoreElements()) {
							Byte b = ((Byte) en.nextElement());
							Button r =(Button)mButtons.get(b);
							state = 0;
                                                        try {
                                                            if (r.mInverted) state = 1;
                                                        } catch (Exception ee) {}
							invert |= (state << b.byteValue());
						}
						buffer[1] = invert;
						return buffer;
					// A 9-byte block whose first byte is 20 for module versions above 205 and 2
					// otherwise; sensor key k writes byte k+1, so only keys 0 to 7 fit, and any
					// other key is logged and skipped.
					case 0x02: // program analog input module
                                                buffer = new byte[9];
                                                // The module version read here is also passed to
                                                // each sensor's getProgramByte.
                                                InterfInfo ai = TDSMain.cu.busses[busadr.bus].GetInterfInfo(UByte.ByteToShort(busadr.address));
                                                if (UByte.ByteToShort(ai.mVersion) > 205) buffer[0] = 20;
                                                else buffer[0] = 2;
                                                en = mSensorzones.keys();
                                                while (en.hasMoreElements()) {
                                                    try {
							Byte key = ((Byte) en.nextElement());
							buffer[key.byteValue()+1] = ((Sensor) mSensorzones.get(key)).getProgramByte(UByte.ByteToShort(ai.mVersion));
                                                    } catch (Exception ee){TDSMain.cu.log.Log(2,"Error in Interface, programming Analog input module: "+name);}
						}
						return buffer;
					// Header 0x01 followed by the 17 fixed bytes of DimRmp1, filling all 18 bytes.
					case 0x06: //ramplow part 1
                                                byte[] DimRmp1 = {   0x00,0x01,(byte)0x00,0x02,(byte)0x00,0x04,(byte)0x00,0x06,(byte)0x00,
                                                0x08,(byte)0x00,0x0e,
                                                0x00,0x14,
                                                0x00,0x1D,
                                                0x00};
                                                buffer = new byte[18];
						buffer[0] = 0x01;
                                                for(int i=0;i < DimRmp1.length;i++)
                                                    buffer[i+1] = DimRmp1[i];
						return buffer;
					// Header 0x02 followed by the 17 fixed bytes of DimRmp2.
					case 0x07: //ramplow part 2
                                                byte[] DimRmp2 = {59,0,117,0,(byte)0xEA,2,74,4,(byte)0x94,6,
						(byte)0xDF,13,(byte)0xBC,27,119,0,10};
                                                buffer = new byte[18];
                                                buffer[0] = 0x02;
                                                for(int i=0;i < DimRmp2.length;i++)
                                                    buffer[i+1] = DimRmp2[i];
						return buffer;

					// Header 0x03 followed by 16 fixed bytes.
					case 0x08: //dimset
                                                byte[] DimSet = {0,0,0,0,0,0,0,0,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
                                                buffer = new byte[17];
                                                buffer[0] = 0x03;
                                                for(int i=0;i < DimSet.length;i++)
                                                    buffer[i+1] = DimSet[i];
						return buffer;
					// Sensor key k fills the pair at 2k+1 (zone) and 2k+2 (system); key 0 uses
					// bytes 1 and 2 and key 7 uses bytes 15 and 16, and higher keys are printed
					// and skipped.
					case 0x09: //set analog input zones
                                                buffer = new byte[17];
                                                buffer[0] = 9;
                                                en = mSensorzones.keys();
                                                while (en.hasMoreElements()) {
                                                    try {
							Byte key = ((Byte) en.nextElement());
							buffer[(key.byteValue()*2)+1] = ((Sensor) mSensorzones.get(key)).mZone;
							buffer[(key.byteValue()*2)+2] = ((Sensor) mSensorzones.get(key)).mSystem;
                                                    } catch (Exception ee){System.out.println("Unexpected sensor in interface "+name);}
						}
						return buffer;

					// The third byte packs DlaLong into the low nibble and 3 into the high nibble;
					// for example, DlaLong 5 gives 5 + 3*16 = 0x35. Only the low 4 bits of each
					// value are kept.
					case 0x05: //ramptime
                                                int ShrtTime = Globals.DlaLong;
                                                int LngTime = 3;
                                                buffer = new byte[3];
                                                buffer[0] = info;
						buffer[1] = mOption;
						buffer[2] =(byte)((ShrtTime & 0xf) + (LngTime & 0xf)*16);
						return buffer;
					case 0x0a: //option byte
                                                buffer = new byte[2];
                                                buffer[0] = 10;
						buffer[1] = mOption;
						return buffer;
					// Header 2 followed by eight zero bytes; this is the payload
					// ClearInterfaceProgram asks for.
					case 0x32: //pcsettings
                                                buffer = new byte[9];
                                                buffer[0] = 2;
						for (byte i = 0;i < 8; i++)  buffer[i+1] = 0;
						return buffer;
					// Byte k+1 holds the low 8 bits of button k's zone number, and byte 9 gets bit
					// k when that zone is above 255. For example, zone 260 on key 2 stores 4 in
					// byte 3 and sets bit 2 of byte 9. Every button is cast to SecurityButton
					// outside the inner try.
					case 0x03: //security
						byte negen = 0;
                                                buffer = new byte[10];
                                                buffer[0] = 3;
						en = mButtons.keys();
						while (en.hasMoreElements()) {
                                                        short zonenr = 0;
							Byte b = ((Byte) en.nextElement());
							SecurityButton r = (SecurityButton) mButtons.get(b);
							try {
								zonenr =  r.mZoneNr;
								buffer[b.byteValue()+1] = (byte) zonenr;
								if ( zonenr > 255) negen |= (1 << b.byteValue());
							} catch (Exception e) {}
						}
						buffer[9] = negen;
						return buffer;
					// An unknown Programm info gives no payload.
					default:
						return null;
                                
				}
			// Copies the six bytes of Globals.IdCode into the same positions.
			case 0x0D: // Send Interface IDcode to CU
				data = new byte[6];
				for (int i = 5; i>=0; i--)
				{
					data[i] = Globals.IdCode[i];
				}
				return data;
			// LCDString info 3 comes from the clock, and LCDString info 10 or 11 carries the card
			// id; every other text or display request is built by the LCD.
			case BusCommands.LCDString: // Send String to lcd
			case BusCommands.DispData: // message to lcd
                                if (info == 3 && command == BusCommands.LCDString)
                                    return TDSMain.cu.mClock.GetMsgData(command, info);
                                else {
                                    if (info != 10 && info != 11 || command != BusCommands.LCDString) {
                                        try{
                                            return mLcd.GetMsgData(command,info);
                                        }
                                        catch(Exception ee){
                                            TDSMain.cu.log.Log(2,"Error in Interface, Get LCD data "+ee.getMessage()+" "+ee.getLocalizedMessage());
                                            buffer = new byte[17];
                                            buffer[0] = info;
                                            return buffer;
                                        } 
                                    }
                                    else
                                    { data = new byte[4];
                                        data[0] = info;
                                        data[1] = (byte)((mCardID & 0xff0000) / 0x10000);
                                        data[2] = (byte)((mCardID & 0x00ff00) / 0x100);
                                        data[3] = (byte)(mCardID & 0xff);
                                        return data;
                                    }
                                }
			// Sets bit n when relay n has a non-zero toestand; the second byte is OuptWait.
			case BusCommands.RelaySet: // switch relais
				byte stbyte = 0;
				state = 0;
				try
				{
				Enumeration en = mRelais.keys();
				while (en.hasMoreElements())
				{
					Byte b = ((Byte) en.nextElement());
					Relay r = (Relay)mRelais.get(b);
					try {
						state = r.toestand;
						if(state != 0 ) state = 1;
					} catch (Exception e) {}
					stbyte |= (state << b.byteValue());
				}
				} catch (Exception e) {
					TDSMain.cu.log.Log(2,"Error calculating Msg data!");
				}
				data = new byte[2];
				data[0] = stbyte;
				data[1] = Globals.OuptWait;
				return data;
			// Info is the motor key: byte 0 puts it in the high nibble with Fnc ORed in, bytes 1
			// and 2 hold looptijd big-endian, and byte 3 repeats mPulsetime in both nibbles (3
			// gives 0x33). A missing motor throws NullPointerException.
			case BusCommands.MotorSet: // switch motor
				data = new byte[4];
				Motor m = (Motor) mMotors.get(new Byte(info));
				data[0] =  (byte)(info*16 | m.Fnc);
				data[1] = (byte)((m.looptijd & 0xff00) / 0x100);
				data[2] = (byte)((m.looptijd & 0xff));
                                data[3] =  (byte)(m.mPulsetime|((m.mPulsetime)*16));
				return data;
			case 0x12: // send request to motorinterface
				return null;
			// Only dimmers marked mInvalid with Fnc 16 are sent, as pairs of (key | Fade << 4,
			// target level), and each one sent is cleared so the next call skips it. For example,
			// three dimmers with one pending give a 2-byte payload; none pending gives an empty
			// array.
			case BusCommands.DimmerSet: // send all dimmers for interface
				byte[] temp = new byte[( mDimmers.size() * 2)];
				int teller = 0;
				Enumeration en = mDimmers.keys();
				while (en.hasMoreElements()) {
					Byte b = ((Byte) en.nextElement());
					Dimmer dimmer = (Dimmer) mDimmers.get(b);

					if (dimmer.mInvalid && dimmer.Fnc == 16) {
						temp[teller] = (byte)( b.byteValue() | (dimmer.Fade << 4) );
						temp[teller+1] = dimmer.GetTdsTargetLvl();
						dimmer.mInvalid = false;
						teller += 2;
					}
				}
				data = new byte[teller];
				for (int i = 0; i < teller; i++) {
					data[i] = temp[i];
				}
				return data;
			// Info is the dimmer key; one byte, info ORed with Fnc, and the dimmer's pending flag
			// is cleared.
			case BusCommands.DimManual: // send one dimmer to interface
				Dimmer dim = (Dimmer) mDimmers.get(new Byte(info));
				dim.mInvalid = false;
				data = new byte[1];
				data[0] = (byte)(info | dim.Fnc);
				return data;
                                // call to TempSensor
			case BusCommands.SensTarget:  // request value sensor send values back to interface
                        case BusCommands.SensSetting:  // request setting sensor
                                buffer = new byte[2];
                                TempSensor sensor = (TempSensor)mSensorzones.get(new Byte(info));
                                buffer[0] = info;
                                if (command == BusCommands.SensTarget)
                                    buffer[1] = sensor.getValueAsTDSByte(sensor.mPrevTarget, false);
                                else
                                    buffer[1] = sensor.getSetting();
                                return buffer;
			// Commands with no payload print a notice and return null.
			case BusCommands.FunctionSet:
			case BusCommands.SYSTEM:
			default:
				System.out.println("No data for Command  = "+command);
				return null;
		}
	}

	/**
	 * Any exception while handling a message is logged with the command and interface name and is
	 * not passed on.
	 */
	public void ProcessInput(TDSInputMessage m) {
		try{
			switch (m.command) {
				case BusCommands.SwitchPulse:
				case BusCommands.SwitchPressed:
				case BusCommands.SwitchReleased:
				case BusCommands.SwicthVeryLongPressed:
					ProcessKeyPress(m);
                                        break;
				case 0x0C:  //set HC delta sensor value
                                // Only messages from group 32 update a sensor setting; data[0] is
                                // the sensor key and data[1] the value.
                                if (m.group == -128) break;
                                if (m.group != 32) break;
					byte index = m.data[0];
					if (mSensorzones.containsKey(new Byte(index)))
					((TempSensor)mSensorzones.get(new Byte(index))).UpdateSetting(m.command, m.data[1]);
					else TDSMain.cu.log.Log(1,"Process input no sensor defined for interface "+ busadr.bus+"."+UByte.ByteToShort(busadr.address));
					break;
				// Answers with command 0x0D, whose payload GetMsgData fills from Globals.IdCode.
				case 0x0D: // request interface id code
					SendMsg((byte)0x0D,(byte)00);
					break;
				case BusCommands.Report: // screen report request
					if (mScreen != null) mScreen.ReportRequest(m.data);
					break;
				case BusCommands.GuiCommand:  // gui device input
                                        if (mGuiDev != null) mGuiDev.ProcessInput(m.data);
					break;
				// Every audio zone whose mParam equals data[0] gets source data[1], so several
				// zones can switch at once.
				case BusCommands.AudioFunction:  //audiosource
					Enumeration ee = mAudiozones.elements();
					AudZone az;
					while (ee.hasMoreElements()) {
						az = (AudZone) ee.nextElement();
						if (az.mParam == m.data[0])
							az.SetAudioSource(m.data[1]);
					}
					break;
				// Group -128 is a card read. Two data bytes mean one sensor (key, 8-bit value).
				// Otherwise data[0] is a bit mask, and each set bit n uses the next two bytes as a
				// big-endian value; for example, {0x05, 0x01, 0x00, 0x00, 0x20} gives sensor 0 the
				// value 256 and sensor 2 the value 32.
				case 0x0F:  // card/tag or sensor values
                                    if (m.group == -128) {
                                        ProcesTag(m);
                                        break;
                                    }
                                    if (m.data.length == 2) 
                                    {
					index = m.data[0];
					if (mSensorzones.containsKey(new Byte(index)))
					{
                                            ((Sensor)mSensorzones.get(new Byte(index))).UpdateValueTDSByte(UByte.ByteToShort(m.data[1]));
					}
					else TDSMain.cu.log.Log(1,"Process input no sensor defined for interface "+ busadr.bus+"."+UByte.ByteToShort(busadr.address));
                                        break;
                                    }  //if data.length = 2
                                    else  // multiple sensors
                                    {
					int inputbyte = m.data[0];
					int ctr = 0;
					int val;
                                        for (index = 0; index < 8; index++) {
                                            if ((inputbyte & (1 << index)) > 0) {
                                                if (mSensorzones.containsKey(new Byte(index))) {
                                                    val = (UByte.ByteToShort(m.data[ctr+1])*256 + UByte.ByteToShort(m.data[ctr+2]));
                                                    ((Sensor)mSensorzones.get(new Byte(index))).UpdateValueShort((short)val);
                                                } else
                                                    TDSMain.cu.log.Log(1,"Process input sensor not in interface "+ busadr.bus+"."+UByte.ByteToShort(busadr.address));
                                                // The offset moves on for every set bit, even when
                                                // no sensor is defined for it, so later values stay
                                                // aligned.
                                                ctr += 2;
                                            }
                                        }
                                    }            
                                        break;
				// A non-zero high nibble is only logged and leaves the motor state alone;
				// otherwise the low nibble picks the motor to switch off.
				case BusCommands.MotorSet:  // return request from motorinterface
					if ((m.data[0]  & 0xf0) != 0) {
						TDSMain.cu.log.Log(1,"Motor OVERHEAT  Motor OVERHEAT  Motor OVERHEAT");
						return;
					}
					index = (byte) (m.data[0] & 0x0f);
					Motor mt = (Motor) mMotors.get(new Byte(index));
					if (mt == null) {
						TDSMain.cu.log.Log(2,"Motor niet gevonden op interface "+name+", nr = "+index);
						break;
					}
					mt.setOff();
                                        break;
				// Passes the raw data bytes to the screen if one is set.
				case BusCommands.FunctionSet:  // screen function set
					String datastr = "";
					for (int c = 0; c < m.data.length; c++) datastr += m.data[c]+" ";
					if (mScreen != null) {
						mScreen.FunctionSet(m.data);
					}
					break;
				// data[0] is the dimmer key and data[1] the level read as unsigned; a missing
				// dimmer throws and is caught by the outer handler.
				case BusCommands.DimmerSet: // send all dimmers for interface
					Dimmer d = ((Dimmer) mDimmers.get(new Byte(m.data[0])));
					d.SetState(UByte.ByteToShort(m.data[1]));
					break;
                        // call from tempsensor
                                case BusCommands.SensTarget:  // request value sensor
				case BusCommands.SensSetting:  // request setting sensor
					index = m.data[0];
					if (mSensorzones.containsKey(new Byte(index)))
						((TempSensor)mSensorzones.get(new Byte(index))).UpdateSetting(m.command, m.data[1]);
					else TDSMain.cu.log.Log(1,"Process input no sensor defined for interface "+ busadr.bus+"."+UByte.ByteToShort(busadr.address));
					break;
                                // Screens on module version 3 or later switch to the new protocol;
                                // reprogramming is skipped while the unit is reloading or
                                // starting.
                                case BusCommands.Ready:
                                    if (mScreen != null) {
                                        InterfInfo inf = TDSMain.cu.busses[busadr.bus].GetInterfInfo(UByte.ByteToShort(busadr.address));
                                        if (UByte.ByteToShort(inf.mVersion) >= 3) mScreen.mNewProtocol  = true;
                                    }
                                    if (!TDSMain.cu.mReloadNBT && !TDSMain.cu.mStarting)
                                        ProgramInterface();
                                    break;
				default:
					TDSMain.cu.log.Log(2,"Interface ProcessInput:  buscommand not implemented "+ m.command);
					break;
			}
		}  catch(Exception e) {TDSMain.cu.log.Log(2,"Interface ProcessInput:  buscommand exited "+ m.command+" from/for Interface "+ name+ "("+e.getMessage()+" "+e.getLocalizedMessage()+")");}
	}

	/**
	 * Key groups are checked in order (0x78, 0x28, 0x38, then 24); any other key from 1 to 8 goes
	 * to a button.
	 */
	public void ProcessKeyPress(TDSInputMessage m){
		if (m == null) {TDSMain.cu.log.Log(2,"ProcessKeyPress no message!"); return;}
		if (m.data == null) {TDSMain.cu.log.Log(2,"ProcessKeyPress no data in message!"); return;}

		TDSMain.cu.log.Log(5,"Input, keypress: "+UByte.ByteToShort(m.busaddress.address)+"."+m.data[0]+" command="+m.command+" group = "+m.group);
		byte ActSw = m.data[0];

		// Only keys 14, 16 and 9 act, as audio functions 71, 72 and 73; very long presses and
		// other keys are ignored.
		if (m.group == 0x78) {  // audio keys
                    byte aud_fnc;
                    if (m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed && m.command != BusCommands.SwitchReleased) return; // key press or manual
                    else
                    {
                        if (ActSw == 14) aud_fnc = 71;
                        else if (ActSw == 16) aud_fnc = 72;
                        else if (ActSw == 9) aud_fnc = 73;
                        else
                             return;  // not active
                        if (mAudio != null) mAudio.Do(m.command, aud_fnc, (byte)-1);
                    }
		}  else if (m.group == 0x28) {  // audio afstandsbediening
			if (m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed && m.command != BusCommands.SwitchReleased) return; // key press or manual
			else
			{
                            // remote control key number to audio function
                            byte[] ConvRCAudio = {78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 40, 41, 42, 37, 32, 38, 33, 39, 34, 77,
                                    71, 72, 73, 88, 89, 0, 0, 0, 0, 0, 0, 120, 121, 122, 123, 124, 125, 126, 127, -128};
                                if ( mAudio != null && ActSw < ConvRCAudio.length) mAudio.Do(m.command, ConvRCAudio[ActSw], (byte)-1);					
			}
		}  else if (m.group == 0x38) {  // rgb
			if (mRGB == null) return;
			else {
				if (ActSw >= 0 && ActSw <= 9) {
					int index = ActSw-1;
					if (index == -1) index = 9;
					Color c = Globals.mColors[index];
					if (c != null) mRGB.Do(m.command, (byte)2, (byte)-1, (byte)68, 
										new byte[] { (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue() } );
				}
				else if (ActSw == 36) mRGB.PrevColor();
				else if (ActSw == 38) mRGB.NextColor();
				else if (ActSw == 35) mRGB.DimStepUp();
				else if (ActSw == 39) mRGB.DimStepDown();
				else if (ActSw == 37) mRGB.DimToggle();
			}
		}  else if (m.group == 24 && (ActSw == 9 || ActSw == 14)) { // H/C toggle
			if (m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed) return; // key press or manual
			else
			{
				if ( mSens != null) mSens.Do(m.command, (byte)21, (byte)-1);
			}
		}  else if (m.group == 24 && (ActSw == 11 || ActSw == 16)) { // Summer Winter toggle
			if (m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed) return; // key press or manual
			else
			{
				if ( mSens != null) mSens.Do(m.command, (byte)22, (byte)-1);
			}
		} else if (ActSw > 8 ) return; //only first 8 key commands
		else {
			// Keys reach buttons only for the module at bus 0 address 0, when option bit 0 is set,
			// or when the group is neither 8 nor 24. Key 1 maps to button 0, so key 0 becomes -1
			// and is dropped.
			if ( busadr.bus == 0 && busadr.address == 0 || (mOption &1) != 0 || (m.group != 8 && m.group != 24)) {
				ActSw -=1;
				Button btn = null;
				if ( ActSw >= 0 && ActSw <= 7) btn = (Button) mButtons.get(new Byte(ActSw));
				if ( btn == null) return;
				btn.ProcesKey(m);
			}
		}
	}

        // interface can return a card or a tag
        private void ProcesTag(TDSInputMessage m) {
            // data[0] must be 0; the card id is bytes 2 to 4 big-endian, so 0x01, 0x02, 0x03 give
            // 66051.
            boolean Toegang = false;
            if (m.data[0] != 0) {TDSMain.cu.log.Log(2,"Checking card/tag wrong message!");return;}
            int id = (UByte.ByteToShort(m.data[2])*65536 + UByte.ByteToShort(m.data[3])*256 + UByte.ByteToShort(m.data[4]));
            Card c = null;
            // A card is accepted when its reader is -1 or matches this module's address, bus and
            // centrale; a card with the same id but another reader does not stop the search.
            for (int i = 0; i < TDSMain.cu.cards.size(); i++) {
                if (((Card)TDSMain.cu.cards.get(i)).mID == id) {
                    c = ((Card)TDSMain.cu.cards.get(i));
                    if (c.mReader == -1 ||
                        c.mReader == busadr.address && c.mBus == busadr.bus && c.mCentrale == busadr.mCentrale) {
                        Toegang = true;
                        break;
                    }
                }
            }
            // The id is kept whether or not access is granted.
            mCardID = id;
            // On access the module gets reply 0x0A and the card's input button fires its mLang
            // action with 255; otherwise the reply is 0x0B.
            if (Toegang) {
                TDSMain.cu.log.Log(5,"Access granted to card: "+id);
                SendMsg((byte)0x0F,(byte)0x0A);  //toegang
                Button b = ((Button) mButtons.get(new Byte(c.mInput)));
                if (b == null) {
                    TDSMain.cu.log.Log(2,"Input not found for card, inpnr="+c.mInput);
                }
                else b.mLang.Activate(255);
            }
            else {
                TDSMain.cu.log.Log(5,"Access denied to card: "+id);
                SendMsg((byte)0x0F,(byte)0x0B);  //NO toegang
            }
        }
        
	/**
	 * Compares busadr by reference, so two interfaces are equal only when they share the same
	 * BusAddress object.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof Interface) {
			Interface i = (Interface) o;
			return this.busadr == i.busadr;
		} else {
			return false;
		}

	}

	public void Start() {
		
		}

	/**
	 * Sends the set-up sequence for the module style; a style not listed sends nothing.
	 */
	public void ProgramInterface() {
		switch (style) {
			// button and input interfaces
			case Interfaces.TP2B:
			case Interfaces.TP4B:
			case Interfaces.TPLCD:
			case Interfaces.ITALY:
			case Interfaces.TP8B:
			case Interfaces.DIGINP:
			case Interfaces.DIGINP_I:
			case Interfaces.TPLI:
			case Interfaces.INPUTS1:
			case Interfaces.INPUTS2:
			case Interfaces.INPUTS3:
			case Interfaces.INPUTS4:
			case Interfaces.GALAXY:
                        case Interfaces.TPITVFD:
                        case Interfaces.DIGINP_16A:
                        case Interfaces.DIGINP_16B:
                        case Interfaces.DIGINPFB:
			case Interfaces.LATUS1:
			case Interfaces.LATUS2:
			case Interfaces.LATUSLCD1:
			case Interfaces.LATUSLCD2:
			case Interfaces.Cookie:
			case Interfaces.Cookie_FB:
                                // LCD text goes first. The new protocol sends DispData 0 and then
                                // one DispData per Message line numbered from 1; the old protocol
                                // sends LCDString 1 and 2.
                                if ( hasLCD())
				{
                                    if (mLcd.mNewProtocol) {
                                        SendMsg(BusCommands.DispData,(byte)0x00);
                                        if (mLcd != null && mLcd.mActDev instanceof Message) {
                                            for (byte i = 0;i < ((Message)mLcd.mActDev).LineCount(); i++)
                                                SendMsg(BusCommands.DispData,(byte)(i+1));
                                        }
                                    }  else {
					SendMsg(BusCommands.LCDString,(byte)0x01);
					SendMsg(BusCommands.LCDString,(byte)0x02);
                                    }
				}
				if (hasFeedBack)
				{
					SendMsg(BusCommands.SetLedStatus,(byte)0x00);
				}
				// send setting interface to interface
				SendMsg(BusCommands.Programm,(byte)0x01);   // direct levels
				SendMsg(BusCommands.Programm,(byte)0x04);   // invert levels
				// send extra settings
				switch (style) {
					case Interfaces.INPUTS1:
					case Interfaces.INPUTS2:
					case Interfaces.INPUTS3:
					case Interfaces.INPUTS4:
					case Interfaces.LATUS1:
					case Interfaces.LATUS2:
					case Interfaces.LATUSLCD1:
					case Interfaces.LATUSLCD2:
						SendMsg(BusCommands.Programm,(byte)0x05); // ramptime interface
						break;
					case Interfaces.GALAXY:
						SendMsg(BusCommands.Programm,(byte)0x03); // security zones
						break;
				}
				break;
			// analog inputs
			case Interfaces.ANAINP:
			case Interfaces.ANAINP_I:
			case Interfaces.INPUTSA:
			case Interfaces.TDS12310:
			case Interfaces.TDS12309:
				SendMsg(BusCommands.Programm,(byte)0x02);
				break;
			case Interfaces.TELTO:
				SendMsg(BusCommands.SetLedStatus,(byte)0x00);  // send led states
				break;
			// The option byte is sent only when mOption is positive; it is a signed byte, so
			// values with bit 7 set are skipped.
			case Interfaces.AIRZONE:    // analog input zones
				if(this.mOption > 0) SendMsg(BusCommands.Programm, (byte)0x0A);
				SendMsg(BusCommands.Programm, (byte)0x09);
				break;
			// relay outputs
			case Interfaces.MICOUT1:
			case Interfaces.MICOUT2:
			case Interfaces.MICOUT3:
			case Interfaces.OUT08R:
			case Interfaces.OUT08RCO:
			case Interfaces.OUT08SSR:
			case Interfaces.OUT08SSRD:
			case Interfaces.TDS13500:
			case Interfaces.TDS13501:
			case Interfaces.TLREL:
				SendMsg(BusCommands.RelaySet,(byte)0x00);   // send relais states
				break;
			case Interfaces.TLDIM:
				SendMsg(BusCommands.Programm,(byte)0x0A);
				// falls through to dimmer programming
			// dimmer interfaces
			case Interfaces.DIMMOD:
			case Interfaces.BUSDIM8:
			case Interfaces.MICROSDIM:
			case Interfaces.DMXDIM:
				Enumeration en = mDimmers.keys();
				while (en.hasMoreElements()) {
					Byte b = ((Byte) en.nextElement());
					Dimmer dimmer = (Dimmer) mDimmers.get(b);
					dimmer.mInvalid = true;
					dimmer.Fnc = 16;
				}
				SendMsg(BusCommands.Programm,(byte)0x06);   // dim settings
				SendMsg(BusCommands.Programm,(byte)0x07);   // dim settings
				SendMsg(BusCommands.Programm,(byte)0x08);   // dim settings
				SendMsg(BusCommands.DimmerSet,(byte)0x00);
				break;
			// motor interfaces
			case Interfaces.MOTORMOD:
			case Interfaces.MOTORDC:
				Enumeration e = mMotors.elements();
				while (e.hasMoreElements()) {
					Motor m = (Motor) e.nextElement();
					if (m.mOn) SendMsg(BusCommands.MotorSet,m.mIndex);
				}
				break;
		}
	}

	/**
	 * Asks for the Programm 0x32 block, which holds only zeros after the header.
	 */
	public void ClearInterfaceProgram() {
		SendMsg(BusCommands.Programm,(byte)0x32);
	}
	/**
	 * Passes the code to every device in the six tables; the screen, LCD and GUI device are not
	 * included.
	 */
	public void SetError(byte err) {
		mError = err;
		Enumeration e = mRelais.elements();
		TTDevice dev;
		while (e.hasMoreElements()) {
			dev = (TTDevice) e.nextElement();
			dev.SetError(err);
		}
		Enumeration dimmerEnum = mDimmers.elements();
		while (dimmerEnum.hasMoreElements()) {
			dev = (TTDevice) dimmerEnum.nextElement();
			dev.SetError(err);
		}
		Enumeration motorEnum = mMotors.elements();
		while (motorEnum.hasMoreElements()) {
			dev = (TTDevice) motorEnum.nextElement();
			dev.SetError(err);
		}
		Enumeration buttonEnum = mButtons.elements();
		while (buttonEnum.hasMoreElements()) {
			dev = (TTDevice) buttonEnum.nextElement();
			dev.SetError(err);
		}
		Enumeration sensorEnum = mSensorzones.elements();
		while (sensorEnum.hasMoreElements()) {
			dev = (TTDevice) sensorEnum.nextElement();
			dev.SetError(err);
		}
		Enumeration audioEnum = mAudiozones.elements();
		while (audioEnum.hasMoreElements()) {
			dev = (TTDevice) audioEnum.nextElement();
			dev.SetError(err);
		}
	}
       
        
        /**
         * Bit n is set when button n has a non-zero toestand other than 3; for example, button 1
         * at state 2 and button 2 at state 3 give 0x02. Only keys 0 to 7 fit in the byte.
         */
        public byte GetLedStatusByte() {
            byte stbyte = 0;
			byte state = 0;
		try{
		Enumeration en = mButtons.keys();
		while (en.hasMoreElements()) {
			Byte b = ((Byte) en.nextElement());
			Button r = (Button) mButtons.get(b);
			try {
				state = r.toestand;
				if( state == 3) state = 0;   // state 3 is not reported as on
				if(state !=0) state = 1;
			} catch (Exception e) {}
			stbyte |= (state << b.byteValue());
		}
		} catch (Exception e) {
			TDSMain.cu.log.Log(2,"Error calculating Msg Leddata ");
		}
		return stbyte;
		}

        public void Stop() {}

        /**
         * Returns name, which is null for an object made with the no-argument constructor.
         */
        public String toString() {
            return this.name;
	}

}
