package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;
import Main.TTObject;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Metaclass for the devices (lights, alarm units, infrared
 * connections, energy management, etc )
 */


public abstract class TTDevice extends TTObject{

	/**
	 * Lock ID 
	 */
	public byte mLock = 0;

	/**
	 * The device's address
	 */
	TTAddress adr;
	
	/**
	 * The device's name
	 */
	public String name = "";

	/**
	 * The device's state (Aan/Niet)
	 */
	public byte toestand = 0;

	/**
	 * The error of the device (if the module generated that error -1 for no error)
	 */
	protected byte mError = -1;

	/**
	 * The parents (in protocol sense not in tree structure sense)
	 */
	public ArrayList parents = new ArrayList();

	/**
	 * Executes a command on the device
	 * @param cmd Command for the device
	 * @param act level Action-level
	 * @param lvl level C
	 * @return <B>true</B> if it worked<BR>
	 * <B>false</B> if it didn't work
	 */
	public final boolean Do(int cmd, byte act, byte lvl){
		return Do(cmd, act, lvl, (byte)0);
	}

	/**
	 * Executes a command on the device
	 * @param cmd Command for the device
	 * @param act level Action-level
	 * @param lvl level C
	 * @param opt Option (eg shift & control key)
	 * @return <B>true</B> if it worked<BR>
	 * <B>false</B> if it didn't work
	 */
	public final boolean Do(int cmd, byte act, byte lvl, byte opt){
		return Do(cmd, act, lvl, opt, null);
	}

