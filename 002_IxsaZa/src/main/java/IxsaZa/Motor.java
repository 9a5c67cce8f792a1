package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

/**
 *
 * This class describes all executing and status of a motor output function.
 * It Includes Jalousie control and simple on off control for other
 * applications, the difference is only in the activators used and the values
 * set in up - down movemen
 *
 * This module contains all code regarding the servo type motors operting back
 * or forward.
 */
public class Motor extends TTDevice
{
	public static final byte MTR_DONE = 0;
	public static final byte MTR_UP = 1;
	public static final byte MTR_DOWN = 2;
	public static final byte MTR_PLSUP = 5;
	public static final byte MTR_PLSDOWN = 6;
    public static final byte MTR_STOP = 3;

	public boolean mOn = false;

	public boolean mUp = true;

	/**
	 * mIndex, value to identify output from motor controller.
	 */
	public byte mIndex;

	/**
	 * mRuntime, the time the motor takes to reach
	 * the extreme position
	 */
	private short mRuntime; 

	/**
	 * looptijd, the loop time of the running Motor task
	 * maximal mRuntime
	 */
	public short looptijd;

	/**
	 * the current action for the motor, one of the MTR_ constants
	*/
	public byte Fnc = 0;

	/**
	 * Pulse time, zero when the motor is not driven by pulses.
	 */
	public byte mPulsetime;

	/**
	 * Constructor for the motor class
	 */
	public Motor(byte cen, String dname, short dnbr, byte pt, short rt, byte index)
	{
		this.name = dname;
		this.adr = new TTAddress(cen, TTDevs.BUSMOTOR, dnbr);
		mPulsetime = pt;
		mRuntime = rt;
		mIndex = index;

		if(adr.centrale == TDSMain.cu.cpu)  //This activity should be done at the cpu
		{
			if(!TDSMain.cu.PCDebug)
			{
				byte[] temp = TDSMain.cu.mBackUp.get(adr);
				if(temp != null)
				{
					if(temp[0] == 1) mOn = true;
					if(temp[1] == 0) mUp = false;
				}
			}
		}
	}

	/**
	 * this methods activates the function.
	 * Therefore it changes the curent state and, if relevant call
	 * the procedures to updte depending structures in the system.
	 * This procedure does only refer to the state of this function.
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// Devices of another central unit are forwarded and always return false.
		if(adr.centrale != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5, " Activate device "+ adr.fnc
				  + ":" + adr.number + 	"  on central unit " + adr.centrale);
			Centrale c = (Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale));
			c.Do( adr, cmd, act, lvl, opt, data);
			return false;
		}
		
		synchronized (this)
		{
			boolean prvOn = mOn;
			boolean prvUp = mUp;
			
			// Level 0 turns any command into an off (cmd 0).
			if(lvl == 0){ cmd = 0; lvl = GenCons.LVL100; }

			switch (cmd)
			{
				case 0:
				case 3:
				case 6:

					// Off commands stop the motor for the button acts. Act 55 instead starts it
					// downward. Other acts leave the state unchanged.
					switch (act)
					{
						case Actions.MTRSTARTSTOP:
						case Actions.MTRUPSTOP:
						case Actions.MTRDOWNSTOP:
						case Actions.MTRCONT_UPSTOP:
						case Actions.MTRCONT_DOWNSTOP:
						case Actions.MTRCONT_STARTSTOP:
							mOn = false;
						break;

						case Actions.MTRUPDOWN:
							mUp = false;
							mOn = true;
						break;
					}

				break;

				// Handling the special cases.....
				case 1:
					// Toggle: acts 6/17 take the direction from the motor controller, 7/9 go up,
					// 8/10 go down, and 55 reverses the direction and runs.
					switch (act)
					{
						// Single button always post a toggle
						case Actions.MTRSTARTSTOP:
						case Actions.MTRCONT_STARTSTOP:
								if(mOn == false)
								{
									mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
									mOn = true;
								}
								else
									mOn = false;
						break;
						case Actions.MTRUPSTOP:
						case Actions.MTRCONT_UPSTOP:
							if(mOn == false)
							{
								mUp = true;
								mOn = true;
							}else
								mOn = false;
						break;
						case Actions.MTRDOWNSTOP:
						case Actions.MTRCONT_DOWNSTOP:
							if(mOn == false)
							{
								mUp = false;
								mOn = true;
							}else
								mOn = false;
						break;
						case Actions.MTRUPDOWN:
							mUp = !mUp;
							mOn = true;
						break;

					}

				break;
				case 2:

				case 5:

				case 7:
				case 255:
					// These commands always switch the motor on. The act only chooses the
					// direction.
					switch (act)
					{
						case Actions.MTRSTARTSTOP:
						case Actions.MTRCONT_STARTSTOP:
							mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
						break;

						case Actions.MTRUPSTOP:

						case Actions.MTRCONT_UPSTOP:
						case Actions.MTRUPDOWN:
							mUp = true;
						break;

						case Actions.MTRDOWNSTOP:

						case Actions.MTRCONT_DOWNSTOP:
							mUp = false;
						break;
						default:
						break;
					}
					
					mOn = true;
				break;
				// Command 9 returns without backup, output or reporting. Unknown commands fall
				// through and resend the current state.
				case 9:

					return false;

				default:
			}

			// Set off should not take up target levels that are irregular
			// we only take up the looptime now, what to do with that once off...
			byte templvl = lvl;

			if(!mOn)
			{
				
				Fnc = MTR_STOP;
			}
			else
			{
				// Levels outside 0..100 count as 100. Run time is proportional: mRuntime 600 at
				// level 25 gives looptijd 150.
				if ((templvl > 100) || (templvl < 0))
					templvl = 100;
				looptijd = (short) ((mRuntime * templvl) / 100f);
				// Pulse functions (5/6) are used only with a nonzero pulse time and either a level
				// of at most 20 or cmd 2.
				if (mUp)				
					if ((mPulsetime != 0) && ((templvl <= 20) || (cmd==2)))
					{
						Fnc = MTR_PLSUP;
					}
					else
					{
						Fnc = MTR_UP;
					}
				else
				{
					if ((mPulsetime != 0) && ((templvl <= 20) || (cmd==2)))
					{
						Fnc = MTR_PLSDOWN;
					}
					else
					{
						Fnc = MTR_DOWN;
					}
				}
			}
					
			/* Tell the backup que to make a backup of the line */
			TDSBackupQueue.push(this);  //put in queue to make backup
			// The output and the central units are updated on every command. The parents are
			// updated only when power or direction changed.
			SendMsg(BusCommands.MotorSet, mIndex);//    sends data to the LMD
			UpdateCentralUnits();

