/*
 * Drives a motor through two function sets, one setting the direction and one switching the power,
 * and spreads its on and up state to other central units, screens and server connections. Do turns
 * a command and action into new mOn and mUp values under the object lock. It then either cuts
 * power or starts a timer thread whose run method waits for power to drop, sets the direction,
 * pauses one second, powers the motor for looptijd seconds and switches it off. Do and Stop end a
 * running timer by raising the shared mStop flag and interrupting the thread. ChildChanged and
 * ProcesEthernetMessage take state back from the outputs or the network, and UpdateParents reports
 * any change.
 */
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
import VelleTec.TDSOutputMessage;

import java.util.Enumeration;

public class MotorFnc extends TTDevice implements Runnable {
  //
  // Declaraties
  //
  boolean      mTimed      = false;
  /**
   * Set by AddFncSet with type 'd'; run activates it with 255 for up and 0 for down.
   */
  TTFncSet     mDirection;
  /**
   * Set by AddFncSet for any type other than 'd'; a toestand of -1 on its output is read as power
   * still on.
   */
  TTFncSet     mPower;
  private final byte         MTR_DONE   =    0;
  private final byte         MTR_UP     =    1;
  private final byte         MTR_DOWN   =    2;
  private final byte         MTR_PLSUP  =    5;
  private final byte         MTR_PLSDOWN=    6;
  private final byte         MTR_STOP   =    3;
                /**
                 * Timer thread of the last Do that switched the motor on; it stays referenced
                 * after it ends, so callers check isAlive.
                 */
                Thread       mTimer=null;
                /**
                 * Makes run return at its next check; run clears it when it leaves early, and Do
                 * clears it before starting a new thread.
                 */
                boolean      mStop=false;
        public  boolean      mOn=false;
        public  boolean      mUp=true;
        /**
         * Full run time in seconds, set by SetDla and scaled by the level into looptijd.
         */
        private short        mRuntime;
        public  short        looptijd;
        public  byte         Fnc=0;

  public MotorFnc(String dname, short dnbr, byte cen)
  {
    name=dname;
    // The address combines the central unit, the motor-function device type and the device number.
    adr= new TTAddress(cen,TTDevs.MTRFNC,dnbr);
  }
  //
  // AddFncSet met Function Set toevoegen
  //
  public boolean AddFncSet(TTFncSet fs, char type)
  {
    // Only 'd' selects the direction set; every other character replaces the power set.
    if (type=='d')
      mDirection = fs;		// Direction output
    else
      mPower = fs;		// Power output
    return (true);
  }

  public void SetDla(short dla)
  {
      mRuntime = dla;
  }

  //
  // Do: de command message interpreteren en toekennen
  //
  public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
    boolean prvOn;
    boolean prvUp;