	/**
	 * Executes a command on the device, or forwards it to the central unit
	 * that holds the lock
	 * @param cmd Command for the device
	 * @param act level Action-level
	 * @param lvl level C
	 * @param opt Option (eg shift & control key)
	 * @param data Data
	 * @return <B>true</B> if it worked<BR>
	 * <B>false</B> if it didn't work 
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data){
		// If a known other central unit holds the lock, the command is sent there. The result then
		// only says whether the local toestand already equals lvl. A lock holder missing from
		// centrales is ignored, and the command runs locally.
		if((mLock != 0) && (mLock != TDSMain.cu.cpu) && TDSMain.cu.centrales.containsKey(new Integer(mLock))){
			TDSMain.cu.log.Log(5, "Activate device "+adr.fnc+":"+adr.number+ "  on central unit " + mLock);
			((Centrale)TDSMain.cu.centrales.get(new Integer(mLock))).Do(adr, cmd, act, lvl, opt, data);
			if(toestand == lvl){
				return true;
			}
			else{
				return false;
			}
		}

		TDSMain.cu.log.Log(5, "Activate (cmd="+cmd+") "+getClass().getSimpleName()+" "+adr.number+" ("+name+") to "+(lvl)+" (act="+act+")");

		// Parents are only updated when the command actually changed the state.
		byte tempstate = toestand;
		boolean result = false;

		// Commands 3 and 9 are rejected. 0 and 6 switch off, 1 and 2 toggle, and 5, 7 and 255
		// switch on with lvl, where lvl 0 switches off as command 0.
		switch(cmd ){
		case 3:
			return false;
		case 9:
			return false;
			
		case 0:
		case 6:
			result = Off(cmd, act, lvl, opt, data);
			break;

		case 1:
		case 2:
			result = Toggle(act, lvl, opt, data);
			break;

		case 5:
		case 7:
		case 255:
			if(lvl != 0){
				result = On(cmd, act, lvl, opt, data);
			}
			else{
				// lvl 0 = uitschakelen
				result = Off(0, act, lvl, opt, data);
			}
		break;

		default:
			TDSMain.cu.log.Log(2, "Device "+name+"Wrong command: "+cmd);
			return false;
		}
		if(tempstate != toestand) UpdateParents(GenCons.UPDATE_STATE);
		return result;
	}

	/**
	 * Not implemented
	 * @param cmd command
	 * @param act action
	 * @param lvl level
	 * @param opt option
	 * @param data data
	 * @return <B>false</B> Not implemented by this device type
	 */
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data){
		TDSMain.cu.log.Log(1,"'On' is not implemented: "+getClass()+" "+adr.number);
		return false;
	}

	/**
	 * Not implemented
	 * @param cmd command
	 * @param act action
	 * @param lvl level
	 * @param opt option
	 * @param data data
	 * @return <B>false</B> Not implemented by this device type
	 */
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data){
		TDSMain.cu.log.Log(1,"'Off' is not implemented "+getClass()+" "+adr.number);
		return false;
	}

	/**
	 * Not implemented
	 * @param act action
	 * @param lvl level
	 * @param opt option
	 * @param data data
	 * @return <B>false</B> Not implemented by this device type
	 */
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data){
		TDSMain.cu.log.Log(1,"'Toggle' is not implemented "+getClass()+" "+adr.number);
		return false;
	}

	/**
	 * @param fs Function
	 * @param type Device type
	 * @return <B>true</B> -> added, <B>false</B> -> not added 
	 */
	public boolean AddFncSet(TTFncSet fs, char type){
		return AddFncSet(fs);
	}

	/**
	 * @param fs Function
	 * @return <B>true</B> -> added, <B>false</B> -> not added 
	 */
	public boolean AddFncSet(TTFncSet fs){
		return false;
	}

	/**
	 * Adds an interface as the first parent
	 */
	public void AddParent(Interface intf){
		// The interface always goes to index 0, because SendMsg sends to parents.get(0).
		if(parents.size() == 0){
			parents.add(intf);
		}else{
			parents.add(0,intf);
		}
	}

	/**
	 * Adds a device as a parent
	 */
	public void AddParent(TTDevice dev){
		// Plain Buttons never become parents, and FbButtons only when they are on this central
		// unit. Only LMD may be added twice. An FbButton goes to index 1 so the interface keeps
		// index 0.
		if(dev instanceof Button && !(dev instanceof FbButton)){
			return;
		}
		
		if(dev instanceof FbButton && dev.adr.centrale !=  TDSMain.cu.cpu){
			return;
		}
		
		if(!(dev instanceof LMD)){
			if(parents.contains(dev)){
				return;
			}
		}
		
		if(dev instanceof FbButton && parents.size() > 0){
			parents.add(1,dev);
		}else{
			parents.add(dev);
		}
	}

	/**
	 * Remove the parent<BR>
	 * @param ob Object
	 */
	public void RemoveParent(Object ob){
		parents.remove(ob);
	}

	/**
	 * called to send information to the parent (usually the interface that created
	 * this)
	 * @param cmd command
	 * @param info
	 */
	public void SendMsg(byte cmd, byte info){
		if(parents.size() > 0){
			// Index 0 must hold an Interface, because the cast fails otherwise.
			Interface intf = (Interface)parents.get(0);
			if(intf != null){
				intf.SendMsg(cmd, info);
			}
		}
	}

	/**
	 * called to send information to the parent (usually the interface that created
	 * this)
	 * @param cmd
	 * @param info
	 * @param data
	 */
	public void SendMsg(byte cmd, byte info, byte[] data){
		if(parents.size() > 0){
			Interface intf = (Interface)parents.get(0);
			if(intf != null){
				intf.SendMsg(cmd, info, data);
			}
		}
	}
	
	/**
	 * Returns data
	 * @param cmd the command asked
	 * @param info unused
	 * @return return an array of byte
	 * <UL><LI>Status if this device is on</LI><LI>Address
	 * <UL><LI>2 Bytes for centra</LI><LI>Address in central</LI></UL></LI>
	 *  <LI>Error code</LI></UL>
	 */
	public byte[] GetMsgData(byte cmd, byte info){
		byte[] mess;
		
		// A 5-byte report. Byte 1 holds centrale in its high nibble, ORed with the high byte of
		// number. Example: centrale 2, number 0x0103 gives 0x21, 0x03. This is only unambiguous
		// for centrale below 16 and number below 0x100.
		if(cmd == BusCommands.ExtReport){
			mess = new byte[5];
			mess[0] = adr.fnc;
			mess[1] = (byte)((adr.centrale << 4) |  ((adr.number & 0xff00) >> 8));
			mess[2] = (byte)(adr.number & 0xff);
			mess[3] = mError;
			mess[4] = toestand; 
			return mess;			
		}
		
		// A 3-byte report that keeps only the low byte of number.
		if(cmd == BusCommands.Report){
			mess = new byte[3];
			mess[0] = adr.fnc;
			mess[1] = (byte)adr.number;
			mess[2] = toestand;
	
			return mess;
		}
		
		TDSMain.cu.log.Log(1,"Only reports are alowed for: "+name);
		return null;
	}


	/**
	 * Returns data
	 * @param info
	 * @return return an array of byte
	 * <UL><LI>Status if this device is on</LI><LI>Address
	 * <UL><LI>2 Bytes for centra</LI><LI>Address in central</LI></UL></LI>
	 *  <LI>Error code</LI></UL><LI>Centrale unit where to send it to</LI>
	 *  <LI>Lock</LI>
	 *  <LI>Status</LI>
	 */
	public byte[] GetCCTOutputReport(byte info){
		// Header 16, then the address with number big-endian, then error and state.
		byte[] mess = new byte[7];
	
			mess[0] = GuiConnection.CCTEOR;
			mess[1] = adr.centrale;	
			mess[2] = adr.fnc;
			mess[3] = (byte)((adr.number & 0xff00) >> 8);
			mess[4] = (byte)(adr.number & 0xff);
			mess[5] = mError;
			mess[6] = toestand;	
	
			return mess;
	}


	/**
	 * Returns state and error
	 * @return FncSet state and error
	 */
	public byte[] GetEthernetReport(){
		byte[] r = new byte[2];
		r[0] = mError;
		r[1] = toestand;
	
		return r;
	}


	/**
	 * Processes data from the central unit
	 * @param buff
	 * @param start 
	 * @param report 
	 * @return the next position in the array 
	 */
	public int ProcesEthernetMessage(byte[] buff, int start, byte report){
		// Reads error at start and state at start+1, the layout GetEthernetReport writes. Flag 128
		// marks a state change, 0x100 an error change.
		short toupdate = 0;
		
		if(toestand != buff[start+1]){
			toestand = buff[start+1];
			toupdate = GenCons.UPDATE_ETHERNET;
		}
		
		if(mError != buff[start]){
			mError = buff[start];
			toupdate |= GenCons.UPDATE_ERROR;
		}
		
		if(toupdate != 0){
			UpdateParents(toupdate);
		}
	
		return start+2;
	}

	/**
	 * @param fs Function
	 * @param con Condition
	 * @return <B>true</B> if the on/off state of the device matches the level of the function
	 */
	public boolean getCondition(TTFncSet fs, byte con){
	    // Compares on/off only: any nonzero level or state counts as on.
	    boolean blvl = false;
	    if(fs.mLvl != (byte)0 ){
	    	blvl = true;
	    }
	
	    boolean btst = false;
	    if(toestand != (byte)0){
	    	btst = true;
	    }
	
	    synchronized(this){
	        if(btst == blvl){
	        	return true;
	        }else{
	        	return false;
	        }
	    }
	}
	
	
	/**
	 * @return TTAddress A device's address
	 */
	public TTAddress GetAddress(){
		return adr;
	}


	/**
	 * Updates the parents of an object.
	 * Also updates the state of the devices 
	 * @param Set
	 */
	protected void UpdateParents(short Set){
		// FbButton and Clock never report to central units. Bit 1 always reports. Updates flagged
		// 0x80 or 0x100, as passed by ProcesEthernetMessage and SetError, are not reported.
		if(getClass() != FbButton.class && getClass() != Clock.class){
			if ((Set & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE){ 
				TDSMain.cu.log.Log(5,"Set " + adr.centrale + ":" + getClass().getSimpleName() + " " + adr.number + " (" + name + ") to " + toestand);
				UpdateCentralUnits();
			}else{
				if((Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET && (Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR) UpdateCentralUnits();
			}
		}
		
		if(TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0){
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)0));
		}
		
		for(int i = 0; i < TDSMain.cu.Servussen.size(); i++){
			BusAddress servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
			Interface serv;
			int busadrserv;
			Screen scr;
			if(servaddr == null){
				TDSMain.cu.log.Log(2,"Interface not defined as Servus");
				continue;
			}
			serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
			if(serv == null){
				TDSMain.cu.log.Log(2,"Servus interface not found");
				continue;
			}
			busadrserv = serv.GetAddress().bus;

			scr = serv.mScreen;
			if(scr == null){
				TDSMain.cu.log.Log(2,"Servus interface no screen found");
				continue;
			}

			// A set mMessage on a Message device returns from the whole method. The remaining
			// servus screens and TDSUpdateQueue are then skipped.
			if(scr.DevicesToUpdate.contains(this) || (adr.fnc ==  TTDevs.TPDISP)){
				
				if(adr.fnc == TTDevs.TPDISP){
					Message MsgDev = (Message)this;
					if(MsgDev.mMessage){
						return ;
					}
				}
				TDSOutputMessage omsg;
					// The two report types match the cmd -14 and cmd 0 layouts of GetMsgData.
					if(scr.mNewProtocol){
						omsg = new TDSOutputMessage(BusCommands.ExtReport,this,(byte)1);
					}else{
						omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)1);
					}
				
				TDSMain.cu.busses[busadrserv].send(omsg);
			}
		}
		TDSUpdateQueue.push(this);
	}


	/**
	 * Not implemented by this devicetype
	 */
	protected void UpdateCentralUnits(){
	}




	 /**
	  * Locks the device on this central unit.
	  */
	protected void LockThis(){
		LockThis(TDSMain.cu.cpu);
	}

	protected void LockThis(byte lock){
	    // mLock -1 marks a forced release started by SetLock. While it lasts, the new value is
	    // stored without telling the other central units.
	    if(mLock != -1){
	        mLock = lock;
	
	        Enumeration e = TDSMain.cu.centrales.elements();
	        while(e.hasMoreElements()){
	            Centrale c = (Centrale)e.nextElement();
	            c.Lock(adr,mLock);
	        }
	    }else{
	        mLock = lock;
	    }
	}

	 /**
	  * This function tries to set the lock of the device. 
	  * If the lock ID has an higher priority (read lower value)
	  * than the ID that is already there it is put there. 
	  * @param lockID The lockiD
	  */
	 public void SetLock(byte lockID){
	     // A lower nonzero ID wins, compared as signed bytes. 0 always releases. If this unit
	     // loses its lock, it stops the device first. If a weaker ID arrives while this unit holds
	     // the lock, the own lock is broadcast again.
	     if(mLock == 0){
	         //it's not locked
	         mLock = lockID;
	
	         return;
	     }
	
	     if(lockID == (byte)0){
	    	 //release the lock
	         mLock = lockID;
	
	         return;
	     }
	     if(lockID < mLock){
	         //this has a higher priority so release the current lock and update
	         //lock it
	         if(mLock == TDSMain.cu.cpu){
	             mLock = -1;
	             ForceReleaseLock();
	         }
	         mLock = lockID;
	         return;
	     }
	
	     if(mLock == TDSMain.cu.cpu){
	         //the parameter has a lower priority
	         LockThis();
	     }
	 }

	protected void ForceReleaseLock(){
	     TDSMain.cu.log.Log(3,"ForceReleaseLock called on a TTDevice that has no implementation for this function adr = "+adr.centrale+", "+adr.fnc+", "+adr.number);
	}

	public void ChildChanged(){
	}

	public boolean IsState(TTFncSet fs,boolean FromButton){
	    if(fs.mLvl == toestand){
	    	return true;
	    }else{
	    	return false;
	    }
	}

	public boolean IsNotState(TTFncSet fs){
	    if(fs.mLvl != toestand){
	    	return true;
	    }else{
	    	return false;
	    }
	}

	/**
	 * Checks if two adresses are the same
	 * @param o Object to compare this with
	 * @return <B>true</B>  if equal <BR> 
	 * <B>false</B> if not equal
	 */
	public boolean equals(Object o){
		if((o == null) || !(o instanceof TTDevice )){
			return false;
		}
		TTDevice d = (TTDevice)o;
		// Devices are equal when their addresses are equal, whatever their type or name.
		return adr.equals(d.adr);
	}


	
	public void Initialize(){
		// Bit 1 makes the initial state reach the central units as well.
		UpdateParents(GenCons.UPDATE_STATE);
	}

	public void Stop(){
	}
	
	
	/**
	 * Returns the name of a device
	 * @return the name of the device
	 */
	public String toString(){
		if(name.trim().equals("")){
			return adr.toString();
		}else{
			return name;
		}
	}

	
	public void SetError(byte err){
		if(mError != err){
			mError = err;
			// 256 is the 0x100 error flag, so the central units are not told.
			UpdateParents(GenCons.UPDATE_ERROR);
		}
	}
}
