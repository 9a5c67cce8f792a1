/*
 * Switches a function set on and turns it off again after a delay of mDla seconds. A timer thread
 * runs the delay. Do forwards commands to another central unit when that unit holds the lock, and
 * otherwise activates the set and starts, restarts or stops the timer. The timer thread and its
 * callers share mReset and mStopTime under the object's lock and wake the sleep with interrupts,
 * so a reset begins a fresh full delay and a stop ends the thread without switching the output
 * off.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

public class TimedFnc extends TTDevice implements Runnable
{
  Thread tmf;
  boolean mReset =false;
  boolean mStopTime = false;
  TTFncSet mFncSet;
  short mDla;

  public TimedFnc(String dname, short dnbr)  {
		name=dname;
		adr= new TTAddress((byte)0,TTDevs.TIMED,dnbr);
  }

  public boolean AddFncSet(TTFncSet fs)
  {
	mFncSet=fs;
	return true;
  }

  public void AddParent(TTDevice dev) {
   if (!parents.contains(dev)) parents.add(dev);
  }

  public void SetDla(short dla) { mDla=dla; }

  /**
   * When the lock is held by a known other central unit, the command is forwarded there and the
   * result tells whether toestand already equals lvl; an unknown lock owner leads to LockThis, and
   * the command is then handled here.
   */
  public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data) {
	 if (mLock!=0) {
	   if (mLock==TDSMain.cu.cpu) {
		 }
		 else {
		   if (TDSMain.cu.centrales.containsKey(new Integer(mLock))) {
			   TDSMain.cu.log.Log(5," Activate device "+adr.fnc+":"+adr.number+"  on central unit "+mLock);
			   ((Centrale)(TDSMain.cu.centrales.get(new Integer(mLock)))).Do(adr,cmd,act,lvl,opt,data);
			   if (toestand==lvl) return true;
				 else return false;
		   }
		   else LockThis();
		 }
	 }

	synchronized (this)
	{
		if (mFncSet==null) {
		    TDSMain.cu.log.Log(1,"Timedfnc '"+name+"' has no output!");
		    return false;
		}

		TDSMain.cu.log.Log(5," Activate (cmd="+cmd+") "+getClass().getSimpleName()+" "+adr.number+" ("+name+") to "+lvl+" (act="+act+")");
		boolean result=false;
		switch (cmd) {
			case 1   :
			case 2   :
			case 5   :
			case 7   :
			// Act 5 activates code 5 and any other act activates code 7, and success sets toestand
			// to -1. Command 2 with an act other than 5 stops a running timer; every other case
			// starts or restarts it.
			case 255 : {
						byte tempstate=toestand;
						result=mFncSet.mOutp.IsState(mFncSet,false);
						if (act == 5) result=mFncSet.Activate(5);
						else result=mFncSet.Activate(7);
						if (result) toestand=-1;
						else toestand=0;
						if (act != 5 && cmd == 2) {
							if (tmf != null && tmf.isAlive()) {
								mStopTime = true;
								tmf.interrupt();
							}
						}
						else StartTimer();
						if (toestand != tempstate) UpdateParents(GenCons.UPDATE_STATE);
						return result;
						}
			// Act 12 restarts the timer unless a parent Button is still pressed.
			case 3   : if (act == 12) {
				boolean start = true;
				for (int i = 0; i < parents.size(); i++)
				{
					if (parents.get(i) instanceof Button)
					{
						if (((Button) parents.get(i)).mPressed) {
							start = false;
							break;
						}
					}
				}
				if (start) StartTimer();
			}
			if (toestand==-1) return true;
			break;

									  default: return false;
		}
		return false;
	}
  }

  public void StartTimer() {
	LockThis();
	synchronized (this) {
	  // A live thread is not replaced: mReset makes its loop sleep another full period.
	  if (tmf!=null && tmf.isAlive()) {
		mReset=true;
		tmf.interrupt();  //!!! moet nog geversterkt worden
	  }
	  else {
		// A stop that came as the previous thread ended must not end this one at once.
		mStopTime=false;
		tmf=null;
		tmf = new Thread(this,"TMD thread");
		tmf.start();
	  }
	}
  }

  public void run() {
	  try {
		  while (true) {
			  try {
				  // The int product means a zero delay gives no wait.
				  Thread.sleep(mDla * 1000);
			  }
			  catch (InterruptedException ie) {
			  }
			  synchronized (this) {
				  // Normal expiry activates code 6, releases the lock and ends the thread.
				  if (!mReset && !mStopTime) {
					  mFncSet.Activate(6);
					  LockThis((byte) 0);
					  return;
				  }
				  else {
					  mReset = false;
					  // An interrupt of a reset that came after the sleep ended is still pending and
					  // would end the next sleep at once.
					  Thread.interrupted();
					  // A stop ends the thread without activating the set.
					  if (mStopTime) {
						  mStopTime = false;
						  LockThis((byte) 0);
						  return;
					  }
				  }
			  }
		  }
	  }
	  catch (Exception e) {
		  TDSMain.cu.log.Log(2,"An Exception occured in the run method of "+this.getClass().getName()+": "+name);
		  e.printStackTrace();
		  return;
	  }
  }

  /**
   * Derives the state from the output again and notifies parents only when it changed.
   */
  public void ChildChanged()
  {
	synchronized (this) {
	  byte tempstate=toestand;
	  if (mFncSet.mOutp.IsState(mFncSet,false)) toestand=-1;
	  else toestand=0;
	  if (toestand!=tempstate) UpdateParents(GenCons.UPDATE_CHILDCHANGED);
	}
  }

  public void Stop()
  {
	if (tmf!=null && tmf.isAlive()) {
	  mStopTime=true;
	  try
	  {
		tmf.interrupt();
		// Waits at most 1.5 seconds for the timer thread to end.
		tmf.join(1500);
		if (tmf.isAlive())
		{
			TDSMain.cu.log.Log(2,"TMD Stop Can't stop: "+name);
		}
	  }
	  catch (InterruptedException e) {TDSMain.cu.log.Log(1,"Problem TMD Stop Can't stop: "+name);}
	}
  }

  protected void ForceReleaseLock()
  {
	  Stop();
	  // If the lock is still set after the timer thread has stopped, this is logged at level 3.
	  if (mLock!=0) {
         TDSMain.cu.log.Log(3,"Problem releasing the lock on: "+name);
	  }
  }

}
