package VelleTec;

import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.InterfInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Title: TDSBus</p>
 * <p>Description: representing a TDS Bus, send and receive messages</p>
 */

public class TDSBus implements Runnable
{

    /**
     * outputQ is also the monitor that send, pop and ClearQueue lock and that pop waits on.
     */
    protected Vector outputQ = new Vector();
    /// interface to the bus (Linux device)
    protected FileOutputStream tx;
    /// listener on the bus (Linux device)
    protected TDSBusListener listener;
    /**
     * Setting this alone does not wake pop. A notify on outputQ is needed before run() can leave
     * its loop.
     */
    public boolean NeedToStop = false;

    /// Identifier of this bus
    protected byte busNumber = 0;

    /**
     * Constructor of the TDSBus object
     * @param devs the devicename of the bus in Linux dirs
     * @param n the number to identify the bus inside the software
     */
    public TDSBus(String devs, byte n)
    {
        busNumber = n;
        try
        {
            Thread.sleep(500);

            // For the test file input.txt, writes are appended to output.txt instead of the file
            // the listener reads.
            if (devs.equals("input.txt")) tx = new FileOutputStream("output.txt", true);
            else tx = new FileOutputStream(devs, true);
            //initialize the device

            try {Thread.sleep(300);}
            catch (Exception e){}
            //create Listener for this bus
            listener = new TDSBusListener(devs, busNumber);
        }
        catch (Exception e)
        {
            // When this is logged, tx and listener can stay null.
            TDSMain.cu.log.Log(3, "BUS " + busNumber + " unable to open for writing");
        }
    }

    /**
     * Sums the first cnt bytes of the message.
     *
     * @param msg the message
     * @param cnt number of bytes to add
     * @return the checksum
     */
    public static byte ChSum(byte[] msg, int cnt)
    {
        int chsum = 0;
        try
        {
            // Bytes are signed, but only the low 8 bits of the sum are kept, so the result matches
            // an unsigned sum. For example, 0x10 + 0xF5 gives 0x05. If cnt exceeds msg.length, the
            // partial sum is returned after logging.
            for (int i = 0; i < cnt; i++) chsum += msg[i];
        }
        catch (Exception e)
        {
            TDSMain.cu.log.Log(1,"Checksum not complete");
        }
        return (byte) chsum;
    }

    /**
     * Adds a message to the output queue, unless an equal one is already waiting.
     *
     * @param m the message to send
     */
    public void send(TDSOutputMessage m)
    {
        synchronized (outputQ)
        {
            // contains uses TDSOutputMessage.equals(Object). A message with the same targets,
            // command, info and the same data and log references as one still waiting is dropped.
            if (!outputQ.contains(m))
            {
                outputQ.addElement(m);
                outputQ.notify();
            }
        }
    }

