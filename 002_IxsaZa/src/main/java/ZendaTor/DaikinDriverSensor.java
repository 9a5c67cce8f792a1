package ZendaTor;

/**
 * Keeps the last received Daikin unit state, so DataChanged can report only the groups that differ
 * from the previous frame.
 */
public class DaikinDriverSensor{
	// Megastructuur
	byte errstatus = (byte)0;
	// Status bits: |0 - 0|1 - 1|2 - 2|3 - 3|4 - PWR|5 - 5|6 - Alarm1|7 - Alarm2
	byte status = (byte)0;
	// Operatie Mode: 1 - AUTO|2 - DRY|4 - COOL|8 - FAN|16 - HEAT
	byte mode0 = (byte)0;
	// Unit Mode: 1 - NORMAL|2 - CNCL|4 - OFF|8 - ALL
	byte mode1 = (byte)0;
	// Sensor waarden
	byte temp1 = (byte)0;
	byte temp2 = (byte)0;
	byte temp3 = (byte)0;
	byte temp4 = (byte)0;
	// Temperatuur waarden
	byte target1 = (byte)0;
	byte target2 = (byte)0;
	byte target3 = (byte)0;
	byte target4 = (byte)0;
	// Ventilatormode
	byte speed = (byte)0; // LOW of HIGH
	byte dir = (byte)0; // 0 of 1
	
	/** Vergelijke een nieuw ontvangen DaikinMessage met
	 * de aanwezige data.
	 * @param rcvbf - het ontvangen daikinbericht.
	 * @param pos - startpositie van de sensordata in rcvbf.
	 * @return een boolean array dat true bevast als 1 van de 3 datatypes veranderd is.
	 * Index 0 --> temperatuur, 1 --> settings, 2 --> error*/
	public boolean[] DataChanged(byte[] rcvbf, int pos){
		// Each flag is set only when a stored byte differs. The stored copy is updated in the same
		// step, so the same frame received twice reports nothing the second time.
		boolean[] returnbools = new boolean[3];
		returnbools[0] = false;
		returnbools[1] = false;
		returnbools[2] = false;
		
		// Array bevast de status van de errorbyte
		if (errstatus != rcvbf[pos]){
			errstatus = rcvbf[pos];
			returnbools[2] = true;
		}
		
		// Array bevat de status van de eerste statusbyte
		if (status != rcvbf[pos + 4]){
			status = rcvbf[pos + 4];
			// Als Power veranderd is: instellingen zijn ook veranderd
			returnbools[1] = true;
		}
		
		// Array bevat de status van de modegegevens
		if ((mode0 != rcvbf[pos + 6]) || (mode1 != rcvbf[pos + 7])){
			mode0 = rcvbf[pos + 6];
			mode1 = rcvbf[pos + 7];
			// Als mode is veranderd: instellingen zijn ook veranderd
			returnbools[1] = true;
		}
		
		// Array bevat de veranderde temperatuur
		if ((temp1 != rcvbf[pos + 16]) || (temp2 != rcvbf[pos + 17]) || (temp3 != rcvbf[pos + 18]) || (temp4 != rcvbf[pos + 19])){
			temp1 = rcvbf[pos + 16];
			temp2 = rcvbf[pos + 17];
			temp3 = rcvbf[pos + 18];
			temp4 = rcvbf[pos + 19];
			returnbools[0] = true;
		}
		
		// Array bevat nieuwe instellingen
		if ((target1 != rcvbf[pos + 20]) || (target2 != rcvbf[pos + 21]) || (target3 != rcvbf[pos + 22]) || (target4 != rcvbf[pos + 23])){
			target1 = rcvbf[pos + 20];
			target2 = rcvbf[pos + 21];
			target3 = rcvbf[pos + 22];
			target4 = rcvbf[pos + 23];
			returnbools[1] = true;
		}
		
		// Array bevat nieuwe fan-snelheid
		if (speed != rcvbf[pos + 24]){
			speed = rcvbf[pos + 24];
			returnbools[1] = true;
		}
		
		// Array bevat nieuwe fan-richting
		if (dir != rcvbf[pos + 25]){
			dir = rcvbf[pos + 25];
			returnbools[1] = true;
		}
		
		return returnbools;
	}
	
	
	
	/** Geef OperatieMode terug
	 * @return 	byte - als --> auto
	 * 				 di --> dry
	 * 				 ci --> cool*/
	public byte getMode(){
		// Only mode1 == 1 overrides mode0, giving 94. Any other nonzero mode1 falls through to
		// mode0.
		if (mode1 != 0){
			switch (mode1){
			case (1):
				// Event off
				return 94;
			}
		}
		switch (mode0){
		case (4):
			// Event cool
			return 96;
		case (2):
			// Event dry
			return 95;
		case (1):
			// Event auto
			return 105;
		}
		// Unmatched modes, such as FAN (8) or HEAT (16), give 0.
		return 0;
	}
	
	/** Geeft de werkingsstatus terug
	 * @return 	- true als werkingsmodus 'koelen'
	 * 			- false als werkingsmodus 'verwarmen'*/
	public boolean getCooling(){
		// Power off
		if (mode1 != 0){
			// Event off --> Cooling
			if (mode1 == 2){
				return true;
			}
		} else {
			// Event cool
			if (mode0 == 4){
				return true;
			}
		}
		return false;
	}
	
	/** Geeft de power terug
	 * @return - boolean die true is als power op 1 staat.*/
	public boolean getPower(){
		// Only the PWR bit counts, not the alarm bits.
		if ((status & 0x10) == 0){
			return false;
		}
		return true;
	}
	
	/** Geeft de fansnelheid terug
	 * @return - LO of HI*/
	public byte getSpeed(){
		// Fan snelheid is hoog
		if (speed == 1){
			// Every speed value other than 1 gives 97.
			return 99;
		} else {
			return 97;
		}
	}
	
	/** Geeft de waaierrichting terug
	 * @return - 0 of 1*/
	public byte getDirection(){
		return dir;
	}
	
	/** Geeft de erroronstand terug
	 * @return - PF bij PowerFailure
	 * 		   - UF bij UnitFailure
	 * 		   - Un bij Unknown*/
	public byte getError(){
		// Powerfailure
		if (errstatus == 1){
			return 0;
		}
		// Unitfailure
		if (errstatus == -1){
			return -2;
		}
		return -3;
	}
}
