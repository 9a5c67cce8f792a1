/*
 * Drives a light output and a fan output as a pair. On sets the light to 255, and also starts the
 * fan when mSetting is ON_AT_ON. Off sets the light to 0, activates the fan with 5 and starts a
 * delay thread. After mDla seconds that thread clears mFanBusy and reports to the central units.
 * It then activates the fan with 6, unless another FanFnc on the same fan output is still busy.
 * mFanBusy is shared with the timer thread, the other FanFnc objects and the Ethernet exchange.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;

public class FanFnc extends TTDevice implements Runnable {

	/**
	 * Only ON_AT_ON changes behaviour: it makes On start the fan as well as the light.
	 */
	private static byte ON_AT_OFF = 0;
	private static byte ON_AT_ON = 1;
	Thread mFanFnc;
	TTFncSet mLight; //Controle uitgang
	TTFncSet mFan; //Fan aansturing uitgang
	/**
	 * mReset makes run sleep a full delay again instead of finishing. mStopTime makes run release
	 * the lock and exit without touching the fan.
	 */
	boolean mReset;
	boolean mStopTime;
	byte mSetting; //Moment van aansturen fan
	short mDla; //Delay in seconden voordat de fan ook wordt uitgezet
	boolean mFanBusy; //ventilatie bezig, afmeldnood!
	
	public FanFnc(String dname, short dnbr) 
	{
		mReset = false;
		mStopTime = false;
		mFanBusy = false;
		name = dname;
		adr = new TTAddress((byte)0,TTDevs.FAN,dnbr);
	}
	
	
	public boolean AddFncSet(TTFncSet fs, char type)
	{
		if (type=='l') mLight = fs;
		else mFan = fs; 
		return true;
	}

	
	public void SetSetting(int set)
	{
		mSetting = (byte)set;
	}

	
	public void SetDla(int dla)
	{
		mDla = (short)dla;
	}
	
    
	protected boolean On (int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this)
		{
			if (mLight == null) 
			{
				TDSMain.cu.log.Log(1,"Fanfnc '"+name+"' has no output!");
				return false;
			}
			
			// The light output decides success; if it fails, toestand falls back to 0x00 and the
			// fan is left untouched.
			boolean result = mLight.Activate(255);
			if (result)
			{
				toestand = (byte)0xFF;
				if (mFan == null) 
				{
					if (mFan == null) 
					{
						TDSMain.cu.log.Log(1,"Fanfnc '"+name+"' has no fan!");
						return false;
					}
				}
				if (mSetting == ON_AT_ON) //?
				{
					// Only the step from idle to busy reports to the other central units, so
					// repeated On calls send nothing new.
					if (!mFanBusy) 
					{	    	
						mFanBusy = true;
						UpdateCentralUnits();
					}
					mFan.Activate(255);
				}
			}
			else toestand = 0x00;
			return result;
		}
	}

	
	protected boolean Off (int cmd, byte act, byte lvl, byte opt, byte[] data) 
	{
		synchronized (this)
		{
			if (mLight == null) 
			{
				TDSMain.cu.log.Log(1,"Fanfnc '"+name+"' has no output!");
				return false;
			}
			
			boolean result = mLight.Activate(0);
			if (result)
			{
				toestand = 0x00;
				if (mFan == null) 
				{
					TDSMain.cu.log.Log(1,"Fanfnc '"+name+"' has no fan!");
					return false;
				}
				if (!mFanBusy) 
				{	    	
					mFanBusy = true;
					UpdateCentralUnits();
				}
				mFan.Activate(5);
				//Hier moeten we een aparte timer starten
				StartTimer();
			}
			else toestand = (byte)0xFF;
			return result;
		}
	}
	
	
	protected boolean Toggle (byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this)
		{
			if (toestand == (byte)0xFF) return Off(0,act,lvl,opt,data);
			return On(255,act,lvl,opt,data);
		}
	}


	//To start the timer
	private void StartTimer() {
    	LockThis();
    	if ((mFanFnc==null)||(!mFanFnc.isAlive()))  {
    		// A stop left by Stop or ForceReleaseLock must not end the new thread at once.
    		mStopTime = false;
    		mFanFnc = null;
    		mFanFnc = new Thread(this,"FanFnc");
    		mFanFnc.start();
    	}
    	else {
			// This restarts the delay. For example, with mDla 30 and a second Off 20 s after the
			// first, the fan gets 6 about 30 s after the second Off.
			mReset = true;
			mFanFnc.interrupt();
		}
	}


	public void run() {
		try {
			while (true) {
				try {
					// An interrupt ends the sleep early, and the flags below decide whether to
					// exit, wait again or finish.
					Thread.sleep(mDla*1000);
				}
				catch(InterruptedException i) {};
				if (mStopTime) {
				    LockThis((byte)0);
	                return;
				}
				if (mReset) mReset = false;
				else break;
			}
		    mFanBusy = false;
		    UpdateCentralUnits(); 
			//Only switch the fan off when no other fan function is still using it
	        boolean inControlByOtherFanFnc = false;
		    // Any FanFnc parent of the fan output that reports busy keeps the fan running, and
		    // only the lock is released.
		    for (int i = 0;i<mFan.mOutp.parents.size(); i++) {
			if (mFan.mOutp.parents.get(i) instanceof FanFnc) {
				FanFnc TestFan = (FanFnc)mFan.mOutp.parents.get(i);
				if (TestFan.FanInControl()) {
				    inControlByOtherFanFnc = true;
				    break;
				}
			}
		    }
		        if (inControlByOtherFanFnc) {
	                LockThis((byte)0);
	                return;
	            }
			mFan.Activate(6); 
			LockThis((byte)0);
		}
		catch (Exception e) {
			TDSMain.cu.log.Log(2,"An Exception occured in the run method of "+getClass().getName()+": "+name);
			e.printStackTrace();
		}
	}
	

	
	public void Stop() {
		if ((mFanFnc != null)&&(mFanFnc.isAlive())) {
			mStopTime = true;
			try {
				mFanFnc.interrupt();
				mFanFnc.join(1500); //Max wachttijd op de kindthread
				if (mFanFnc.isAlive()) TDSMain.cu.log.Log(2,"FAN Stop Can't stop: "+name);
			}
			catch (InterruptedException i) {
				TDSMain.cu.log.Log(1,"Problem FAN Stop Can't stop: "+name);
			}		
		}
	}
	
	
