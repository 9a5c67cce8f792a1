/*
 * Runs a timed sequence of function sets on its own thread. On locks the device to this central
 * unit, sets the state to -1 and starts run, which waits each set's delay in seconds and then
 * activates that set at level 255. A second On while running sets mReset and interrupts the wait,
 * so the sequence starts again from the first set. Off and Stop set the state to 0 and interrupt
 * the thread. Sets and delays are matched by index, so AddDla is called once per AddFncSet.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;
import java.util.Vector;

public class TLM extends TTDevice implements  Runnable{

    /**
     * When true, run goes over the sets again after the last one instead of ending.
     */
    boolean mRepeat;
    /**
     * Set by On while running; run clears it under the lock and restarts at index 0.
     */
    boolean mReset = false;

    Vector mActions = new Vector();
    Vector mDelays = new Vector();

    Thread tlmThread;

    public TLM(String dname,short nr,boolean repeat){
        name = dname;
        adr = new TTAddress((byte)0,TTDevs.TLM,nr);
	mRepeat = repeat;
    }

    public boolean AddFncSet(TTFncSet fs){
        mActions.add(fs);

        return true;
    }

    public void AddDla(int dla){
        mDelays.add(new Integer(dla));
    }

    protected boolean On(int cmd,byte act,byte lvl,byte opt,byte[] data){
	synchronized(this){
            // Already running: no new thread is started. The interrupt wakes the running thread
            // from its delay so it sees mReset.
            if(toestand == -1){
		//restart      
		mReset = true;
		if(tlmThread != null) if(tlmThread.isAlive()) tlmThread.interrupt();
		return true;
            }

            // Refused when another central unit holds the lock; otherwise the lock is taken and
            // announced to every central unit.
            if(mLock != 0 && mLock != TDSMain.cu.cpu) return false;
            else LockThis();

            toestand = -1;
            
            tlmThread = null;
            tlmThread = new Thread(this,"TLM thread");
            tlmThread.start();
            return true;
	}
    }

    protected boolean Off(int cmd,byte act,byte lvl,byte opt,byte[] data){
	if(toestand == 0) return true;
        
	toestand = 0;

	if(tlmThread != null) if(tlmThread.isAlive()){
            try{
                tlmThread.interrupt();
                // Waits at most 1.5 s for run to see state 0 and exit; a thread still alive is
                // only logged.
                tlmThread.join(1500);
                if(tlmThread.isAlive()){
                    TDSMain.cu.log.Log(2,"TLM Off Can't stop: "+name);
		}
            }catch(InterruptedException e){
                TDSMain.cu.log.Log(1,"Problem TLM Off Can't stop: "+name);
            }
	}
	
	synchronized(this){
	    // Every set is then activated at level 0, even those the sequence never reached.
	    for(int i = 0;i < mActions.size();i++){
		TTFncSet fs = (TTFncSet)mActions.elementAt(i);
		if(fs != null)
		    fs.Activate((byte)0);
	    }
	}
	return true;
    }

    protected boolean Toggle(byte act,byte lvl,byte opt,byte[] data){
	boolean tempstate = false;
	
	synchronized(this){
	    // Example: an idle device starts and a running one stops, unless act is ON or OFF, which
	    // overrides this.
	    if(toestand == 0) tempstate = true;
	    
	    if(act == Actions.ON) tempstate = true;
	    if(act == Actions.OFF) tempstate = false;
	}

	if(tempstate) return On(255,act,lvl,opt,data);
	return Off(0,act,lvl,opt,data);
    }
    
    public void run(){
        try{
            boolean cont = true;
            for(;cont;){
                for(int i = 0;(i < mActions.size()) && cont;i++){
                    synchronized(this){
                        if(toestand != -1){
                            cont = false;
                            break;
                        }
                    }

                    try{
                        // Delay i belongs to set i and is in seconds, so 3 gives a 3000 ms sleep;
                        // zero or a negative value skips the sleep.
                        int st = ((Integer)mDelays.get(i)).intValue()*1000;
                        if(st > 0) Thread.sleep(st);
                    }catch(InterruptedException e){};

                    synchronized(this){
                        if(toestand == -1 ){
                            if(!mReset){
                                TTFncSet fs = (TTFncSet)mActions.elementAt(i);
                                if(fs != null) fs.Activate(255);
                            }else{
                                mReset = false;
                                // The loop increment turns -1 into 0, so the first set runs next,
                                // again after its own delay.
                                i = -1;
                            }
                        }else{
                            cont = false;
                        }
                    }
                }

                //exit loop; the state is reset under the lock, so that an On after the last set
                //restarts the sequence instead of being lost
                if(cont && !mRepeat) synchronized(this){
                    if(!mReset){
                        toestand = 0;
                        break;
                    }
                }
            }
            
            // Reached after Off, Stop or a finished non-repeating pass: the state is reported and
            // the lock is released with 0.
            toestand = 0;
            UpdateParents(GenCons.UPDATE_STATE);
            LockThis((byte)0);
        }catch(Exception e){
            TDSMain.cu.log.Log(2,"An Exception occured in the run method of "+
                               this.getClass().getName()+
                               ": "+name);
            e.printStackTrace();
        }
    }

    public boolean IsState(TTFncSet fs,boolean FromButton){
	synchronized(this){
	    // Lock is free or held here: a level 0 set matches when no sequence thread is alive, any
	    // other level when one is.
	    if(mLock == TDSMain.cu.cpu || mLock == 0){
		//active on this cpu
		if(fs.mLvl == 0){
		    if(tlmThread != null){
			if(tlmThread.isAlive()) return false;
		    }
		    
		    return true;
		}
		if(tlmThread != null){
		    if(tlmThread.isAlive()) return true;
		}
		return false;

	    }else{
		//active on an other cpu
		if(fs.mLvl == 0){
		    // Another unit holds the lock, so only the state reported from there can be checked.
		    if(toestand == 0) return true;
		}else{
		    if(toestand != 0) return true;
		}
	    }
	    return false;
	}
    }

    public boolean IsNotState(TTFncSet fs){
	synchronized(this){
	    // Same cases as IsState with each answer inverted.
	    if(mLock == TDSMain.cu.cpu || mLock == 0){
		//active on this cpu
		if(fs.mLvl == 0){
		    if(tlmThread != null){
			if(tlmThread.isAlive()) return true;
		    }
		    return false;
		}
		if(tlmThread == null){
                    return true;
                }
                if(!tlmThread.isAlive()) return true;
		return false;
	    }else{
		//active on an other cpu
		if(fs.mLvl == 0){
		    if(toestand != 0) return true;
		}else{
		    if(toestand == 0) return true;
		}
	    }
	    return false;
	}
    }

    public void Stop(){
        if(tlmThread != null){
            if(tlmThread.isAlive()){
                // Unlike Off, no set is activated at level 0, and nothing happens when the thread
                // is not alive.
                toestand = 0;
                try{
                    tlmThread.interrupt();
                    tlmThread.join(1500);
                    if(tlmThread.isAlive()){
                        TDSMain.cu.log.Log(2,"TLM Stop Can't stop: "+name);
                    }
                }catch(InterruptedException e){
                    TDSMain.cu.log.Log(1,"Problem TLM Stop Can't stop: "+name);
                }
            }
        }
    }

    protected void ForceReleaseLock(){
	Stop();

	// Only logs when the lock is still nonzero after Stop; the lock is not cleared here.
	if(mLock != 0){
	    TDSMain.cu.log.Log(3,"Problem releasing the lock on: "+name);
	}
    }
    
    protected void UpdateCentralUnits(){
	// Only the unit holding the lock reports this address to every known central unit.
	if(mLock == TDSMain.cu.cpu){
	    Enumeration e = TDSMain.cu.centrales.elements();
	    while(e.hasMoreElements()){
		Centrale c = (Centrale)e.nextElement();
		c.Report(adr);
	    }
	}
    }
}
