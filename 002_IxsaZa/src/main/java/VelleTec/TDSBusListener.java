/*
 * A thread that reads frames from one bus device and sorts them by their first byte. A first byte
 * of 0xFF marks an interface or device message: the sender's address is in byte 1, the command in
 * the low 5 bits of byte 2, and a length code in byte 3. Any other first byte is the bus's reply
 * to a message sent to that address, with a try count or error number in byte 1. Replies update
 * the per-address InterfInfo table and lasterror, which TDSBus reads in GetInterfInfo, DirectSend
 * and SearchInterface. The loop ends after TDSBus sets NeedToStop and interrupts the thread.
 */
package VelleTec;

import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.BusAddress;
import ZendaTor.InterfInfo;
import ZendaTor.Interface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class TDSBusListener extends Thread
{

   //input from the bus (Linux device)
   FileInputStream rx;

   //id of the bus on the CU
   byte busNumber;
   String name;
   boolean NeedToStop = false;
   /**
    * Set by every reply frame for a valid address; DirectSend clears it to 0 and returns it after
    * a short wait.
    */
   public int lasterror = 0;

   /**
    * Indexed by bus address; SearchInterface sets an entry's mLastError to -1 and polls until this
    * thread changes it.
    */
   InterfInfo mAdresInfo[];

/**
 * @param devs the devicename of the bus
 * @param bus the number of the bus
 */
   TDSBusListener(String devs, byte bus)
   {
      super(devs);
      this.name = devs;
      busNumber = bus;
      try
      {
         rx = new FileInputStream(devs);
      }
      catch (Exception e)
      {
        TDSMain.cu.log.Log(3,"BUS " + busNumber +": Unable to open device for reading!");
      }

      // 200 entries cover indexes 0 to 199; every lookup below first checks 0 < adres < 200, so
      // address 0 and values from 200 up never index the table.
      mAdresInfo = new InterfInfo[200];
      for (int i = 0; i < 200; i++)
      {
         mAdresInfo[i] = new InterfInfo();
      }
   }

/**
 * Reads the messages from the bus until the listener has to stop.
 */
   public void run()
   {
      byte[] rcvbfr = new byte[100];
      BufferedReader inputstream = null; //inputstream en zijn bijbehorende reader
      try
      {
         // The reader exists only for the text test input; for a device, raw bytes are read
         // straight from rx.
         if (name.equals("input.txt")) inputstream =
              new BufferedReader(new InputStreamReader(rx));
      }
      catch (Exception ee)
      {
          TDSMain.cu.log.Log(2,"Bus reader open error " + ee.getMessage());
      }
      try
      {
         while (! NeedToStop)
         {
            int cnt = 0;
            if (name.equals("input.txt")) //test input from a text file
            {
               // Checking ready() before readLine keeps the loop returning to check
               // NeedToStop. Each line holds comma-separated decimal values, for example
               // "255,3,5,0" gives 4 bytes.
               if (inputstream != null && inputstream.ready())
               {
                  String rcvbfrline = inputstream.readLine(); //deze lijn omzetten in
                  try
                  {
                     // Waits 500 ms after each line, so test frames arrive at a steady pace.
                     Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
                  StringTokenizer toktok = new StringTokenizer(rcvbfrline, ","); //tokens, gescheiden door kommas

                  cnt = toktok.countTokens();
                  for (int t = 0; t < cnt; t++)
                     rcvbfr[t] = (byte) Integer.parseInt(toktok.nextToken());
               }
               else
               {
                  try
                  {
                     // Sleeps when no line is ready; the interrupt sent by TDSBus at shutdown ends
                     // this sleep early, and the loop then sees NeedToStop.
                     Thread.sleep(1000);
                  }
                  catch (InterruptedException ie) {}
               }
            }
            else
            {
              // For a device this blocks until bytes arrive; a return of -1 at end of stream
              // leaves cnt below 1, so the frame is skipped.
              cnt = rx.read(rcvbfr);
            }

            // Frames that arrive after a stop request are dropped.
            if (cnt > 0 && !NeedToStop)
              if ( rcvbfr[0] == -1)
              {
                 int adres = UByte.ByteToShort(rcvbfr[1]);
                 if (adres > 0 && adres < 200) //adres =0 sending to interface
                 { //different from 0; is reply from a searched interface
                    // Data Ok, search interface, update info
                    if ( (rcvbfr[2] & 0x1F) == BusCommands.Ready) //version info
                    {
                       int len = 0;
                        // Bit 7 of byte 3 picks the length field: set uses the low 6 bits, clear
                        // uses the low 3 bits, and 4 header bytes are added. For example, 0x03
                        // gives 3 + 4 = 7, so bytes 4 to 6 hold the TDS and version info.
                        if ((rcvbfr[3] & 0x80) == 0x80) len = (rcvbfr[3] & 0x3f) + 4;
                        else len = (rcvbfr[3] & 0x07) + 4;

                       if (len == 4)
                       {
                          mAdresInfo[adres].mTdsHigh = 0;
                          mAdresInfo[adres].mTdsLow = 0;
                          mAdresInfo[adres].mVersion = 0;
                       }
                       else if (len == 7)
                       {
                          mAdresInfo[adres].mTdsHigh = rcvbfr[4];
                          mAdresInfo[adres].mTdsLow = rcvbfr[5];
                          mAdresInfo[adres].mVersion = rcvbfr[6];
                       }
                       else
                          TDSMain.cu.log.Log(1,"BUS " + busNumber + "Wrong info data, len=" + len);
                    }
                    // A non-zero value means the interface last reported an error, or is being
                    // searched (-1). Now that it has answered, it is reprogrammed, unless the
                    // system is starting or reloading, and its error is cleared.
                    if (mAdresInfo[adres].mLastError
                        != 0)
                    { // had a different reply
                       Interface interf = (Interface) TDSMain.cu.interfaces.get( new BusAddress(busNumber, (byte)adres, TDSMain.cu.cpu));
                       if (interf != null)
                       {
                          if (TDSMain.cu.mStarting == false && TDSMain.cu.mReloadNBT == false) interf.ProgramInterface();
                          interf.SetError( (byte) 0);
                       }
                    }
                    // Setting 0 is what lets the wait loop in SearchInterface end and report
                    // success.
                    mAdresInfo[adres].mLastError = 0;
                 }
                 // normal device message received
                 if (rcvbfr[1] != -1 ) {
                    // Queued even when the address is outside 1 to 199; only frames whose byte 1
                    // is 0xFF stay off the input queue.
                    TDSMain.cu.inputQueue.
                        push(busNumber, rcvbfr, cnt); //put in inputqueue
                 }
              }
              else
              { // reply of the bus on a message sent to an interface
                 int adres = UByte.ByteToShort(rcvbfr[0]);
                 boolean update = false;
                 if (adres > 0 && adres < 200)
                 {
                    // SetError below runs only when the stored value changes, so repeated
                    // identical replies don't report the same error again.
                    if (mAdresInfo[adres].mLastError != rcvbfr[1])
                    {
                       mAdresInfo[adres].mLastError = rcvbfr[1];
                       update = true;
                    }
                    // Values below 100 are logged at level 1 as a try count and higher values at
                    // level 2 as an error number; both end up in lasterror.
                    if (rcvbfr[1] < 100)
                    {
                       TDSMain.cu.log.Log(1,"BUS " + busNumber + ": Send " + rcvbfr[1] + " tries to intf " + rcvbfr[0] + "  command=" + (rcvbfr[2] & 0x1F));
                       lasterror = rcvbfr[1];
                    }
                    else
                    {
                       TDSMain.cu.log.Log(2,"BUS " + busNumber + ": Send errornr " + rcvbfr[1] + " to " + rcvbfr[0] + "  command=" + (rcvbfr[2] & 0x1F));
                       lasterror = rcvbfr[1];
                    }
                    if (update)
                    {
                       Interface interf = (Interface) TDSMain.cu.interfaces.get( new BusAddress(busNumber, (byte)adres, TDSMain.cu.cpu));
                       if (interf != null)
                       {
                          interf.SetError(rcvbfr[1]);
                       }
                    }
                 }
              }

         }
         // Reached only when the loop ends normally; an IOException skips the close and ends the
         // thread after logging.
         rx.close();
      }
      catch (IOException e)
      {
        TDSMain.cu.log.Log(3,"BUS " + busNumber +": Stopped with reading!");
      }
   }

}
