/*
 * Schedules refresh work on one doubly linked list of TTObjects, linked through their own QPrv and
 * QNxt fields. The list ends, FirstDev and LastDev, and count are static, so every instance shares
 * them. All changes to them are made while holding the queue vector's monitor; the Vector itself
 * never holds items. push queues each parent of a changed device, putting FbButton parents at the
 * front, while pushinfront puts all parents at the front and pushDirect queues the device itself
 * at the back. run takes from the front: a TTDevice gets ChildChanged, and an Interface with
 * feedback is sent SetLedStatus with 0.
 */
package VelleTec;

import Main.TDSMain;
import Main.TTObject;

import IxsaZa.FbButton;
import IxsaZa.TTDevice;

import ZendaTor.Interface;

import java.util.Vector;

public class TDSUpdateQueue implements Runnable {
    public boolean NeedToStop;

    private static TTObject FirstDev = null;
    private static TTObject LastDev = null;
    private static int count =0;

    private static Vector queue = new Vector();

    public void run() {
        NeedToStop = false;
        while (!NeedToStop) {
            try {
               Object dev = pop();
               if(dev!=null) {
                   if(dev instanceof TTDevice) {
                       ((TTDevice)dev).ChildChanged();
                       Thread.sleep(0L);
                   } else {
                      if(dev instanceof Interface && ((Interface)dev).hasFeedBack) { // recuperer les infos sur les feedback
                          ((Interface)dev).SendMsg(BusCommands.SetLedStatus,(byte)0);
                      }
                   }
               } else {
                  if(NeedToStop==false)TDSMain.cu.log.Log(2,"Update: no device!");
               }
            } catch (Exception e) {
                TDSMain.cu.log.Log(2,"Problem in UpdateQueue: "+e.getMessage());
            }
        }
    }


    public static void push(TTDevice dev) {
        boolean ToNotify = false;
        synchronized(queue) {
            TTObject ParentToUpdate;
            for (int i = 0; i < dev.parents.size(); i++) {
                ParentToUpdate = (TTObject)dev.parents.get(i);
                if(ParentToUpdate instanceof FbButton) {
                    // priority on FB buttons
                    if(addtoqueue(ParentToUpdate,true)) ToNotify = true;
                } else {
                    if(addtoqueue(ParentToUpdate,false)) ToNotify = true;
                }
            }
            // queue.notify is called while still holding the monitor, and only when at least one
            // parent was actually added.
            if(ToNotify) queue.notify();
        }
    }

     public static void pushinfront(TTDevice dev) {
        boolean ToNotify = false;
        synchronized(queue) {
            TTObject ParentToUpdate;
            for (int i = 0; i < dev.parents.size(); i++) {
                ParentToUpdate =(TTObject) dev.parents.get(i);
                if(addtoqueue(ParentToUpdate,true)) ToNotify = true;
            }
            if(ToNotify) queue.notify();
        }
    }

    /**
     * Membership is read from the links: an object counts as queued if it is the head, the tail,
     * or has a QPrv. Only an unlinked object is added, so repeated changes to the same object
     * merge into one entry. The method returns true only when something was added. For example,
     * with A<->B queued, adding C in front gives C<->A<->B and count becomes 3.
     */
    private static boolean addtoqueue(TTObject dev,boolean infront) {
        if(FirstDev==null) {
            dev.QNxt = null;
            dev.QPrv = null;
            LastDev=dev;
            FirstDev=dev;
            count++;
            return true;
        }
        if(dev.QPrv == null && LastDev!=dev && FirstDev!=dev) {
            if(infront) {
                FirstDev.QPrv = dev;
                dev.QNxt = FirstDev;
                FirstDev=dev;
            } else {
                dev.QPrv = LastDev;
                LastDev.QNxt = dev;
                LastDev = dev;
            }
            count++;
            return true;
        }
        return false;
    }



    public static void pushDirect(TTDevice dev) {

        synchronized(queue) {
            if(addtoqueue(dev,false)) queue.notify();
        }
    }




    /**
     * Waits at most once. After a wakeup it returns null if NeedToStop is set or the list is still
     * empty; run logs that null unless it is stopping.
     */
    private TTObject pop() {
        synchronized(queue) {
            if(FirstDev==null) {
               try {
                 queue.wait();
               }
               catch (InterruptedException ie) {}
            }
            if(NeedToStop) return null;
            TTObject dev;
            if(FirstDev==null) {
                return null;
            }
            else {
                count--;
                dev = FirstDev;
                FirstDev = dev.QNxt;
                // Clearing both links marks the object as no longer queued, so addtoqueue will
                // accept it again later.
                dev.QPrv = null;
                dev.QNxt = null;
                if(FirstDev != null) {
                    FirstDev.QPrv = null;
                }
                // When the only element is removed, the tail is reset too, so FirstDev and LastDev
                // are null together.
                if(LastDev == dev) {
                    LastDev = null;
                }
            }
            return dev;
        }
    }
}
