package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.CentraleManager;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class describes a message send from the bus
 * the message can be sequent for the display in the GUI 
 * (e.g. error messages, control info of a menu structure)
 * or local (e.g. buttons for macro or program execution)
 * The message consists of two lines.
 * It is send to the bus like on-off switches in ON mode and  as OFF when
 * they are switched off 
 */

public class Message extends TTDevice
{
	/**
	 * Current string to be shown
	 */
	String mText1 = "";
	String mText2 = "";

	/**
	 * contains the number of beep pulses to send with this message
	 */
	byte mBeeps;

	/**
	 * mLcds, contains all LCD where this message is controlling its output
	 */
	ArrayList mLcds = new ArrayList();
	
	/**
	 * Affects the way the message is send to the bus, instead 
	 * of activating/deactivating the functie it sets the
	 * message id (to the central unit where it is defined) and the 
	 * lines content
	 */
	public boolean mMessage;

	/**
	 * constructor for messages.
	 * When the message is defined on this central unit its state is
	 * restored from the backup and the message is locked to this unit.
	 * @param mess indicates that the messages are send to the bus
	 * in characters and not as function on-off 
	*/
	
	public Message(String dname, byte cen, short dnbr, boolean mess)
		{
			name = dname;
			// The address always uses central unit 0. cen only decides the backup restore and the
			// lock.
			adr = new TTAddress((byte) 0, TTDevs.TPDISP, dnbr);
			mMessage = mess;
			if(cen == TDSMain.cu.cpu)   // defined on this central unit
			{
				byte[] temp = TDSMain.cu.mBackUp.get(adr);
				if(temp != null)
				{
					toestand = temp[0];
				}
				LockThis();
			}

			// These messages always start ON (-1) with no error, overriding any restored state.
			if (mMessage) // messages defined outside the bus
			{
				mError = 0;
				toestand = -1;
			}
		}

	/**
	 * Sets the text lines
	 * @param text
	 * @param index
	 */
	public void SetText(String text, int index)
	{
		// Any index other than 1 writes the second line.
		if(index == 1)
			mText1 = text;
		else
			mText2 = text;
	}

	/**
	 * Sets the number of beep pulses
	 * @param b
	 */
	public void SetBeeps(int b)
		{
			// Truncated to a byte, so 300 becomes 44.
			mBeeps = (byte) b;
		}

	/**
	 * Adds an LCD of this central unit that shows this message
	 * @param lcd
	 */
	public void AddLcd(LCD lcd)
		{
			// LCDs of other central units are ignored.
			if(lcd.adr.centrale == TDSMain.cu.cpu)
			mLcds.add(lcd);
		}

	/**
	 * this methods activates the function.
	 * Therefore it changes the curent state and, if relevant call
	 * the procedures to updte depending structures in the system.
	 * This procedure does only refer to the state of this function.
	 * OFF = no message, ON = message
	 */

	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// Messages locked to another unit are forwarded there. The result only reflects whether
		// the local copy shows ON (-1), not the remote outcome.
		if(mLock != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5, " Activate device "+ adr.fnc
				  + ":" + adr.number +	"  on central unit " + mLock);
			Centrale c =(Centrale) TDSMain.cu.centrales.get(new Integer(mLock));
			c.Do(adr, cmd, act, lvl, opt, data);

