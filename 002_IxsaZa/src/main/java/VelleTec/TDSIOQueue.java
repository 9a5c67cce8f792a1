/*
 * Reads and acts on commands that arrive from /dev/iocmd. Each command is a short string whose
 * first character is a decimal digit giving its total length, including that digit. The second
 * character picks a group: 'P' for system actions, 'K' for broadcasting the network setup, 'S' for
 * a beep. The third character picks the action. Each read is taken as one whole command: if the
 * character count differs from the length digit, the read is ignored. Actions are delegated to the
 * shared TDSMain.cu state, its log and the TDSIOCommands instance.
 */
package VelleTec;

import Main.TDSMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TDSIOQueue implements Runnable
{
    /**
     * Stays null when the device can't be opened.
     */
    BufferedReader buff = null;

    /**
     * Opens the IO-CMD device for reading.
     */
   public TDSIOQueue()
   {
      File mFile;
      try
      {
         mFile = new File("/dev/iocmd");
      }
      catch (Exception e)
      {
         System.out.println("ERROR unable to acces IO-CMD");
         mFile = null;
      }
      FileInputStream rx = null;
      try
      {
         rx = new FileInputStream(mFile);
         buff = new BufferedReader(new InputStreamReader(rx));
      }
      catch (FileNotFoundException e)
      {
          System.out.println("ERROR unable to acces IO-CMD");
      }
   }
    /**
     * Reads and handles the commands from the IO-CMD device.
     */
    public void run()
    {
        // 20 characters is the most one read can return, so longer commands are cut short and fail
        // the length check.
        char[] cbuf = new char[20];
        int count = 0;
        try
        {
            while(true)
            {
                count = buff.read(cbuf);
                if (count > 0)
                {
                    // Character.digit returns -1 for a non-digit, which never equals a positive
                    // count, so such input is dropped.
                    int lengte = Character.digit(cbuf[0], 10);
                    // For example "3PR" gives lengte 3 and count 3, so it is accepted and triggers
                    // a reload; "3PR" and "3PB" read together give count 6 and are both ignored.
                    if (lengte == count)
                    {
                        switch (cbuf[1])
                        {
                            case 'P':
                            switch (cbuf[2])
                            {
                                //Reload
                                case 'R' :
                                TDSMain.cu.setReloadNBT();
                                break;
                                //Reset alarm beep
                                case 'B' :
                                // Clears the error count, turns the alarm beep back on and gives a
                                // short 100 ms beep as confirmation.
                                TDSMain.cu.log.mErrorCnt = 0;
                                TDSMain.cu.mIOCommands.mBeep = true;
                                TDSMain.cu.mIOCommands.Beep(100);
                                break;
                                //Save logging now
                                case 'L' :
                                TDSMain.cu.log.SaveLogNow();
                                break;
                                //Restart SERVUS
                                case 'S' :
                                TDSMain.cu.setServusNBT();
                                break;
                                //Exit to linux
                                case 'X' :
                                TDSMain.cu.log.Log(1, "System stop request");
                                try{
                                    Thread.sleep(100);
                                    // Starts a log save and waits up to 1.5 s for the log thread
                                    // to finish before exiting, so recent log entries can reach
                                    // storage.
                                    TDSMain.cu.log.StartSave(true);
                                    TDSMain.cu.log.mythread.join(1500);
                                    Thread.sleep(100);
                                } catch (Exception ie) {}
                                System.exit(0);
                                break;
                            }
                            break;
                            case 'K':
                            //Invoke the broadcast of the IP address
                                if (cbuf[2] == '1')
                                {
                                    try{
                                    // Builds one datagram from the MAC address, the serial number,
                                    // the raw ipsetup.cf file, the literal label "resolv.conf" and
                                    // the raw /etc/resolv.conf file, in that order, with no
                                    // separators.
                                    DatagramSocket UDPsender = new DatagramSocket();
                                       String mac = TDSMain.cu.mMacAddress;
                                       String snr = TDSMain.cu.mSerieNummer;
                                       FileInputStream fis = new FileInputStream("/teletask/system/ipsetup.cf");
                                       // The value from available() is used as the file size; only
                                       // that many bytes are copied later, so the extra 10 bytes
                                       // in the buffer are never sent.
                                       int nr = fis.available();
                                       byte[] ipsetupbytes = new byte[nr+ 10];
                                       fis.read(ipsetupbytes);
                                       fis.close();
                                       String dns = "resolv.conf";
                                       fis = new FileInputStream ("/etc/resolv.conf");
                                       int nr2 = fis.available();
                                       byte[] dnsbytes = new byte[nr2+ 10];
                                       fis.read(dnsbytes);
                                       fis.close();

                                       // The parts are laid end to end. For example, a
                                       // 12-character MAC, an 8-character serial, 100 setup bytes,
                                       // the 11-character label and 50 DNS bytes give 181 bytes,
                                       // with the serial at offset 12, the setup at 20, the label
                                       // at 120 and the DNS bytes at 131.
                                       byte[] bytes = new byte[mac.length() + snr.length() + nr + dns.length() + nr2];
                                       int i;
                                       for (i = 0; i < mac.length(); i++)
                                       {
                                           // Casting a char to byte keeps only its low 8 bits.
                                           bytes[i] = (byte)mac.charAt(i);
                                       }
                                       for (i = 0; i < snr.length(); i++)
                                       {
                                           bytes[i + mac.length()] = (byte)snr.charAt(i);
                                       }
                                       for (i = 0; i < nr; i++)
                                       {
                                           bytes[i + mac.length() + snr.length()] = ipsetupbytes[i];
                                       }
                                       for (i = 0; i < dns.length(); i++)
                                       {
                                           bytes[i+ mac.length() + snr.length() + nr] = (byte)dns.charAt(i);
                                       }
                                       for (i = 0; i < nr2; i++)
                                       {
                                           bytes[i + mac.length() + snr.length() + nr + dns.length()] = dnsbytes[i];
                                       }

                                       byte[] badd = new byte[4];
                                       badd[0] = -1; badd[1] = -1;
                                       badd[2] = -1; badd[3] = -1;
                                       InetAddress add = InetAddress.getByAddress(badd);
                                       DatagramPacket p = new DatagramPacket(bytes, bytes.length, add, 55955);
                                       UDPsender.send(p);
                                       UDPsender.close();
                                    }catch (Exception ie) {TDSMain.cu.log.Log(2, "Error occured while broadcasting IP configuration: " + ie.getMessage());}
                                }
                            break;
                            case 'S':
                                // "S1" beeps for one second; Beep itself also returns at once in
                                // PCDebug mode.
                                if (!TDSMain.cu.PCDebug)
                                {
                                    if (cbuf[2] == '1')
                                        TDSMain.cu.mIOCommands.Beep(1000);
                                }
                            break;
                        }
                    }
                }
            }
        }
        catch (IOException ee)
        {
            // An IOException ends the loop and the thread, so later commands from the device are
            // no longer read.
            System.out.println("ERROR unable to acces IO-CMD");
        }
    }
}
