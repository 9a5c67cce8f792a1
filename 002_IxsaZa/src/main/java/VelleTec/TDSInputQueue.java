package VelleTec;

import Main.TDSMain;

import java.util.Vector;

/**
 * FIFO of received messages. push, pop and ClearQueue all lock on queue.
 */
public class TDSInputQueue extends Thread
{
   private Vector queue = new Vector();

/**
 * @param busnbr the number of the bus the message came from
 * @param msg the received bytes
 * @param cnt number of received bytes
 */
   public void push(byte busnbr,byte[] msg,int cnt)
   {
      // Parsed before taking the lock, so a malformed message throws to the caller and nothing is
      // queued.
      TDSInputMessage message = new TDSInputMessage(busnbr,msg,cnt);
      synchronized (queue)
      {
         queue.addElement(message);
         queue.notify();
      }
   }

/**
 * @param message the message to add
 */
   public void push(TDSInputMessage message)
   {
      synchronized (queue)
      {
         queue.addElement(message);
         queue.notify();
      }
   }


/**
 * Wakes up a thread waiting in pop.
 */
   public void breakit()
   {
      // Wakes one waiter, which returns null if the queue is still empty.
      synchronized (queue)
      {
         queue.notify();
      }
   }

/**
 * Removes all waiting messages.
 */
   public void ClearQueue()
   {
      synchronized(queue)
      {
        queue.clear();
      }
   }


/**
 * Takes the next message, waiting once if the queue is empty.
 *
 * @return the message, or null if there is none
 */
   public TDSInputMessage pop()
   {
      TDSInputMessage m = null;
      synchronized (queue)
      {
         try
         {
            // Waits at most once. A wakeup from breakit, an interrupt, or a message taken by
            // another consumer returns null, so callers must handle null.
            if (queue.size() == 0) queue.wait();
            if (queue.size() > 0)
            {
               m = (TDSInputMessage)queue.elementAt(0);
               queue.removeElementAt(0);
            }
         }
         catch (InterruptedException e)
         {
         }
         catch (Exception e){
             TDSMain.cu.log.Log(1,"Inputmessage??");
         }
      }
      return m;
   }

   /**
    * Does no work. Consumers call pop from their own threads.
    */
   public void run()
   {
     System.out.println("Input QUEUE running .....");
   }

}