			if(toestand == -1)
				return true;
			return false;
		}

		TDSMain.cu.log.Log(5, "Activate (cmd=" + cmd + ") " + this.getClass().getSimpleName() + " "
				+ adr.number + " (" + name + ") to " + lvl + " (act=" + act
				+ ")");

		boolean result = false;

		// Commands 5, 7 and 255 with level 0 act as off. Commands 3 and 9 change nothing.
		switch (cmd)
		{
			// on, or off when the level is zero
			case 5:
			case 7:
			case 255:				
				if (lvl != 0) 
				{
					result = On(cmd, act, lvl, opt, data);	
				}
				else
				{
					result = Off(0, act, lvl, opt, data);
				}			
			break;

			case 0:
			case 6: result = Off(cmd, act, lvl, opt, data);
			
			break;
			case 1:
			case 2:
				result = Toggle(act, lvl, opt, data);
			break;
			case 9: 
			return false;
			
			
			case 3: return false;

			default:
				TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
				return false;
		}		
		return result;
	}

	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		return MessageOn(GenCons.UPDATE_STATE);
	}
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		return MessageOff(GenCons.UPDATE_STATE);
	}
	protected boolean Toggle( byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized(this)
		{ if(mMessage || (toestand == 0))
			return On(255, act, lvl, opt, data);
		return Off(0, act, lvl, opt, data);
		}
	}

	/* Sets a message on
	 */

	private boolean MessageOn(short set)
	{
		synchronized(this)
		{
			// -1 means ON and 0 means OFF.
			toestand = -1;
			UpdateParents(set);
			for (int i = 0; i < mLcds.size(); i++)
			{
				((LCD) mLcds.get(i)).addAlarm(this);
			}
			TDSBackupQueue.push(this);
		}
		return true;
	}

	/* Resets a message
	 */

	private boolean MessageOff(short set)
	{synchronized(this)
		{
			// Only ON messages that are not mMessage are switched off. The backup is queued in
			// every case.
			if(!mMessage && toestand == -1)
			{
				toestand = 0;
				for (int i = 0; i < mLcds.size(); i++)
					((LCD) mLcds.get(i)).removeAlarm(this);
			UpdateParents(set);
			
			}
			TDSBackupQueue.push(this);
		}
		return true;
	}

	/**
	 * retrieves the line with index i from the text currently on the display
	 * @param index indicator of line
	 * @return the text
	 */
	public String getLine(byte index)
	{
		synchronized(this)
		{
			if(index == 1)
				return mText1;
			else 	return mText2;
		}
	}

	/**
	 * retrieves the number of lines on the display
	 * @return number of lines
	 */
	public byte LineCount() 
	{
		return 2;
	}

	protected void UpdateParents(short Set)

	{
		// Bit 0x80 set, as in -128 from the bus, skips reporting to the central units, so a state
		// received from another unit is not echoed back.
		if ((Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET)
		{
			TDSMain.cu.log.Log(5, "Set " + this.getClass().getSimpleName() + " " +
				adr.number + " (" + name + ") to " + toestand);
			UpdateCentralUnits();

		}

		/* Talk to the user interface via the servus interface */

		if ((TDSMain.cu.mServerMan != null) && (TDSMain.cu.mServerMan.mConnections.size() > 0))
		{
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this,
				(byte) 0));
		}

		for(int 			i =			0; i < TDSMain.cu.Servussen.size(); i++)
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
					         if(scr.mNewProtocol)
					         {
					             if(scr.DevicesToUpdate.contains(this)) // Flicker
					             {
					            	 TDSOutputMessage 	omsg 	= new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 1);
						             TDSMain.cu.busses[busadrserv].send(omsg); 
					             }
					         }
					         else if(scr.DevicesToUpdate.contains(this) || (adr.fnc == TTDevs.TPDISP))
					         {
					        	 if((adr.fnc == TTDevs.TPDISP)&& ((this.toestand == -1)||(this.mMessage)))
					        		 continue; //Flicker
					        	 TDSOutputMessage 	omsg 	= new TDSOutputMessage(BusCommands.Report, this, (byte) 1);
						         TDSMain.cu.busses[busadrserv].send(omsg);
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

		/* Tell the update queue about the change */

		TDSUpdateQueue.push(this);

	}

	/* Update the centralunits, send the cpu central a message. 
	 */
	 protected void UpdateCentralUnits()
	
	{
		Enumeration e = TDSMain.cu.centrales.elements();
		while(e.hasMoreElements()) 
		{
			Centrale c = (Centrale)e.nextElement();
			c.Report(adr);
		}
	}

	/**
	 * helper for messages from the bus, they are handles in the same way
	 * as the other commands, this function is here for uniform handling at 
	 * the central unit.
	 * @param buff the send data
	 * @param start pointer to the data 
	 * @param report requested report type
	 * @return pointer to the next part of the buffer  
	 */

	public int ProcesEthernetMessage(byte[] buff, int start, byte report)
	{
		// Applied when the state differs, when an error (-1) is pending, or for mMessage messages
		// on report type 2. Only -1 means ON; any other byte means OFF. It consumes one byte.
		if(((mMessage) && (report == CentraleManager.IPREP)) || (((toestand != buff[start]) || (mError == -1))))
		{
			mError = 0;
			if(buff[start] == -1)
			{
				MessageOn((short) -128);
			}
			else 
			{
				MessageOff((short) -128);
			}
		}
		
		return start + 1;
	}

	/**
	 * Initialize is called after interfaces and cpu are activated
	 * it makes sure that the message status is send to the interfaces
	 */
public void Initialize()
{
	 // Only the owning unit re-announces a restored ON state.
	 if((!mMessage)&&(toestand == -1)&&(this.mLock == TDSMain.cu.cpu))
			MessageOn(GenCons.UPDATE_STATE);	
}
}