//TODO CHECK SYNCHRONIZATION
	
	public void ChildChanged()
	{
		synchronized (this) {
			
			// A fan output at state 0 clears the busy flag, so a fan switched off elsewhere no
			// longer counts as in use.
			if (mFan != null && mFan.mOutp.toestand == 0)
			{
				mFanBusy = false;
			}
			byte newtoestand;
			// toestand mirrors the light output through IsState with FromButton false.
			if (mLight.mOutp.IsState(mLight,false))
			{
				newtoestand = (byte)0xFF;
			}
			else
			{
				newtoestand = 0;
			}
			if (newtoestand != toestand)
			{
				toestand = newtoestand;
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);	
			}
		}
	}
	
	
    public boolean FanInControl() {
        synchronized (this) {
			return mFanBusy;
		}
    }


	protected void ForceReleaseLock()
	{
		Stop();
		// Stop makes a live timer thread take its mStopTime exit, which calls LockThis((byte)0); a
		// nonzero mLock left after that is only logged.
		if (mLock != 0)
		{
			TDSMain.cu.log.Log(3,"Problem releasing the lock on: "+name);			
		}
	}	
	

	protected void UpdateCentralUnits() 
	{
		// Reports go out only while mLock equals this central unit's cpu number.
		if (mLock == TDSMain.cu.cpu) {
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements()) {
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}


    public byte[] GetEthernetReport() {
        byte busy = (byte)0x00;
        // The report is one byte, 0x01 for busy or 0x00 for idle. ProcesEthernetMessage reads it
        // back and returns start+1 as the next offset.
        if ((mFanBusy)) busy = (byte)0x01;
        return (new byte[] {busy}); 
    }

    
    public int ProcesEthernetMessage(byte[] buff, int start,byte report) {
		synchronized (this)
		{
			if (buff[start] == 0x00) mFanBusy = false;
			else mFanBusy = true;
		}
		return (start+1);
    }
	
	
	
}