    // A device owned by another central unit is not driven here; the command goes to that unit's
    // Centrale, and the result is true only when the local toestand is -1.
    if (adr.centrale!=TDSMain.cu.cpu)
    {
      TDSMain.cu.log.Log(5," Activate device "+adr.fnc+":"+adr.number+"  on central unit "+adr.centrale);
      ((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,opt,data);
      return (!(toestand != -1));
    }
    // Als timer nog loopt dan stopzetten
    if (mTimer != null)
    {
      // A running timer is stopped first, so its remaining sleeps cannot switch power after this
      // new command; if it is still alive after one second this is only logged.
      if (mTimer.isAlive())
      {
        mStop=true;
        mTimer.interrupt();
        // Wacht tot de thread klaar is met sluiten
        try{mTimer.join(1000); }catch(InterruptedException ie){;}
        // Maximaal 1 sec wachten
        if (mTimer!=null)
        {
          if (mTimer.isAlive())
          {
            TDSMain.cu.log.Log(3, "Unable to stop the Timer for MotorFnc "+name);
          }
        }
      }
    }

    synchronized (this)
    {
    // Lees device status
    prvOn=mOn;
    prvUp=mUp;

    // Level 0 turns any command into command 0 at full level, e.g. cmd 1 with lvl 0 becomes a stop
    // for the stop-type actions.
    if (lvl==0)
    {
      cmd=0;
      lvl=GenCons.LVL100;
    }
    // Cleared before the new timer starts, so the new run does not return at once on the flag
    // raised to stop the old one.
    mStop =false;

    // Bepaal nieuwe status/oriëntatie
    switch (cmd)
    {
    case 0:
    case 3:
    // Commands 0, 3 and 6 switch off, except up/down, which runs the motor downward.
    case 6:   switch (act){
              case Actions.MTRSTARTSTOP:
              case Actions.MTRUPSTOP:
              case Actions.MTRDOWNSTOP:
              case Actions.MTRCONT_UPSTOP:
              case Actions.MTRCONT_DOWNSTOP:
              case Actions.MTRCONT_STARTSTOP:  mOn = false;
                        break;
              case Actions.MTRUPDOWN:  mUp = false;
                        mOn = true;
                        break;
              default:  break;
              }
              break;

    // Command 1 toggles: a running motor stops, a stopped one starts; start/stop asks the motor
    // controller for a direction given the current one.
    case 1:   switch (act){
              case Actions.MTRSTARTSTOP:
              case Actions.MTRCONT_STARTSTOP:  if (mOn)
                        {
                          mOn = false;
                        }
                        else
                        {
                          mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                          mOn = true;
                        }
                        break;
              case Actions.MTRUPSTOP:
              case Actions.MTRCONT_UPSTOP:   if (mOn)
                        {
                          mOn = false;
                        }
                        else
                        {
                          mUp = true;
                          mOn = true;
                        }
                        break;
              case Actions.MTRDOWNSTOP:
              case Actions.MTRCONT_DOWNSTOP:  if (mOn)
                        {
                          mOn = false;
                        }
                        else
                        {
                          mUp = false;
                          mOn = true;
                        }
                        break;
              // Up/down reverses the direction and runs.
              case Actions.MTRUPDOWN:  mUp = !mUp;
                        mOn = true;
                        break;
              default:  break;
              }
              break;

    case 2:
    case 5:
    case 7:
    // Commands 2, 5, 7 and 255 always switch on; up/down runs upward like the up action.
    case 255: switch (act){
              case Actions.MTRSTARTSTOP:
              case Actions.MTRCONT_STARTSTOP:  mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                        break;
              case Actions.MTRUPSTOP:
              case Actions.MTRCONT_UPSTOP:
              case Actions.MTRUPDOWN:  mUp = true;
                        break;
              case Actions.MTRDOWNSTOP:
              case Actions.MTRCONT_DOWNSTOP:  mUp = false;
                        break;
              default:  break;
              }
              mOn = true;
              break;

    // Command 9 returns false before power, timer or parents are touched.
    case 9:   return (false);

    // Other commands keep mOn and mUp but still reach the power step, so a motor that is on gets a
    // fresh timer.
    default:  break;
    }

           // When off, power is cut directly and no timer starts; the direction output is left as
           // it was.
           if (!mOn)
         	  mPower.Activate(0);    // Stop!
           else
           {
             byte templvl = lvl;
             // A negative byte level (raw 128 to 255) or one above 100 runs the full time.
             // Example: mRuntime 30 and lvl 50 give looptijd 15 seconds.
             if ((templvl > 100) || (templvl < 0))
               templvl = 100;
             looptijd = (short)((float) mRuntime * templvl / 100.0F);

             // Start nieuwe timer
             mTimer  = new Thread(this,"MotFnc Timer");
             // Priority 3 is below the normal thread priority of 5.
             mTimer.setPriority(3);
             mTimer.start();
      }

           // Parents are told only when power or direction really changed.
           if ((mOn != prvOn) || (mUp != prvUp))
             UpdateParents(GenCons.UPDATE_STATE);
           return (true);
    }  // Synchronized
  }
  //
  // De losse thread voor de MotorFnc timer
  //
  public void run()
  {
  boolean Up;
  boolean On;
  byte powerstate;

    try{

    // The snapshot is taken under the lock, so the run follows the state that Do set even if
    // fields change later.
    synchronized (this)
    {
       Up=mUp;
       On=mOn;
    }

    // wacht tot de power output niet meer aan staat
    powerstate = mPower.mOutp.toestand;
    // The power output is switched off again every second until it no longer reports -1, so the
    // direction is only set after power has dropped; mStop ends this wait early.
    while (powerstate==-1)
    {
      mPower.Activate(0);
      try{ Thread.sleep(1000);}catch(InterruptedException e){;}
      if (mStop)
      {
      	mStop = false;

        return ;
      }
      powerstate=mPower.mOutp.toestand;
    }
            // Activeer motorfunction
            if (Up)
                mDirection.Activate(255);     // Omhoog
            else
                mDirection.Activate(0);    // Omlaag

                // Wacht 1 seconde voordat de motor aan gaat.
                try{ Thread.sleep(1000);}catch(InterruptedException e){;}
                // Checked after the one-second pause, so a stop requested during it prevents
                // switching power on.
                if (mStop)
                {
              	mStop = false;

                return ;
                }
                if (On)
                {
                   mPower.Activate(255);
                    // An interrupt cuts the sleep short: with mStop set the thread leaves power as
                    // it is, otherwise it switches power off early.
                    try{Thread.sleep(looptijd*1000);}catch(InterruptedException e){;}
                    if (mStop)
                    {
                   	mStop = false;

                    return ;
                    }
                    mPower.Activate(0);    // Stop
                }
      }catch(Exception e)
      {
          // Any runtime failure ends the timer; it is logged with the device name and the outputs
          // stay as they were.
          TDSMain.cu.log.Log(2,"An Exception occured in the run method of " + this.getClass().getName() + ": " + name);
          e.printStackTrace();
      }
  }
  //
  // Stop een MotorFnc
  //
  public void Stop()
  {
    // Same shutdown as in Do, but waits up to 1.5 s. mStop stays set if the thread never saw it,
    // and is cleared again by the next Do. The thread leaves the power as it is for that next
    // command, so Stop switches it off itself.
    if (mTimer != null)
    {
      if (mTimer.isAlive())
      {
        mStop=true;
        try
        {
          mTimer.interrupt();
          // Wacht tot de thread klaar is met sluiten
          mTimer.join(1500);
          if (mTimer.isAlive())
            TDSMain.cu.log.Log(2,"MOTFNC Stop Can't stop: "+name);
          mPower.Activate(0);    // Stop
        }
        catch(InterruptedException ie)
        {
          // Reached only when the calling thread is interrupted while waiting; power is then not
          // switched off here.
          TDSMain.cu.log.Log(1,"Problem MOTFNC Stop Can't stop: "+name);
        }
      }
    }

  }
  //
  // ChildChanged: neem power en richting over van de outputs
  //
  public void ChildChanged()
  {
  	boolean oldOn;
  	boolean oldUp;

  	synchronized (this)
  	{
  		oldOn = mOn;
  		oldUp = mUp;

  		// Power output toestand 0 means off and any other value, -1 included, means on; toestand
  		// copies the power output.
  		if (mPower.mOutp.toestand == 0)
  			mOn = false;
  		else
  			mOn = true;
  		toestand = mPower.mOutp.toestand;
  		if (mDirection.mOutp.toestand == 0)
  			mUp = false;
  		else
  			mUp = true;


  		// Parents are notified with UPDATE_CHILDCHANGED only on a real change.
  		if ((oldUp!=mUp) || (oldOn!=mOn))
  			UpdateParents(GenCons.UPDATE_CHILDCHANGED);
  		} // Einde synchronize
  }


