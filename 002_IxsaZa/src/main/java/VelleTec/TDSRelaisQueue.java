/*
 * Sends queued relay messages in order, one at a time. send adds a message to the back of relQ
 * unless an equal one is already waiting, and wakes the consumer. run takes each message with pop,
 * hands it to the bus named by its interface address, then sleeps for that interface's message
 * time before taking the next. pop waits on relQ's monitor until an item arrives.
 */
package VelleTec;

import Main.TDSException;
import Main.TDSMain;

import java.util.Vector;

public class TDSRelaisQueue implements Runnable {

    public boolean NeedToStop = false;

    protected Vector relQ = new Vector();
    
    // put a message on the FIFO-queue
    public void send(TDSOutputMessage m) {
    	synchronized(relQ) {
    		// contains compares with equals, so a message equal to one still waiting is dropped
    		// instead of being queued twice.
    		if(!relQ.contains(m)) {
    			relQ.addElement(m);
    			relQ.notify();
    		}
    	}
    }

    public void emptyqueue() {
    	synchronized(relQ) {
    		relQ.clear();
    	}
    }

    public TDSOutputMessage pop() throws TDSException {
        TDSOutputMessage omsg;
        synchronized (relQ) {
            while (true) {
                if (relQ.size() != 0) {
                    try {
                        omsg = (TDSOutputMessage) relQ.elementAt(0);
                        relQ.removeElementAt(0);
                        return omsg;
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        TDSMain.cu.log.Log(2, "Relais queue item not found");
                    }
                    catch (Exception e) {
                        TDSMain.cu.log.Log(2, "Relais queue item error");
                    }
                }
                try {
                    relQ.wait();
                }
                catch (InterruptedException e) {
                }
                catch (Exception e) {
                    TDSMain.cu.log.Log(2, "Relais queue item read error");
                }
                // NeedToStop is checked only after wait returns, so setting it does not wake a
                // thread blocked here; the flag is seen at the next notify or interrupt.
                if (NeedToStop) return null;
            }
        }
    }


     
    public void run() {
        int waitfornextmsg=0;
           while (!NeedToStop) {
              try {
                 TDSOutputMessage m = pop();
                 if (m != null) {
                     byte busnbr = m.interf.GetAddress().bus;
                     waitfornextmsg = m.interf.GetMsgTime(m.command,m.info);
                     TDSMain.cu.busses[busnbr].send(m);
                     // Negative message times are clamped to 0, because Thread.sleep throws on a
                     // negative argument.
                     if(waitfornextmsg < 0) waitfornextmsg = 0;
                     Thread.sleep(waitfornextmsg);
                 }
              }
              catch (Exception e) {
                  // Any exception from sending or sleeping is logged and the loop continues with
                  // the next message.
                  TDSMain.cu.log.Log(3,"Problem in TDSRelays Run Method: "+e.getMessage());
              }
            }
    }


}
