package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;

import java.util.Enumeration;

public class Dimmer extends TTDevice 
{

	public final byte NOTBUSY = 0x00;
	public final byte LEVEL = 0x10;
	public final byte MANUALGO = 0x20;
	public final byte MANUALUP = 0x30;
	public final byte MANUALDOWN = 0x40;
	public final byte MANUALSTOP = 0x50;
	
	boolean mTimed = true;
	private byte lastLvl = 100; 
	public boolean mInvalid;
	public byte Fade = 0x00;
	public byte Fnc; //op welk adres is de dimmer aangesproken
	public byte mIndex; //Dimmer index (needed for protocol)
	
	
	public Dimmer (byte cen, String dname, short dnbr, byte index) 
	{
		name = dname;
		adr = new TTAddress(cen,TTDevs.DIM,dnbr);
		mIndex = index;
		if (adr.centrale == TDSMain.cu.cpu) {
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null) {
				toestand = temp[0];
			}
		}
		Fnc = LEVEL;
		mInvalid = true;
	}
	
	
	/**
	 * If another central unit owns this dimmer, the call is forwarded unsynchronized. The result
	 * then only says whether the cached level already equals lvl.
	 */
	public boolean Do (int cmd, byte act, byte lvl, byte option, byte[] data) {
		byte tempstate = lvl;
		byte buscmd = BusCommands.DimmerSet;
		//It can happen that two activating threads are on this dimmer 
		//at the same time, the second one has to wait!!
		if (adr.centrale != TDSMain.cu.cpu) { 
			TDSMain.cu.log.Log(5," Activate device "+adr.fnc+":"+adr.number+"  on central unit "+adr.centrale);
			((Centrale)TDSMain.cu.centrales.get(new Integer (adr.centrale))).Do(adr,cmd,act,lvl,option,data);
			if (toestand == lvl) return true;
			return false;
		}
		// Read before the lock. After the bus message it decides whether a backup and parent
		// update are needed.
		byte oldstate = toestand;
		synchronized (this) {
			mInvalid = true;
			//tempstate is altijd de gewenste state of percentage
			tempstate = toestand;
			switch (cmd) {
				case 0x00: //Controlled OFF
				case 0x06: //Timed OFF
					Fnc = LEVEL;
					tempstate = 0;
					break;
				case 0x01: //Toggle
					Fnc = LEVEL;
					if (toestand > 0) tempstate = 0;
					else tempstate = lastLvl;
					break;
				case 0x02: //OPEN
					switch (act) {
						case 0x02: //Toggle
							Fnc = LEVEL;
							if (toestand > 0) tempstate = 0;
							else tempstate = lastLvl;
							break;
						case Actions.DIMUPDOWN: //MANUALGO
							Fnc = MANUALGO;
							buscmd = BusCommands.DimManual;
							break;
						case Actions.DIMUP: //MANUALUP
							Fnc = MANUALUP;
							buscmd = BusCommands.DimManual;
							break;
						case Actions.DIMDOWN: //MANUALDOWN
							Fnc = MANUALDOWN;
							buscmd = BusCommands.DimManual;
							break;
					}
					break;
				case 0x03: //SLUIT
					// A close with toggle leaves state, lastLvl and mTimed untouched.
					if (act == 0x02) return false; //sluit met toggle heeft in tds geen nut
					Fnc = MANUALSTOP;
					buscmd = BusCommands.DimManual;
					break;
				case 0x05: //Timed ON
				case 0x07: //Controlled ON
				case 0xFF: //Scenario
					Fnc = LEVEL;
					tempstate = lvl;
					break;
				case 0x09: //Care mode
					return false;
			}
		
			//As the dimmer is already on, don't turn it on (level) again to the timed dimevel
			//Never turn this dimmer off			
			if ((toestand != 0) && (!mTimed)) {
				if (cmd == 0x06) return false;		
				if (cmd == 0x07) return true;
			}
			// mTimed is only updated after the guard above, so the guard always sees the mode of
			// the previous command.
			if ((cmd == 0x05)||(cmd == 0x07))
				mTimed = true;
			else mTimed = false;
			// toestand holds a percentage 0 to 100, not a 0 to 255 bus value.
			toestand = tempstate;
			//The last level is kept at a minimum of 10%
			if (toestand > 0) {
			    //option bevat de dimtijd
		        Fade = (byte)(option & 0x0F);
		        // Toggle restores lastLvl, so it never drops below 10. For example, dimming to 5
		        // stores 10.
		        if (UByte.ByteToShort(toestand) > 10) lastLvl = toestand;
		        else lastLvl = 10;
			}
			else {
			    //option (bit 4 t/m7) bevat de dimtijd
		        Fade = (byte)((option & 0xF0) >> 4 );
		    }
		}
		
		//Deze staat buiten de synchronized lus??
		if (buscmd == BusCommands.DimmerSet) SendMsg(buscmd,(byte)0); //parameter 2 wordt niet meegenomen voor niet manualcommando's
		else SendMsg(buscmd,mIndex);
		
		//The toestand has changed, so first write the new value on the blackboard
		if (toestand != oldstate) {
			//Update the backup
	    	TDSBackupQueue.push(this);
			//And after that the parents, perhaps the routine is already busy for a scene
			UpdateParents(GenCons.UPDATE_STATE); 
		}
		return true;
	}
	
	
	public byte GetTdsTargetLvl ()
	{
		// Levels above 100 are out of range for PercTo255 and are sent as full 0xFF.
		if (UByte.ByteToShort(toestand) > 100) {
			TDSMain.cu.log.Log(2,"Target Level dimmer >100, target = "+toestand);
			return (byte)0xFF;
		}
		return (byte)PercTo255[toestand];
	}
	
	
	public byte GetPercTargetLvl ()
	{
		if (UByte.ByteToShort(toestand) > 100) {
			TDSMain.cu.log.Log(2,"Target Level dimmer >100, target = "+toestand);
			return (byte)100;
		}
		return toestand;
	}
	
	
	//We moeten omzetting <100 <255 maken wegens vergelijken met aangeleerde scenes
	public boolean IsState (TTFncSet fs, boolean FromButton)
	{
		synchronized (this) {
			// Button toggles and manual acts (0x10, 0x12, 0x13) only compare on versus off.
			// Anything else needs an exact level match.
			if ((((fs.mAct == 0x02)&&(FromButton))||(fs.mAct == Actions.DIMUPDOWN)||
					(fs.mAct == Actions.DIMDOWN)||(fs.mAct == Actions.DIMUP))) {
				if (toestand > 0) return true;
				return false;
			}
		  		
			//Hier wellicht omrekening van een z2-scene item met een dimmerstatus in %
			if (fs.mLvl == toestand) 
				return true;
			else 
				return false;
		}
	}
	
	
	//We moeten omzetting <100 <255 maken wegens vergelijken met aangeleerde scenes
	public boolean IsNotState (TTFncSet fs)
	{
		if  (fs.mLvl != toestand) 
			return true;
		else 
			return false;
	}


	public void SetState(int Lvl)
	{
		synchronized (this) {
			// Converts 0 to 255 into a rounded percentage. 255 gives 100 and 128 gives 12928/255 =
			// 50.
			Lvl = (Lvl * 100 + 128) / 255;
		    toestand = (byte)Lvl;
		    if (toestand > 0) {
				if (UByte.ByteToShort(toestand) > 10) lastLvl = toestand;
				else lastLvl = 10;
		    }  
		}
		// Always backed up and reported, even if the level did not change.
		TDSBackupQueue.push(this);
		UpdateParents(GenCons.UPDATE_STATE);
	}
	
	
	public void Initialize() {
		if (TDSMain.cu.cpu == adr.centrale) {
	    	SendMsg(BusCommands.DimmerSet,(byte)0);
			UpdateParents(GenCons.UPDATE_STATE); //only on this central unit
	    }
	}
	
	
	public byte[] GetMsgData (byte cmd, byte info)
	{
	    // The 0xF2 reply packs centrale into the high nibble of byte 1, with only 4 bits of
	    // number's high byte. Centrale 2, number 0x0103 gives 0x21, 0x03.
	    if (cmd == BusCommands.ExtReport) { 
	        byte [] mess = new byte[5];
	        mess[0] = adr.fnc;
	        mess[1] = (byte)(adr.centrale << 4 | (adr.number & 0x0000FF00) >> 8);
	        mess[2] = (byte)(adr.number & 0x000000FF);
	        mess[3] = mError;
		    if (UByte.ByteToShort(toestand) > 100) {
		        // This clamps the stored state itself, not just the reply.
		        toestand = 100;
			}
	        mess[4] = toestand; 
			return mess;
	    }
	    else {    
			byte [] mess = new byte[3];
	        mess[0] = adr.fnc;
		    // The other reply uses a one-based number minus one and a 0 to 255 level.
		    mess[1] = (byte)(adr.number-1);
		    if (UByte.ByteToShort(toestand) > 100) {
		        toestand = 100;
		    }
		    mess[2] = (byte)PercTo255[toestand];
		    return mess;
	    }
	}
	
	
    public byte[] GetCCTOutputReport (byte info)
    {
        byte [] mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR; //Output Data Report!!
        mess[1] = adr.centrale;
        mess[2] = adr.fnc;    
        mess[3] = (byte)((adr.number & 0x0000FF00) >> 8);
        mess[4] = (byte)(adr.number & 0x000000FF);
        mess[5] = mError;
        //Alleen de percentagewaarde in het report
	    mess[6] = GetPercTargetLvl();
        return mess;
    }    


	protected void UpdateCentralUnits() 
	{
		// Only the owning central unit reports changes to the others.
		if (adr.centrale == TDSMain.cu.cpu) {
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements()) {
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}
	
	
	public boolean getCondition(TTFncSet fs, byte con) {
		synchronized (this) {
			// Both sides are compared unsigned. An unknown condition code yields false.
			short lvl = UByte.ByteToShort(fs.mLvl);
			short niv = UByte.ByteToShort(toestand);
			switch (con) {
				case Condition.GROTER_G:
					if (niv >= lvl) return true;
					break;
				case Condition.KLEINER_G:
					if (niv <= lvl) return true;
					break;
				case Condition.GROTER:
					if (niv > lvl) return true;
					break;
				case Condition.KLEINER:
					if (niv < lvl) return true;
					break;
				case Condition.GELIJK:
					if (niv == lvl) return true;
					break;
			}
			return false;
		}
	}


	public static int ConvertDimValToPerc(int valb)
	{
		// Only the low 8 bits of valb count. Exact table values map back to their index, others
		// round, so 128 gives round(50.2) = 50.
		int val = UByte.ByteToShort((byte)valb);
		for (int i = 0; i < PercTo255.length; i++)
			if (val == PercTo255[i]) return i; 
		return Math.round(((float)val) * 100 / 255);
	}
	
	
	//omzetting percentages naar dimmerwaarden (als 0xFF prima kunnen?) 
	static public int[] PercTo255 =
		{00,
		 02, 05, 07, 10, 
		 12, 15, 17, 20, 
		 22, 25, 28, 30, 
		 33, 35, 38, 40, 
		 43, 45, 48, 51, 
		 53, 56, 58, 61, 
		 63, 66, 68, 71,
		 73, 76, 79, 81, 
		 84, 86, 89, 91, 
		 94, 96, 99, 102,
		 104, 107, 109, 112,
		 114, 117, 119, 122, 
		 124, 127, 130, 132, 
		 135, 137, 140, 142,
		 145, 147, 150, 153,
		 155, 158, 160, 163,
		 165, 168, 170, 173,
		 175, 178, 181, 183, 
		 186, 188, 191, 193, 
		 196, 198, 201, 204,
		 206, 209, 211, 214,
		 216, 219, 221, 224, 
		 226, 229, 232, 234, 
		 237, 239, 242, 244, 
		 247, 249, 252, 255};
	
	
}