  //
  // Is het aangegeven object in deze toestand?
  //
  public boolean IsState(TTFncSet fs, boolean FromButton)
  {
  	boolean blvl;

  	synchronized (this)
  	{
  		// Bepaal of toestand 0 of !0 is
  		blvl = false;
  		// Any non-zero level in the function set asks about the on state.
  		if (fs.mLvl != 0)
  			blvl = true;

  		switch (fs.mAct)
  		{
  		case Actions.MTRSTARTSTOP:
  		case Actions.MTRCONT_STARTSTOP: if (mOn == blvl) return (true);
  		break;
  		case Actions.MTRUPSTOP:
  		// Up/stop counts as on only while running upward; e.g. mOn true and mUp false with level
  		// 255 gives false.
  		case Actions.MTRCONT_UPSTOP: if ((mOn && mUp) == blvl) return (true);
  		break;
  		case Actions.MTRDOWNSTOP:
  		case Actions.MTRCONT_DOWNSTOP: if ((mOn && (!mUp)) == (blvl)) return (true);
  		break;
  		// Up/down compares direction only, with a non-zero level meaning up.
  		case Actions.MTRUPDOWN: if (mUp == blvl) return (true);
  		break;
  		}
  	}
  	return (false);
  }

  //
  // Is het aangegeven object NIET in deze toestand?
  //
  public boolean IsNotState(TTFncSet fs)
  {
  	boolean blvl;

  	synchronized (this)
  	{
  		// Bepaal of toestand 0 of !0 is
  		blvl = false;
  		if (fs.mLvl != 0)
  			blvl = true;
  		switch (fs.mAct)
  		{
  		case Actions.MTRSTARTSTOP:
  		case Actions.MTRCONT_STARTSTOP:
  		if (mOn == blvl) return (false);
  		else return(true);
  		case Actions.MTRUPDOWN: if (mUp == blvl) return (false);
  		else return(true);
  		case Actions.MTRUPSTOP:
  		case Actions.MTRCONT_UPSTOP:
  		// True when "stopped or going down" matches the level: for a non-zero level, when the
  		// motor is not running up; for level 0, when it is.
  		if ((!mOn || !mUp) == blvl) return (true);
  		else                        return (false);
  		case Actions.MTRDOWNSTOP:
  		// The down/stop case mirrors up/stop but returns false through the break when the test
  		// fails.
  		case Actions.MTRCONT_DOWNSTOP: if ((!mOn || mUp) == (blvl)) return (true);
  		break;
  		}
  	}
  	return (false);
  }