    /**
     * Takes the next message from the output queue, waiting until one is available.
     *
     * @return the message, or null when the bus has to stop
     */
    public TDSOutputMessage pop()
    {
        synchronized (outputQ)
        {
            for (;;)
            {
                try
                {
                    if (outputQ.size() != 0)
                    {
                        TDSOutputMessage omsg = (TDSOutputMessage) (outputQ.elementAt(0));
                        outputQ.removeElementAt(0);
                        return omsg;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    TDSMain.cu.log.Log(2,"BUS " + busNumber + " out of bound");
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.Log(2, "BUS " + busNumber +" Fault OutputMsg " + e.getMessage());
                }
                try
                {
                    outputQ.wait();
                }
                catch (InterruptedException e)
                {
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.Log(2,"BUS " + busNumber +" Problem OutputMsg " + e.getMessage());
                }
                // Checked only after a wakeup, so queued messages are still returned while
                // stopping. Null comes back only when a notify arrives with NeedToStop set and the
                // queue is empty.
                if (NeedToStop) return null;
            }
        }
    }

    /**
     * Sends the queued messages to the bus until the bus has to stop.
     */
    public void run()
    {
        // In PC debug mode no listener is started and nothing is sent.
        if (TDSMain.cu.PCDebug) return;
        TDSOutputMessage m = null;

        byte[] sndbfr = new byte[100];

        //start the listener of this bus
        listener.start();
        try {Thread.sleep(200);}
        catch (Exception e){}

        while (!NeedToStop)
        {
            m = pop();
            if (m != null)
            {
                //Convert m to the bytearray sndbfr
                sndbfr = m.CreateMsg();
                try
                {
                    if (sndbfr != null)
                    {
                        synchronized (this)
                        {
                            // Locking this keeps queued writes and DirectSend writes from
                            // interleaving on tx. A failed write is dropped and the message is not
                            // queued again.
                            tx.write(sndbfr);
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        //end of program, cleanup
        try
        {
            TDSMain.cu.log.Log(4,"Request Read to stop");
            listener.NeedToStop = true;
            listener.interrupt();

            sndbfr = new byte[2];
            sndbfr[0] = (byte)255;
            sndbfr[1] = (byte)255;
            tx.write(sndbfr);

            // Waits at most 2000 ms. tx is closed even if the listener is still alive.
            listener.join(2000);
            if (listener.isAlive())
            {
                TDSMain.cu.log.Log(2,"unable to stop bus listener");
            }
            tx.close();
        }
        catch (Exception e)
        {
            TDSMain.cu.log.Log(2,"problem to stop bus listener");
        }
    }

    /**
     * Writes the bytes directly to the bus.
     *
     * @param sndbfr the bytes to write
     * @return the last error reported by the listener, -1 if writing failed
     */
    public int DirectSend(byte[] sndbfr)
    {
        // Reset before writing so a value left from an earlier reply is not returned. The listener
        // sets it on every reply that starts with an interface address.
        listener.lasterror = 0;
        synchronized (this) //only 1 direct send allowed at a time
        {
            try
            {
                tx.write(sndbfr);
            }
            catch (IOException e)
            {
                return -1; //send failed
            }
        }
        try{
            // There is only one 100 ms wait. If no reply arrives in that time, 0 is returned, the
            // same as success.
            if (listener.lasterror == 0)
                Thread.sleep(100);
        }
        catch (InterruptedException ee)
        {}
        return listener.lasterror;
    }

    /**
     * Removes all waiting messages from the output queue.
     */
    public void ClearQueue()
    {
        synchronized (outputQ)
        {
            outputQ.clear();
        }
    }

    /**
     * @param index the bus address
     * @return the info of the interface on that address
     */
    public InterfInfo GetInterfInfo(int index)
    {
        return listener.mAdresInfo[index];
    }

    /**
     * sndbfr[0] is the interface address, read unsigned. Addresses from 200 up make mAdresInfo
     * throw, and -1 is returned.
     */
    public int SearchInterface(byte[] sndbfr) // sndbfr contains the search command
    {
        int nr = -1;
        try
        {
            nr = UByte.ByteToShort(sndbfr[0]);
            // -1 marks "no reply yet". The listener sets 0 when this address answers.
            listener.mAdresInfo[nr].mLastError = -1;
            // Beeps and log writes stay off during the search and are switched back on below only
            // when the search returns normally.
            TDSMain.cu.mIOCommands.mBeep = false;
            TDSMain.cu.log.write = false;
            int res = DirectSend(sndbfr);
            int teller = 0;
            // While the address has not answered (-1), this polls up to 10 times 100 ms. When
            // DirectSend returned 0, it also keeps polling while an error value stays nonzero.
            while (teller < 10 &&                  // timeout
                    (listener.mAdresInfo[nr].mLastError != 0 || res != 0) &&  // interface returned with error
                    (listener.mAdresInfo[nr].mLastError == -1 || res == 0))   // nog geen reveive met interface adres geweest
            {
                teller++;
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            if (listener.mAdresInfo[nr].mLastError == -1 && res == 0)
                listener.mAdresInfo[nr].mLastError = 0;

            TDSMain.cu.mIOCommands.mBeep = true;
            TDSMain.cu.log.write = true;
            return res;
        }
        catch (Exception e)
        {
            TDSMain.cu.log.Log(2,"Error searching interface busnr = " + busNumber + ", adres = " + nr);
            return -1; //searching failed
        }
    }
}
