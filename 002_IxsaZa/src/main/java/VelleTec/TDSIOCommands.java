/*
 * Drives /dev/iocmd by writing short ASCII commands. A loop in run toggles the heartbeat with
 * "3H1"/"3H0" at an interval chosen from the system state. Beep stores a duration and interrupts
 * the thread, which then sends the on commands, sleeps that long and sends the off commands. Beep
 * needs myThread to be the thread running run.
 */
package VelleTec;

import Main.TDSMain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TDSIOCommands implements Runnable
{
   OutputStream tx = null;
   public Thread myThread;
   int mBeepTmo = 0;
   int mHBTmo = 1000;
   /**
    * When false, the "3B" command is skipped but "3E" is still sent; SearchInterface turns it off
    * while searching.
    */
   public boolean mBeep = true;

/**
 * Opens the IO-CMD device for writing.
 */
   public TDSIOCommands()
   {
      File mFile;
      try{
         mFile = new File("/dev/iocmd");
      } catch (Exception e){
         System.out.println("ERROR unable to acces IO-CMD");
         mFile = null;
      }
      try{
         tx = new FileOutputStream(mFile);
      } catch (FileNotFoundException e){
         System.out.println("ERROR unable to acces IO-CMD");
      }
   }

/**
 * Handles the beep requests and toggles the heartbeat.
 */
   public void run()
   {
      boolean toggle = true;
      try{
         while (true){
            if (mBeepTmo != 0){
               if (mBeep) DoCmd("3B1");
               DoCmd("3E1");
               try{
                   myThread.sleep(mBeepTmo);
               } catch (InterruptedException ie) {continue;}
               DoCmd("3B0");
               DoCmd("3E0");
               synchronized (this){
                  mBeepTmo = 0;
               }
            }

            // 200, 500, 1000 or 2000 ms per half period, so a full on/off heartbeat takes twice as
            // long.
            if (TDSMain.cu.mStarting) mHBTmo = 200;
            else if (TDSMain.cu.mReloadNBT) mHBTmo = 500;
            else if (TDSMain.cu.mServusNBT) mHBTmo = 1000;
            else mHBTmo = 2000;

            if (toggle) DoCmd("3H1");
            else DoCmd("3H0");
            if (toggle) toggle = false;
            else toggle = true;

            try{
                // Beep interrupts this sleep, so the beep starts without waiting out the heartbeat
                // interval.
                Thread.sleep(mHBTmo);
            } catch (InterruptedException ie) {}
         }
      } catch (Exception e){
         System.out.println("ERROR problem while running IO-CMD! : " + e.getMessage());
      }
   }

/**
 * @param MilliSecTmo number of miliseconds to beep
 */
   public void Beep(int MilliSecTmo)
   {
     if (TDSMain.cu.PCDebug) return;
     synchronized (this){
        mBeepTmo = MilliSecTmo;
     }
     myThread.interrupt();
   }

/**
 * @param scmd The cmd to write to the IO-CMD device
 */
   public void DoCmd(String scmd)
   {
      // Holds the lock so that commands from the beep, heartbeat and other threads are written
      // whole, one at a time.
      synchronized (this)
      {
         try{
            tx.write(scmd.getBytes());
         } catch (Exception e){
            System.out.println("ERROR problem while accessing IO-CMD: " + e.getMessage());
         }

      }
   }


}