  //
  // Geef MCT Output Report terug
  //
  public byte[] GetCCTOutputReport(byte info)
  {
    // Eight bytes: report code, central unit, device type, number high and low byte, error,
    // direction (1 up, 2 down) and power (0xff on, 0 off).
    byte[] mess= new byte[8];

    mess[0]=GuiConnection.CCTEOR;
    mess[1]=adr.centrale;
    mess[2]=TTDevs.MTRFNC;
    // The number is split big-endian; e.g. 300 gives 0x01 and 0x2C.
    mess[3]=(byte) ((adr.number & 0xff00)>>8);
    mess[4]=(byte) (adr.number & 0x00ff);
    mess[5]=mError;
    if (mUp)
      mess[6]=1;
    else
      mess[6]=2;
    if (mOn)
      mess[7]=(byte) 0xff;
    else
      mess[7]=0;
    return (mess);
  }
  //
  // UpdateParents van de de ALL Parents: een Output moet agv verandering een update doen
  //
  public void UpdateParents(short b)
  {
    int busadrserv;

    // Button and clock classes are not logged; a state update logs one message, and any other
    // update without the error bit logs the ChildChanged message.
    if (!getClass().equals(FbButton.class) && !getClass().equals(Clock.class)) {
      if ((b & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE)
        TDSMain.cu.log.Log(5,"Set " + this.getClass().getSimpleName() + " "+adr.number+" ("+name+") power = " + mOn +" Direction = " + mUp);
      else if ((b & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)
         TDSMain.cu.log.Log(5,"Set from ChildChanged " + this.getClass().getSimpleName() + " "+adr.number+" ("+name+") power = " + mOn +" Direction = " + mUp);
    }
    // Update centrales en stuur melding op buffer
    UpdateCentralUnits();

    // Update Server connections
    if (TDSMain.cu.mServerMan != null)
      if (TDSMain.cu.mServerMan.mConnections.size() > 0) TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte) 6));

          int i=0;
          BusAddress servaddr;
          Interface serv;
          Screen scr;
          TDSOutputMessage omsg1, omsg2;