			if((mOn != prvOn)||(mUp != prvUp))
				UpdateParents(GenCons.UPDATE_STATE);
			return true;
		}

	}

	/**
	 * Sets a switch off
	 * in some case (LMD which is restarted) the task is stopped, so motor
	 * background process should also be ended...
	 */

	public void setOff()
	{synchronized(this)
		{
			if(mOn)
			{
				mOn = false;
				// 1024 selects the branch in UpdateParents that reports to the central units.
				UpdateParents(GenCons.UPDATE_OFF);
			}	
		}
	
		TDSBackupQueue.push(this);

	}


	/**
	 * IsState determine whether the device has the state as the
	 * function set indicates.
	 *
	 * @param fs  the functionset containing the wanted state
	 * @param FromButton is the triggerer of the condition a button
	 * A button always gives and on or off signal, no 'up' or 'down' signal
	 * @return true if the device is in the requested state
	 */
	public boolean IsState(TTFncSet fs, boolean FromButton)
	{synchronized(this)
		{	
			boolean blvl = false;
		
			if (fs.mLvl != 0)
				blvl = true;
	        // Acts not listed always give false.
	        switch(fs.mAct)	
			{   // buttons check the parent
				case Actions.MTRSTARTSTOP:
				case Actions.MTRCONT_STARTSTOP:
				      if(mOn == blvl)
				         return true;
				      return false;
				case Actions.MTRUPSTOP:
				case Actions.MTRCONT_UPSTOP:
				      if((mOn && mUp)== blvl)
				         return true;
				      return false;
				case Actions.MTRDOWNSTOP:
				case Actions.MTRCONT_DOWNSTOP:
				      if((mOn && !mUp)== blvl)
				         return true;
				      return false;
				case Actions.MTRUPDOWN:
					if(mUp == blvl)
						return true;
					return false;
 			}
		}
	return false;
	}
	
	/**
	 * IsNotState determines whether the device is not in the state as the
	 * function set indicates. Almost the same as is state, but inverted.
	 *
	 * @param fs  the functionset containing the wanted state
	 * @return true if the device is not in the requested state
	 */
	public boolean IsNotState(TTFncSet fs)
	{synchronized(this)
		{	
			boolean blvl = false;
		
			if (fs.mLvl != 0)
				blvl = true;
	        // Unknown acts give false here too, so this is not an exact inverse of IsState.
	        switch(fs.mAct)	
			{   // buttons check the parent
				case Actions.MTRSTARTSTOP:
				case Actions.MTRCONT_STARTSTOP:
				      if(mOn == blvl)
				         return false;
				      return true;
				case Actions.MTRUPSTOP:
				case Actions.MTRCONT_UPSTOP:
				      if((!mOn || !mUp)== blvl)
				         return true;
				      return false;
				case Actions.MTRDOWNSTOP:
				case Actions.MTRCONT_DOWNSTOP:
				      if((!mOn || mUp)== blvl)
				         return true;
				      return false;
				case Actions.MTRUPDOWN:
					  if(mUp == blvl)
				         return false;
				      return true;
 			}
		}
	return false;
	}	

	/**
	 * Initialize restarts a running motor on this central unit
	 * and reports its state.
	 */
	
	public void Initialize()
	{
		if(TDSMain.cu.cpu == adr.centrale)
		{
			if(mOn)
			{
				// A restored running motor restarts for the full mRuntime in its stored direction.
				looptijd = mRuntime;
				if(mUp)
					Fnc = MTR_UP;
				else Fnc = MTR_DOWN;			
				SendMsg(BusCommands.MotorSet, mIndex);//    sends data to the LMD
			}
			// The parents are updated on the owning unit even when the motor is off.
			UpdateParents(GenCons.UPDATE_STATE);
		}
	}
	
	/**
	 * Creates the data parts for the message to the user interface
	 * There are two types of messages, a lookup cmd to get all status
	 * info accordin total divice and a message with config info for one of the parts 
	 */
	public byte[] GetMsgData(byte cmd, byte info)
	{
		if(cmd==BusCommands.ExtReport)
		{   byte[] mess = new byte[6];
	        mess[0] = adr.fnc;
			// The central unit goes in the high nibble and the number's upper byte in the low
			// nibble: central unit 2, number 0x0105 gives 0x21, 0x05. This fits only central units
			// up to 15 and numbers up to 0x0FFF.
			mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
			mess[2] = (byte)(adr.number & 0xFF);          
			mess[3] = mError;
			if(mUp)
				mess[4]= (byte) 255;
			else
				mess[4]= 0;	
			if(mOn)
				mess[5] = (byte) 255;
			else
				mess[5] = 0;


			return mess;
		}else
		{  byte[] mess;
			mess = new byte[3];
	        mess[0] = info;
			// Only the low byte of the number is sent. Info 6 reports power; any other value
			// reports direction.
			mess[1] = (byte)(adr.number);//LSB	
	        if(info == 6)
			{	
				if(mOn)
					mess[2] = (byte) 255;
				else
				
					mess[2] = 0;
			}else
			{
			  if(mUp)
				mess[2]= (byte) 255;
			  else
				mess[2]= 0;
		    }
			return mess;
		}
	}

	/**
	 * The CCT messages and the GUI messages are quite similar, so they are
	 * constructed in the same way
	 */

	public byte [] GetCCTOutputReport(byte info)
	{
		byte[] mess = new byte[8];	
		mess[0] = GuiConnection.CCTEOR;
		mess[1] = adr.centrale;
		mess[2] = TTDevs.MTRFNC;
		mess[3] = (byte)((adr.number & 0xFF00) >> 8);
		mess[4] = (byte)(adr.number & 0xFF);
		mess[5]= mError;
		// Direction is encoded here as 1 = up, 2 = down, unlike the 255/0 of GetMsgData.
		if(mUp)
			mess[6]= (byte) 1;
		else
			mess[6]= (byte) 2;
		if(mOn)
			mess[7] = (byte) 255;
		else
			mess[7] = 0;
		return mess;
	}

	/*** UPDATE  update the function status
	 * Logs the change, informs the central units after a forced stop
	 * and finally informs the server and the screens if present.
	 */
	public void UpdateParents(short b)
	{
		// Bit 1 only logs. The central units are informed only when 0x400 is set and 0x80 and
		// 0x100 are clear; (short) -128 sets both, so bus updates are not echoed.
		if ((b & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE)
		{
			TDSMain.cu.log.Log(5, "Set " + this.getClass().getSimpleName() + " " +
				 adr.number + " (" + name + ") power = " + mOn
									  + " Direction = " + mUp);
		}else if(((b & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET)&&((b & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)&&((b & GenCons.UPDATE_OFF) == GenCons.UPDATE_OFF))
		{
			TDSMain.cu.log.Log(5, "Set from SetOff " + this.getClass().getSimpleName() + " " +
			adr.number + " (" + name + ") to " + toestand);
			UpdateCentralUnits();

		}
		/* Talk to the user interface via the servus interface */

		if ((TDSMain.cu.mServerMan != null) && (TDSMain.cu.mServerMan.mConnections.size() > 0))
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this,
				(byte) 6));

		for(int i = 0; i< TDSMain.cu.Servussen.size(); i++)
		{
			 
			BusAddress 		servaddr	= (BusAddress)TDSMain.cu.Servussen.get(i);
			
			if(servaddr != null)
			{

				Interface 		serv		= (Interface) TDSMain.cu.interfaces.get(servaddr);

				
				if(serv != null)
				{
					int						busadrserv	= serv.GetAddress().bus;
					Screen 					scr			= serv. mScreen;
					
					if(scr != null)
					{
						if(scr.DevicesToUpdate.contains(this))
					         {
					        	 if(scr.mNewProtocol)
					        	 {
					        		//new protocol sends the same info on both messages, we
					        		 // therefore only send one message
					        		 TDSOutputMessage 	omsg 	= new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 0);
							         TDSMain.cu.busses[busadrserv].send(omsg);
					        	 }
					        	 else
					        	 {
					        		 TDSOutputMessage 	omsg 	= new TDSOutputMessage(BusCommands.Report, this, (byte) 55);
						         TDSMain.cu.busses[busadrserv].send(omsg); 
						         TDSOutputMessage 	omsg1 	= new TDSOutputMessage(BusCommands.Report, this, (byte) 6);
						         TDSMain.cu.busses[busadrserv].send(omsg1); 
					        	 }
					         }
					}
					else 
						TDSMain.cu.log.Log(2, "Servus interface no screen found");
				}
				else 
					TDSMain.cu.log.Log(2, "Servus interface not found");
			}
			else
				TDSMain.cu.log.Log(2, "Interface not defined as Servus");
		}

		TDSUpdateQueue.push(this);
	}		

	/**
	 * Creates a sequence of bytes to send to the interface to
	 * report the current status of the device
	 */
	public byte[] GetEthernetReport()
	{
		byte dir = 0;
		if(mUp)
			dir = 1;
		byte pow = 0;
		if(mOn)
			pow = 1;
		// Direction first, then power. ProcesEthernetMessage reads the same order.
		return new byte[] {dir, pow};
	}

	/**
	 * Helper for messages from the bus, they are handles in the same way
	 * as the other commands, this function is here for uniform handling at 
	 * the central unit.
	 * @param buff the send data
	 * @param start pointer to the data 
	 * @param report requested report type
	 * @return pointer to the next part of the buffer 
	 */
	public int ProcesEthernetMessage(byte[] buff, int start, byte report)
	{
		boolean up = mUp;
		boolean on = mOn;

		// Any nonzero byte counts as up or on.
		if(buff[start] == 0)
			mUp = false;
		else
			mUp = true;

		if(buff[start + 1] == 0)
			mOn = false;
		else
			mOn = true;

		// A pending error (-1) forces the update even without a change.
		if((up != mUp) || (on != mOn)||(mError == -1))  /* Er is iets gewijzigd */
		{
			mError = 0; //Also allow errors that are solved!!!
			UpdateParents((short) -128); 
		}

		return start + 2;
	}	
	
	/**
	 * For a central unit inform all other central units of the changed status of 
         * touse the same funciton for all funciton types, we need this more generic method.  
	 */
	protected void UpdateCentralUnits()
	
	{	if(this.adr.centrale == TDSMain.cu.cpu) // only the owning central unit reports
		{	Enumeration 		e 	=	TDSMain.cu.centrales.elements();
		
			for(Centrale 		c; 
			     e.hasMoreElements(); 
			    )
			{
				c =				(Centrale) e.nextElement();
				c.Report(adr);
			}
	    }
	}

	/**
	 * Retrieves the state of the sensors
	 * 
	 * @param fs  the functionset containing the wanted state
	 * @param con unused
	 */
	public boolean getCondition(TTFncSet fs, byte con){

		boolean blvl = false;
		if (fs.mLvl != 0) blvl = true;

		// Only acts 6 and 55 can be true.
		if(fs.mAct == Actions.MTRSTARTSTOP ) {
			if(mOn == blvl)
				return true;
			
		}else if(fs.mAct == Actions.MTRUPDOWN ){
			if(mUp == blvl)
				return true;
		}

		return false;
	}

}
