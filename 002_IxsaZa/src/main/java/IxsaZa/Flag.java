package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

public class Flag extends TTDevice
{
	
	boolean mTimed = true;

	/**
	 * A flag belongs to central unit cen via mLock. Only the owner restores its backup and holds
	 * the lock.
	 */
	public Flag(String dname, short dnbr, byte cen)
	{
		name = dname;
		adr = new TTAddress((byte)0,TTDevs.FLAG,dnbr);
		mLock = cen;
		
		if (mLock == TDSMain.cu.cpu) {
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null) {
				toestand = temp[0];
			}
			LockThis();
		}
	}
	
	
	public boolean Do (int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// A non-owner forwards the command; its result only reflects the cached state.
		if (mLock != TDSMain.cu.cpu) {
			TDSMain.cu.log.Log(5," Activate device "+adr.fnc+":"+adr.number
						+"  on central unit "+mLock);
			((Centrale)TDSMain.cu.centrales.get(new Integer (mLock))).
				Do(adr,cmd,act,lvl,opt,data);
			if (toestand == (byte)0xFF) return true;
			return false;
		}
		synchronized(this) {
			byte tempstate = lvl;
			switch (cmd) 
			{
				case 0x00: //Controlled OFF
				case 0x06: //Timed OFF
					tempstate = (byte)0x00;
					break;
				case 0x01: //Toggle reset	
				// act 0xFF forces on and act 0x00 forces off, overriding the toggle.
				case 0x02: //Toggle, unless act forces on (0xFF) or off (0x00)
					if (toestand == (byte)0xFF) tempstate = (byte)0x00;
					else tempstate = (byte)0xFF;
					if (act == Actions.ON) tempstate = (byte)0xFF;
					if (act == Actions.OFF) tempstate = (byte)0x00;
					break;
				case 0x03: //Timed SLUIT
				case 0x09: //Bediende instelling ZELFDE GEVAL ALS UP???
					return false;
			}
			
			//As the device is already on, don't turn it on again to the timed val
			//As we can turn this device by more than one master at the same time
			//we never turn off.
			if ((toestand == (byte)0xFF) && (!mTimed)) {
				if (cmd == 0x06) return false;
				if (cmd == 0x07) return true;
			}
			// Timed mode is updated even when the state does not change.
			if ((cmd == 0x05)||(cmd == 0x07)) 
				mTimed = true;
			else 
				mTimed = false;
		
			// Backup and parent updates happen only on an actual change.
			if (toestand != tempstate) {
				toestand = tempstate;
				//perform a backup
				TDSBackupQueue.push(this);
				//And after that the parents, perhaps the routine is already busy for a scene
				UpdateParents(GenCons.UPDATE_STATE);
			}
		}
		return true;
	}
	

	protected void UpdateCentralUnits() 
	{
		if (mLock == TDSMain.cu.cpu) {
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements()) {
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}
	
	protected void UpdateParents (short Set)
	{
		//Some set send no Lowlevel message to the modules (will be done by effected childs)
		if (((Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET) && 
			((Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)) {
			//Nieuwe Logregel
			TDSMain.cu.log.Log(5,"Set "+getClass().getSimpleName()+" "+adr.number+" ("+name+") to "+toestand);
	    	UpdateCentralUnits();	
		}
	    if (TDSMain.cu.mServerMan!=null) if (TDSMain.cu.mServerMan.mConnections.size() > 0)
	        TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)0));
	    Interface serv;
	    //not thread save!!
	    for (int i=0;i<TDSMain.cu.Servussen.size();i++) {
	        BusAddress servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
	        if (servaddr != null) {
	            serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
	            if (serv != null) {
	                int busadrserv = serv.GetAddress().bus;
	                Screen scr = serv.mScreen;
	                if (scr != null) {
	                    // Screens get the flag only if they list it among DevicesToUpdate, or for
	                    // function 0x36.
	                    if ((scr.DevicesToUpdate.contains(this)) || (adr.fnc == TTDevs.TPDISP)) {
		                    TDSOutputMessage omsg;
		                    if (scr.mNewProtocol) omsg = new TDSOutputMessage(BusCommands.ExtReport,this,(byte)1);
		                    else omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)1);
	                        // Sent on the bus of the servus interface itself.
	                        TDSMain.cu.busses[busadrserv].send(omsg);
	                    }
	                }
	                else TDSMain.cu.log.Log(2,"Servus interface no screen found");
	            }
	            else TDSMain.cu.log.Log(2,"Servus interface not found");
	        }
	        else TDSMain.cu.log.Log(2,"Interface not defined as Servus");
	    }
	    // The update queue is fed last, after all remote and screen notifications.
	    TDSUpdateQueue.push(this);
	}    
	
}
