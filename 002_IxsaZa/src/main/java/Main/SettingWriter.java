/*
 * Saves clock lines and sensor settings to clocks.ini and sensors.ini on a background thread.
 * Write captures the clock lines and every Sensor's setting string from the device table, then
 * starts run, which writes each file with a TTHIF header line, a "1" line, one line per entry and
 * a closing TTHIF line. Clock lines get the prefix "K;" plus this unit's cpu number; sensor lines
 * get "S;".
 */
package Main;

import IxsaZa.Sensor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;

public class SettingWriter implements Runnable
{
    ArrayList sensors = new ArrayList();
    String[] mCLines = null;

    public void Write(String[] cLines)
    {
        mCLines = cLines;
        // Setting strings are captured when Write is called, so later sensor changes are not
        // written.
        sensors.clear();
        Enumeration e = TDSMain.cu.devices.elements();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof Sensor)
                sensors.add(((Sensor)o).getSettingString());
        }
        // The file work runs on its own low-priority thread, so Write returns as soon as the
        // snapshot is taken.
        Thread trh = new Thread(this, "SettingWriter");
        trh.setPriority(Thread.MIN_PRIORITY+1);
        trh.start();
    }

    public void run()
    {
        try
        {
            // A relative path, so the file lands in the working directory and any existing file
            // there is overwritten.
            File f = new File("clocks.ini");
            FileOutputStream fr = new FileOutputStream(f);
            BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr));
            df.write("TTHIF");
            df.newLine();
            df.write("1");
            df.newLine();
            for (int i = 0; i < mCLines.length; i++)
            {
                df.write("K;" + TDSMain.cu.cpu + ";" + mCLines[i]);
                df.newLine();
            }
            df.write("TTHIF");
            df.newLine();
            df.flush();
            df.close();
        } catch (Exception e)
        {
            // Each file has its own try block, so a failure on clocks.ini is logged and
            // sensors.ini is still written.
            TDSMain.cu.log.Log(2, "Problem writing clocks.ini");
        }
        try
        {
            File f = new File("sensors.ini");
            FileOutputStream fr = new FileOutputStream(f);
            BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr));
            df.write("TTHIF");
            df.newLine();
            df.write("1");
            df.newLine();
            for (int i = 0; i < sensors.size(); i++)
            {
                df.write("S;" + sensors.get(i));
                df.newLine();
            }
            df.write("TTHIF");
            df.newLine();
            df.flush();
            df.close();
        } catch (Exception e)
        {
            TDSMain.cu.log.Log(2, "Problem writing sensors.ini");
        }
    }
}
