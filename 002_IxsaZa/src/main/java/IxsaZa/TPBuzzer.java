/*
 * Drives a buzzer. Commands for a buzzer on another central unit are forwarded to that unit. A
 * local buzzer gets the buzzer bus command through its first parent, with the given level for On
 * and 0 for Off.
 */
package IxsaZa;

import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import VelleTec.BusCommands;

public class TPBuzzer extends TTDevice{
	public TPBuzzer(byte cen, String name, short nr){
		adr = new TTAddress(cen, TTDevs.TPBEEP, nr);
		this.name = name;
	}
		
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data){
		if(adr.centrale != TDSMain.cu.cpu){
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, opt, data);
			return true;
		}
		
		SendMsg(BusCommands.BuzzerActivate,lvl);
		return true;
	}
	
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data){
		if(adr.centrale != TDSMain.cu.cpu){
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, opt, data);
			return true;
		}
		
		SendMsg(BusCommands.BuzzerActivate,(byte)0);
		return true;
	}
	
	/**
	 * Ignores the set: always true here, and IsNotState always false.
	 */
	public boolean IsState(TTFncSet fs,boolean FromButton){
		return true;
	}
	
	public boolean IsNotState(TTFncSet fs){
		return false;
	}
}
