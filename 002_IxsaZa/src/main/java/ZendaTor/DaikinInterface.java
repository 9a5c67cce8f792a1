package ZendaTor;

import Main.TDSMain;

import IxsaZa.Sensor;
import IxsaZa.TempSensor;

import VelleTec.TDSOutputMessage;

public class DaikinInterface extends Interface {
	DaikinDriver mDriver; 
	
	public DaikinInterface (int Style, String Name, EthernetBusAddress ba) {
		super(Style,Name,ba);
	}
	
	// Start de driver thread
	public void Start() {
		// The driver starts only if the licence check passes. ProgramInterface must have created
		// mDriver before Start or Stop is called.
		if (TDSMain.cu.CheckOutLicentie("TDS15200")) {
			mDriver.SetSensors(mSensorzones);
			mDriver.Start();
		}
		else
			TDSMain.cu.log.Log(2,"No valid License for Daikin Interface: " + name);
	}
	
	// Stop de driver thread
	public void Stop() {
		mDriver.Stop();
	}
	
	/** Update een sensor met een nieuw ontvangen daikinbericht.
	 * @param t - Daikinsensor die geupdate moet worden*/
	public void UpdateSensor(Byte nr, DaikinDriverSensor t, boolean[] newdata){
		// De te hangdelen updatesensor
		TempSensor s = (TempSensor)mSensorzones.get(nr);
		if (s == null){
			// foutboodschap dat deze daikininterface  gebruikt wordt voor een ander apparaat
			TDSMain.cu.log.Log(2,"Sensor not found on this Daikin Interface");
			return;
		}
		// Updaten temperatuur?
		if (newdata[0]){
			// Temperatuur sparen
			short tempniveau = BytesToFloat(t.temp4,t.temp3,t.temp2,t.temp1);
			// Als sensor valabel is: niveau updaten
			if (s.niveau != tempniveau)
				s.UpdateValueShort(tempniveau);
		}
		
		// Setpoint vann daikin noteren
		if (newdata[1]){
			// Temperatuur sparen
			short temptarg = BytesToFloat(t.target4,t.target3,t.target2,t.target1);
			
			// operatiemode ophalen
			byte mode = t.getMode();
				
			// Koelmodus
			boolean cooling = t.getCooling();
				
			// Aan en uitmode
			boolean power = s.mPower;
			// While mProtection is set, an off report from the unit does not clear the stored
			// power; only an on report is adopted.
			if ((!s.mProtection) || (t.getPower()))
				power = t.getPower();
			// fanmode: FAN
			byte speed = t.getSpeed();
			byte direction = t.getDirection();
			// fan speed en direction updaten
			s.UpdateSettings(temptarg, mode, cooling, power, speed, direction);
		}
		
		// Errorstatus
		if (newdata[2]){
			s.SetError(t.getError());
		}
	}
	
	public void SendMsg(byte message, byte adress){
		SendMsg(message, adress, null);
	}
		
	public void SendMsg(byte message,byte adress, byte[] data){
		// Any exception is logged, and the message is then dropped.
		try{
			// waarvoor en wat.
			Sensor sens = (Sensor)mSensorzones.get(new Byte(adress));	
			// Doorsturen naar driver
			mDriver.send(new TDSOutputMessage(message, sens, (byte)0));
		} catch (Exception e) {TDSMain.cu.log.Log(2,"Message not sent to Daikin Interface " + name + ": " + e);}
	}
		
	public void ProgramInterface() {
		mDriver = new DaikinDriver(((EthernetBusAddress)busadr).mIpAdres , ((EthernetBusAddress)busadr).mPortNr, this);
	}

	/**
	 * Joins four bytes big-endian into float bits, then returns tenths plus 2730. For example,
	 * 21.5 gives 215 + 2730 = 2945.
	 */
	private short BytesToFloat(byte b1, byte b2, byte b3, byte b4){
		String bitstr = "";
		bitstr += GetBitsString(b1);
		bitstr += GetBitsString(b2);
		bitstr += GetBitsString(b3);
		bitstr += GetBitsString(b4);
		
		// Long.valueOf is used because 32 binary digits with the top bit set would overflow an int
		// parse.
		int intBits = Long.valueOf(bitstr, 2).intValue();
		float result = Float.intBitsToFloat(intBits);
		double tempval = result * 10;
		tempval = Math.round(tempval);
		return (short)(tempval + 2730);
	}

	private String GetBitsString(byte b){
		// toBinaryString sign-extends a negative byte to 32 digits. Keeping the last 8 restores
		// the raw bits, so -1 gives "11111111".
		String str = java.lang.Integer.toBinaryString(b);
		while (str.length() < 8){
			str = "0" + str;
		}
		if (str.length() > 8){
			str = str.substring(str.length() - 8);
		}
		return str;
	}
	

}