	      // Each servus bus address is looked up to its interface; only a screen listing this
	      // device is sent anything, with one extended report for the new protocol or reports with
	      // info 55 and 6 otherwise.
	      while (i<TDSMain.cu.Servussen.size())
            {
    	    	servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
             	if(servaddr != null)
            {
            		serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
            		if (serv != null)
            		{

            			// The interface's bus number indexes the bus array used to send.
            			busadrserv = serv.GetAddress().bus;

            			scr = serv.mScreen;
        		     	if(scr != null)
        		     	{
        		         	if (scr.DevicesToUpdate.contains(this))
        		         	{
        				if (scr.mNewProtocol)
        				{
        					omsg1 = new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 0);
        					TDSMain.cu.busses[busadrserv].send(omsg1);
        				} else
        				{
        					omsg1 = new TDSOutputMessage(BusCommands.Report, this, (byte) 55);
        					TDSMain.cu.busses[busadrserv].send(omsg1);
        					omsg2 = new TDSOutputMessage(BusCommands.Report, this, (byte) 6);
        						TDSMain.cu.busses[busadrserv].send(omsg2);
        				}
        			}
        		}
        		else
        		{
        			TDSMain.cu.log.Log(2                                                                                ,"Servus interface no screen found");
        		}

            		} else TDSMain.cu.log.Log(2,"Servus interface not found");
            } else TDSMain.cu.log.Log(2,"Interface not defined as Servus");
        	    	i++;
    	    }

      // Queued after the direct bus sends.
      TDSMain.cu.updateQueue.push(this);
  }
  //
  // Met een fnct state request bestaat de data uit:
  // <data1> nbr
  // <data2> dictionary
  //
  public byte[] GetMsgData(byte cmd, byte info)
  {
    byte[] mess;

    // Byte 1 packs the central unit into the high nibble and bits 8 to 11 of the number into the
    // low nibble; e.g. central 2 and number 0x0105 give 0x21 and 0x05.
    if (cmd==BusCommands.ExtReport)
    {
      mess= new byte[6];
      mess[0]=TTDevs.BUSMOTOR;
      mess[1]=(byte) ((adr.centrale<<4 & 0xf0) | ((adr.number & 0xff00)>>8));
      mess[2]=(byte) (adr.number & 0xff);
      mess[3]=mError;

      if (mUp)
        mess[4]=(byte) 0xff;
      else
        mess[4]=(byte) 0;

      if (mOn)
        mess[5]=(byte) 0xff;
      else
        mess[5]=(byte) 0;
    }
    else
    {
      // The short report holds the power state for info 6 and the direction for any other info.
      mess= new byte[3];
      mess[0]=info;
      mess[1]=(byte) adr.number;        // This must be nbr
      if (info==6)
      {
        if (mOn)
          mess[2]=(byte) 0xff;
        else
          mess[2]=0;
      }
      else
      {
        if (mUp)
          mess[2]=(byte) 0xff;
        else
          mess[2]=0;
      }
    }

    return (mess);
  }
  //
  // GetEthernetReport: geeft bericht terug om bus devices te updaten via ethernet
  //
  public byte[] GetEthernetReport()
  {
    // Two bytes, direction then power, each 1 or 0; ProcesEthernetMessage reads the same layout
    // back.
    byte dir,pow;
    dir=0;
    if (mUp) dir=1;
    pow=0;
    if (mOn) pow=1;
    byte[] array= new byte[2];
    array[0]=dir;
    array[1]=pow;
    return (array);
  }

  //
  // ProcesEthernetMessage: zet direction en power van MOTORFNCTION
  //
  public int ProcesEthernetMessage(byte[] buff, int start, byte report)
  {
    // Reads two bytes from start, any non-zero meaning up and on, and returns the index after
    // them; only the state changes, and the outputs are not driven.
    boolean up=mUp, on=mOn;
    if (buff[start++]==0)
      mUp=false;
    else
      mUp=true;
    if (buff[start++]==0)
      mOn=false;
    else
      mOn=true;

    if ((up!=mUp) || (on!=mOn))
      UpdateParents((short) -128);

    return (start);
  }
  //
  // getCondition: geeft boolean terug gebasseerd op conditie
  //
  public boolean getCondition(TTFncSet fs, byte con)
  {
    boolean blvl;

    blvl = false;
    if (fs.mLvl != 0)
      blvl = true;
    // Only start/stop and up/down are checked; every other action gives false.
    if (fs.mAct == Actions.MTRSTARTSTOP)
    {
      if (mOn == blvl)
        return (true);
    }
    else if (fs.mAct == Actions.MTRUPDOWN)
    {
      if (mUp == blvl)
        return (true);
    }
    return (false);
  }

  //
  // UpdateCentralUnits voor de CU Module
  //
  protected void UpdateCentralUnits()
  {
    // Update alle centrales .
    if (adr.centrale == TDSMain.cu.cpu)
    {
      Enumeration e = TDSMain.cu.centrales.elements();
      while (e.hasMoreElements()) {
        Centrale c=(Centrale) e.nextElement();
        c.Report(adr);
      }
    }

  }
}
