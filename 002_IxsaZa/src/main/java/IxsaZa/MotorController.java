package IxsaZa;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;

/**
 * Class that selects the only jalousie that can change its direction,
 * to make all other motor move you have to send a pulse to the activator
 * to reset the directoin of motion
 * For uniformity the SET direction from the configurator maintains the
 * relation, so we dont use a boolean...
 *
 */
public class MotorController {
	
	/**
	 * Direction values are 0 for down and -1 for up. Unknown means not chosen yet.
	 */
	private final byte Unknown = 3;
	
	private final byte SET = 1;
	
	TTAddress	mActiveAdr = null; // by default all jalouse can move in both directions

	private byte mDirection = Unknown;
	
	public void SetActiveLMD(TTAddress adr)
	{
		synchronized(this)
		{
			// Only the first active address is registered and broadcast. Later calls are ignored
			// until it is cleared.
			if(mActiveAdr == null)
			{   mActiveAdr = adr; // the first one on which motor running is stored
				Enumeration 		e 	=	TDSMain.cu.centrales.elements();
				
				while(e.hasMoreElements())
				{					
					Centrale 		c 	=	(Centrale) e.nextElement();
					c.MotorControl(adr,SET);
				}
		    }
	    }
	}
	
	
	public void ClearActiveLMD(TTAddress adr) 
	{
		synchronized(this)
		{
			if(mActiveAdr == null) //no motors were active on this central unit
				return;
			
			if(mActiveAdr.equals(adr))
			{
				mActiveAdr = null; //The LMD handling the true is off now
				mDirection = Unknown;
			}
	   		// The clear is broadcast even when adr is not the active address.
	   		Enumeration 		e 	=	TDSMain.cu.centrales.elements();
			while(e.hasMoreElements())
			{
				Centrale 		c 	=	(Centrale) e.nextElement();
				 c.MotorControl(adr,Unknown);
	        }	
        }

	}
    
	public synchronized void Update(TTAddress adr, byte option, byte sender)
	{
		switch(option)
		{
			case -1:
			case 0:
			  if(adr.equals(mActiveAdr))
				  mDirection = option;

		    break;
			case SET: //Register only a new if no one is set in the idle state
				// A sender with a lower cpu number replaces an existing active address.
				if((mActiveAdr == null)||(sender<TDSMain.cu.cpu))
				{
				  mActiveAdr = adr;		
				  mDirection = Unknown; // don't know in which direction we can go yet...
				}
			break;			
			default:
			  if(adr.equals(mActiveAdr))
			  {
				  mActiveAdr = null;//The LMD handling the true is off now
				  mDirection = Unknown;
			  }
		}
	}

	/**
	 * If true set the direction up
	 * if false set the direction down
	 */

	public synchronized boolean GetDirection(boolean prevdir)
	{ if(mActiveAdr == null)
			return !prevdir;
		// The first request fixes the direction from prevdir and broadcasts it. Later requests
		// return the fixed direction.
		if(mDirection == Unknown)
		{  if(prevdir)
				mDirection = 0;
			else
			    mDirection = -1;
			// inform the central units of the chosen direction
			Enumeration 		e 	=	TDSMain.cu.centrales.elements();
			while(e.hasMoreElements())
			{
				Centrale 		c 	=	(Centrale) e.nextElement();
				c.MotorControl(mActiveAdr,mDirection);
	        }	
			return !prevdir;
		}	
		if(mDirection == 0)
			return false;
		return true;
	}
		
}
