/*
 * Couples a condition function set to an output function set: while the process is active,
 * ChildChanged makes the output follow the condition in one of three modes. On, Off and Toggle
 * switch the process, with toestand -1 meaning active and 0 off, and each of them pushes the state
 * to mBackUp. The constructor restores a saved state when the backup names this central unit.
 * mLock ties the process to the central unit that runs it, and only that unit reports it to the
 * other Centrales.
 */
package IxsaZa;

import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;

public class ProcesFnc extends TTDevice{
  //
  // Declaraties
  //
  private final byte CONT_ONOFF = 0;            // Output = condition
  private final byte CONT_ON    = 1;            // Output = on if condition
  private final byte ALL_EDGES  = 2;            // Output follows every edge of the condition

  private final byte OUTPUT_OFF = 0;            // Output moet worden uit gezet
  private final byte OUTPUT_UNCLP = 1;
  TTFncSet   mCheck;
  TTFncSet   mOutp;
  byte       mMode;
  byte       mOffAct;
  /**
   * Condition state seen at the last On or ChildChanged, used to detect edges.
   */
  boolean    mCheckOldState;
  /**
   * Set by ChildChanged to 3 after an edge, to -1 if the output was on and to 0 otherwise; On
   * resets it to 3.
   */
  byte       mOuptOldState=3;

  public ProcesFnc(String dname, short dnbr)
  {
    name=dname;
    adr= new TTAddress((byte) 0,TTDevs.PROCES,dnbr);
    byte[] temp;
           if (!TDSMain.cu.PCDebug)
           {
           }
            // A backup entry holds toestand in byte 0 and the locking unit in byte 1, and is used
            // only when byte 1 is this unit.
            temp = TDSMain.cu.mBackUp.get(adr);
            if (temp!=null)
              if (temp[1] == TDSMain.cu.cpu)
              {
                mLock=temp[1];
                toestand=temp[0];
                LockThis();                   // Lock own device
              }
  }

  //
  // AddFncSet met Function Set toevoegen
  //
  public boolean AddFncSet(TTFncSet fs, char type)
  {
    if (type=='c')
      mCheck = fs;		    // CheckOutput
    else
      mOutp = fs;		      // Function activation state
    return (true);
  }
  //
  // SetMode
  //
  public void SetMode(int m)
  {
    mMode = (byte) m;
  }
  //
  // SetOffAct
  //
  public void SetOffAct(int a)
 {
   mOffAct = (byte) a;
 }
  //
  // On:
  //
  protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
    synchronized (this)
    {
     byte oldtoestand;

     // Without both function sets the process cannot run, so On fails before changing any state.
     if (mCheck==null)
     {
       TDSMain.cu.log.Log(1,"PROCESS function "+name+" has no condition!");
       return (false);
     }

     if (mOutp==null)
     {
       TDSMain.cu.log.Log(1,"PROCESS function "+name+" has no output!");
       return (false);
     }

     mOuptOldState=3;                     // Initialize
     // The previous toestand is kept so ALL_EDGES can tell a fresh start from a repeated On.
     oldtoestand=toestand;
     toestand=-1;
     LockThis();                          // Lock own device
     // The current condition becomes the base for edge detection in ChildChanged.
     mCheckOldState=mCheck.mOutp.IsState(mCheck,false);        // Determine old output state

     switch (mMode)
     {
     case CONT_ONOFF:      if (mCheckOldState)
                           {
                            mOutp.Activate(255);
                           }
                           else
                           {
                            mOutp.Activate(0);
                           }
                           break;
     case CONT_ON:         if (mCheckOldState)
                             mOutp.Activate(255);
                           break;
     // ALL_EDGES drives the output only when the process was not already active; a second On while
     // active leaves the output alone.
     case ALL_EDGES:      if (mCheckOldState && (oldtoestand != -1))
                           {
                            mOutp.Activate(255);
                           }
                           else if (oldtoestand != -1)
                           {
                            mOutp.Activate(0);
                           }
                           break;
     }
     TDSMain.cu.mBackUp.push(this);
     return (true);                 // Ready
    }
  }
  //
  // Off:
  //
  protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
    synchronized (this)
    {
      toestand=0;                       // Zet nieuwe toestand

      UpdateCentralUnits();
      // Lock value 0 releases the device.
      LockThis((byte) 0);               // UnLock own device

      // Only mOffAct 0 switches the output off; any other value leaves it as it is.
      if (mOffAct==OUTPUT_OFF)
        mOutp.Activate(0);        // Zet output OFF

      TDSMain.cu.mBackUp.push(this);
    }

    return (true);                 // Ready
  }
  //
  // Toggle:
  //
  protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
  {
    synchronized (this)
    {
      // An active process (-1) goes off, and any other state, 0 included, goes on.
      if (toestand == -1)
        return (Off(0,act,lvl,opt,data));
      else
        return (On(255,act,lvl,opt,data));
    }
  }

  //
  // ChildChanged: dit doet het meeste werk!
  //
  public void ChildChanged()
  {
  	boolean checkstate;
  	boolean os;
  	byte outpstate;

  	// A process locked by another unit still present in centrales is left to that unit; otherwise
  	// this unit takes the lock.
  	if ((mLock != TDSMain.cu.cpu))
  	{
  		if (TDSMain.cu.centrales.containsKey(new Integer(mLock)))
  			return;                         // Locked by another central unit
  		LockThis();                       // Lock own device
  	}

  	synchronized (this)
  	{
  		// Only toestand 0 stops processing.
  		if (toestand==0)
  			return;                         // Proces staat uit

  		checkstate=mCheck.mOutp.IsState(mCheck,false);
  		os=mOutp.mOutp.IsState(mOutp,false);
  		outpstate=0;
  		if (os)
  			outpstate=-1;
  		TDSMain.cu.log.Log(0,"PROCESS function "+name+" OutputCheck ("+mCheck.mOutp.name+") was "+checkstate);
  		switch (mMode)
  		{
  		// On an edge the output follows the condition. With a steady true condition an off output
  		// is switched on; with a steady false one an on output is switched off unless the last
  		// call also saw it on without an edge.
  		case CONT_ONOFF:
  			if (checkstate)                 // check function on?
  			{
  				if (checkstate != mCheckOldState)
  				{
  					outpstate=3;
  					mOutp.Activate(255);
  				}
  				else
  				if (!os)
  					mOutp.Activate(255);
  			}
  			else
  			{
  				if (checkstate != mCheckOldState)
  				{
  					outpstate=3;
  					mOutp.Activate(0);
  				}
  				else
  				if ((os) && (mOuptOldState!=outpstate))
  				{
  					mOutp.Activate(0);
  				}
  			}
  			break;

  			// A rising edge or a steady true condition with the output off switches it on; a
  			// falling edge switches it off.
  			case CONT_ON: if (checkstate)
  			{
  				if (checkstate != mCheckOldState)
  				{
  					outpstate=3;
  					mOutp.Activate(255);
  				}
  				else
  				if (!mOutp.mOutp.IsState(mOutp,false))
  					mOutp.Activate(255);
  			}
  			else
  			if (checkstate != mCheckOldState)
  				mOutp.Activate(0);
  			break;

  			// Only edges act; a steady condition leaves the output as it is.
  			case ALL_EDGES: if (checkstate != mCheckOldState)
  			{
  				if (checkstate)
  				{
  					outpstate=3;
  					TDSMain.cu.log.Log(0,"PROCESS function "+name+" OUTP ON!");
  					mOutp.Activate(255);
  				}
  				else
  				{
  					TDSMain.cu.log.Log(0,"PROCESS function "+name+" OUTP 0FF!");
  					mOutp.Activate(0);
  				}
  			}
  			break;
  		}
  		// Stored for the next call's edge and output comparison.
  		mCheckOldState=checkstate;      // Initialize
  		mOuptOldState=outpstate;
  	}
  }

  //
  // UpdateCentralUnits:
  //
  protected void UpdateCentralUnits()
  {
    // Update alle centrales .
    if (mLock == TDSMain.cu.cpu)
    {
      Enumeration e = TDSMain.cu.centrales.elements();
      while (e.hasMoreElements()) {
        Centrale c=(Centrale) e.nextElement();
        c.Report(adr);
      }
    }
  }

  //
  // ProcesEthernetMessage: update process toestand
  //
  public int ProcesEthernetMessage(byte[] buff, int start, byte report)
  {
    // One byte holds the new toestand; a change is reported and backed up, and the index after the
    // byte is returned.
    if (buff[start]!=toestand)
    {
      toestand=buff[start];
      UpdateParents((short) -128);
      TDSMain.cu.mBackUp.push(this);
    }
    return (start+1);
  }

  //
  // ForceReleaseLock: release the lock
  //
  protected void ForceReleaseLock()
  {
    mLock=0;
  }
}
