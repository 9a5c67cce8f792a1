/*
 * Runs a background thread that talks to a Daikin interface by HTTP POST, sending one binary frame
 * per pass. When nothing is queued, the thread waits 5 seconds and then sends the status request
 * built by SetSensors. Queued messages that share the first message's command byte go out together
 * in one set frame. Each reply is read as a length and command header plus a payload. Status
 * replies update the per-zone DaikinDriverSensor cache and call back UpdateSensor, and set replies
 * log zones that failed. SetSensors must run before Start, because run and the report parsers use
 * the tables and the request frame it builds.
 */
package ZendaTor;

import Main.TDSMain;
import lorsalor.UByte;

import IxsaZa.Sensor;
import IxsaZa.TempSensor;

import TDSHttp.HTTPURLConnection;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DaikinDriver implements Runnable {

  /**
   * Status request frame built by SetSensors. It has a little-endian length and command header,
   * and from byte 16 on it holds one bit per zone.
   */
  byte[] getBytes;

  /**
   * Of these command codes, run only matches the two reply codes Rep_IU_Stat and Rep_IU_Sett.
   */
  private final int Get_IU_Conn = 70000;
  private final int Rep_IU_Conn = 70001;
  private final int Get_IU_Prop = 70002;
  private final int Rep_IU_Prop = 70003;
  private final int Get_IU_Stat = 70004;
  private final int Rep_IU_Stat = 70005;
  private final int Set_IU_Stat = 70006;
  private final int Rep_IU_Sett = 70007;

  /**
   * Set by Stop, and checked at the top of every pass and after each sleep in run.
   */
  boolean mNeedToStop = false;

  String mIpAdres;
  int mPortNr;
  /**
   * Maps the zone byte to a DaikinDriverSensor that keeps that zone's last reported state.
   */
  Hashtable mSensorList;
  /**
   * Maps the same zone byte to its key in the table given to SetSensors, so UpdateSensor receives
   * the caller's key rather than the zone.
   */
  Hashtable mSensorKeyList;

  DaikinInterface mInterface;

  /**
   * Pending outgoing messages. run and send both lock on this Vector before touching it.
   */
  Vector inputQ = new Vector();

  Thread myThread;

  public DaikinDriver(String Ip, int port, DaikinInterface parent) {
    mIpAdres = Ip;
    mPortNr = port;
    mInterface = parent;
  }

  public void SetSensors(Hashtable sensors) {
    getBytes = new byte[32];
    // length
    getBytes[0] = (byte)0x20;
    //command
    getBytes[4] = (byte)0x74; // 0x011174 = 70004
    getBytes[5] = (byte)0x11;
    getBytes[6] = (byte)0x01;
    mSensorList = new Hashtable(sensors.size());
    mSensorKeyList = new Hashtable(sensors.size());
    Enumeration keysen = sensors.keys();
    Enumeration e = sensors.elements();
    while (e.hasMoreElements()) {
      // Each key and its value are taken in step from the two enumerations of the same table.
      Byte index = (Byte) keysen.nextElement();
      TempSensor tsen = (TempSensor) e.nextElement();
      Byte sensID = new Byte(tsen.mZone);
      mSensorList.put(sensID, new DaikinDriverSensor());
      mSensorKeyList.put(sensID, index);
      int nr = sensID.intValue();
      // Sets the zone's bit at byte 16 + nr/8 and bit nr%8. For example, zone 10 sets bit 2 (0x04)
      // of byte 17.
      int bnr =  16 + nr/8;
      byte result = getBytes[bnr];
      result |= 1 << nr % 8;
      getBytes[bnr] = result;
    }
  }

  public void Start() {
    myThread = new Thread(this, "Daikin Driver thread");
    myThread.start();
  }

  /**
   * Setting the flag and interrupting ends any sleep, so run returns at its next check. The join
   * waits at most 10 seconds.
   */
  public void Stop() {
  if (myThread != null && myThread.isAlive()) {
    try {
      mNeedToStop = true;
      myThread.interrupt();
      // wait maximum of 10 seconds
      myThread.join(10000);
     }
    catch (InterruptedException ie) {
    }
  }
  // If the thread is still running after the wait, Stop logs at level 3 and skips the
  // CheckInLicentie call.
  if (myThread != null && myThread.isAlive()) {
    Main.TDSMain.cu.log.Log(3, "Could not stop DaikinDriver");
  }
  else {
    Main.TDSMain.cu.CheckInLicentie("TDS15200");
  }
  }

  public void run() {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    HTTPURLConnection connection = null;
    URL url = null;
    // Declared outside the loop, so the zone list of the last set frame is still there when a
    // later pass reads a Rep_IU_Sett reply.
    int[] daikinIDs = null;
    while(!mNeedToStop) {
      try {
        TDSOutputMessage [] messages = null;
        byte cmd = 0;
        int teller = 0;
        boolean send = false;
        // Takes the oldest message and pulls out every other queued message with the same command,
        // so one request carries them all. The array is sized to the whole queue, so unused slots
        // stay null.
        synchronized (inputQ) {
          // bepaal welk commando gestuurd moet worden
          if (inputQ.size() > 0) {
            send = true;
            messages = new TDSOutputMessage[inputQ.size()];
            daikinIDs = new int[inputQ.size()];
            TDSOutputMessage m = (TDSOutputMessage)inputQ.get(0);
            inputQ.remove(0);
            cmd = m.command;
            messages[teller] = m;
            teller++;
            for (int i = 0; i < inputQ.size(); i++) {
              TDSOutputMessage mess = (TDSOutputMessage)inputQ.get(i);
              if (mess.command == cmd) {
                messages[teller] = mess;
                teller++;
                inputQ.remove(i);
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
              }
              // kijk of er meerdere commando's in de wachtrij staan
            }
          }
        }

        byte[] tosend = null;
        // When nothing was taken from the queue, the prebuilt status request from SetSensors is
        // sent.
        if (messages != null) {
          switch (cmd) {
            case BusCommands.SensTarget:
              // create output message
              tosend = new byte[32 + 24 * teller];
              tosend[0] = (byte)(tosend.length & 0x000000FF);
              tosend[1] = (byte)((tosend.length & 0x0000FF00) >> 8);
              tosend[2] = (byte)((tosend.length & 0x00FF0000) >> 16);
              tosend[3] = (byte)((tosend.length & 0xFF000000) >> 24);
              // Bytes 4 to 6 form 0x011176 = 70006, the same value as Set_IU_Stat.
              tosend[4] = (byte)0x76;
              tosend[5] = (byte)0x11;
              tosend[6] = (byte)0x01;
              tosend[8] = (byte)teller;
              int start = 32;
              // Each record is laid out as: zone at +0, 0xff at +4, power at +8, mode at +10,
              // skipped bytes +12 to +15, target at +16 to +19, speed at +20, direction at +21,
              // and zeros at +22 and +23. Null slots write nothing and are marked -1 in daikinIDs.
              for (int i= 0; i < messages.length; i++) {
                if (messages[i] != null) {
                  Sensor sens = (Sensor) messages[i].reportdev;
                  tosend[start] =  sens.mZone;
                  daikinIDs[i] = UByte.ByteToShort(sens.mZone);
                  start += 4;
                  tosend[start] = (byte)0xff;
                  start+=4;
                  // The power byte is 1 only when the sensor is powered and not in protection.
                  if (sens.mPower && !sens.mProtection) {
                    tosend[start] =  (byte)0x01;
                  }
                  else {
                    tosend[start] =  (byte)0x00;
                  }
                  start+= 2;
                  tosend[start] = getSensMode(sens);
                  start+= 2;
                  start+= 4; // nog dag nacht status wat daar moet
                  // For example, an mDisplayTarget of 2930 gives 293.0 - 273 = 20.0.
                  double val = (sens.mDisplayTarget / 10.0) - 273;
                  // FloatToBytes returns the high byte first, so the reversed writes store the
                  // float little-endian.
                  byte[] floatval = FloatToBytes((float)val);
                  tosend[start] = floatval[3];
                  tosend[start +1] = floatval[2];
                  tosend[start +2] = floatval[1];
                  tosend[start +3] = floatval[0];
                  start +=4;
                  // Outside 16 to 32, the cached target bytes of the zone are zeroed, but the
                  // frame still carries the value.
                  if (val < 16 || val > 32)  {
                    DaikinDriverSensor dds = (DaikinDriverSensor) mSensorList.get(new Byte(sens.mZone));
                    // voorlopig even handmatig
                    dds.target1 = (byte) 0x00;
                    dds.target2 = (byte) 0x00;
                    dds.target3 = (byte) 0x00;
                    dds.target4 = (byte) 0x00;
                  }

                  tosend[start] = getSensSpeed(sens);
                  start++;
                  tosend[start] = getSensDirection(sens);
                  start++;
                  tosend[start] = 0x00;
                  start++;
                  // zero bytes
                  start++;
                }
                else {
                  daikinIDs[i] = -1;
                }
              }
              break;
            default:
              break;
          }
        }
        else {
          // send asking message
            tosend = getBytes;
        }
        boolean interrupted = false;
        // Only a poll pass sleeps. A send() interrupt ends the sleep early, and continue restarts
        // the loop so the new message is picked up at once.
        if (!send) {
          try {
            Thread.sleep(5000);
          }
          catch(InterruptedException ie) {
            interrupted = true;
          }
        }
        if (mNeedToStop) return;
        if (interrupted) continue;
        // A new connection is made on every pass and closed in the finally block.
        url = new URL(  "http://" + mIpAdres + ":" + mPortNr) ;
        connection = new HTTPURLConnection(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Length", "" + tosend.length);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setDoOutput(true);

        // get the output stream and write the request to it
        outputStream = connection.getOutputStream();
        outputStream.write(tosend);
        outputStream.flush();

        // start trying to connect to the server
        connection.connect();
        // wait short while to get input from interface
        try {
          // Waits 1 second after connecting before reading. An interrupt here skips reading the
          // reply.
          Thread.sleep(1000);
        }
        catch (InterruptedException ie) {
          interrupted = true;
        }
        if (mNeedToStop) return;
        if (interrupted) continue;
        inputStream = connection.getInputStream();
        byte [] lengteBytes = new byte[4];
        inputStream.read(lengteBytes);
        byte [] cmdBytes = new byte[4];
        inputStream.read(cmdBytes);
        // Both header fields are little-endian. For example, command bytes 0x75, 0x11, 0x01, 0x00
        // give 0x011175 = 70005, which is Rep_IU_Stat.
        int lengte = UByte.ByteToShort(lengteBytes[0]) + (UByte.ByteToShort(lengteBytes[1]) << 8) + (UByte.ByteToShort(lengteBytes[2]) << 16) + (UByte.ByteToShort(lengteBytes[3]) << 24);
        int command = UByte.ByteToShort(cmdBytes[0]) + (UByte.ByteToShort(cmdBytes[1]) << 8) + (UByte.ByteToShort(cmdBytes[2]) << 16) + (UByte.ByteToShort(cmdBytes[3]) << 24);
        // The 8 header bytes have already been read, so a shorter total length leaves no payload.
        // The finally block still closes the connection.
        if (lengte < 8) continue;
        byte [] result = readReport(inputStream, lengte - 8);
        switch (command) {
          case Rep_IU_Stat :
            ProcessStatusReport(result);
            break;
          case Rep_IU_Sett :
            ProcessSetReport(result, daikinIDs);
            break;
          default :
            Main.TDSMain.cu.log.Log(2, "Received unknown command from Daikin Interface, command = " + command);
        }
        // Any fully handled reply clears the error code. An IOException sets it to 111 instead.
        mInterface.SetError((byte)0);

      }
      catch(MalformedURLException mfue) {
      }
      catch(IOException ioe) {
        if (url != null) Main.TDSMain.cu.log.Log(2, "Daikin Interface not found on " + url.toString());
        else  Main.TDSMain.cu.log.Log(2, "Daikin Interface not found");
        mInterface.SetError((byte)111);
      }
      catch(Exception e) {
      }
      finally {
        // Runs on every pass, including continue and return, so streams and the connection are
        // released each time.
        try {
          if (outputStream != null) outputStream.close();
          if (inputStream != null) inputStream.close();
        }
        catch (IOException ioex) {
        }

        if (connection != null) connection.disconnect();

      }
    }
  }


  /**
   * A message equal to one already queued is dropped. The interrupt wakes run from its 5-second
   * poll sleep so the message goes out without waiting.
   */
  public void send(TDSOutputMessage m) {
    synchronized (inputQ) {
      // voorkom dat een commando tweemaal in de lijst staat
      if (!inputQ.contains(m)) {
        inputQ.addElement(m);
        if (myThread != null) myThread.interrupt();
      }
    }
  }

  /**
   * In the payload, the zone count is at offset 20 and the entries start at 24. Any exception,
   * such as a short report, ends parsing, and entries already handled keep their updates.
   */
  private void ProcessStatusReport(byte[] report) {
    try {
    int aantal = report[20];
    int start = 24;
    for (int i = 0; i < aantal; i++) {
      start = ProcessStatusReport(start, report);
    }
    }
    catch(Exception e) {
    }
  }
  
  /**
   * Each entry is 32 bytes: the zone byte, then state from +4 that DataChanged compares with the
   * cache. Unknown zones are skipped but the offset still advances. UpdateSensor is called only
   * when one of the first three change flags is set.
   */
  private int ProcessStatusReport(int start, byte[] report) {
    byte nr = report[start];
    start +=4;
    Byte sensID = new Byte(nr);
    if (mSensorList.containsKey(sensID)) {
      DaikinDriverSensor dds = (DaikinDriverSensor)mSensorList.get(sensID);
      boolean[] result = dds.DataChanged(report, start);
      if (result[0] || result[1] || result[2]) {
        this.mInterface.UpdateSensor((Byte)mSensorKeyList.get(sensID), dds, result);
      }
    }
    start += 28;
    return(start);
  }
  
  /**
   * The payload holds a failure bitmask starting at offset 13. For example, zone 10 is checked at
   * bit 2 of byte 14, and a set bit means the zone was not set.
   */
  private void ProcessSetReport(byte[] report, int[] daikinIDs) {
    for (int i = 0; i < daikinIDs.length; i++) {
      if (daikinIDs[i] != -1) {
        int nr = 13;
        nr += daikinIDs[i]/8;
        byte result = report[nr];
        int bitnr = daikinIDs[i] % 8;
        if ((result & (1 << bitnr)) != 0) {
          Main.TDSMain.cu.log.Log(2, "Failed to set Daikin zone " + daikinIDs[i]);
        }
      }
    }
  }

  /**
   * Loops because a single read may return fewer bytes than asked. At end of stream it returns the
   * shorter array, and a size of 0 or less gives an empty array.
   */
  private byte[] readReport(InputStream in, int size) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int remaining = size;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) break;
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  private byte[] FloatToBytes(float f) {
    int intBits =  Float.floatToIntBits(f);
    String stringBits;
    // toBinaryString drops leading zeros, so the string is left-padded to 32 bits before being cut
    // into bytes, high byte first. For example, 20.0f becomes 0x41, 0xA0, 0x00, 0x00.
    for (stringBits = Integer.toBinaryString(intBits); stringBits.length() < 32; stringBits = "0" + stringBits);
    byte[] result = new byte[4];
    result[0] =  (byte) Short.parseShort(stringBits.substring(0, 8), 2);
    result[1] =  (byte) Short.parseShort(stringBits.substring(8, 16), 2);
    result[2] =  (byte) Short.parseShort(stringBits.substring(16, 24),2);
    result[3] =  (byte) Short.parseShort(stringBits.substring(24, 32),2);
    return result;
  }
  
  /**
   * In speed mode 89, bit 7 of the action chooses the test: if bit 7 is set, bit 6 gives the
   * speed, otherwise bit 2 does. Mode 99 always gives 1, and any other mode gives 0.
   */
  private byte getSensSpeed(Sensor sens) {
    switch (sens.mSpeedMode) {
      case 89 :
        byte tmpAct = sens.getAction();
        if ((tmpAct & 0x80) != 0) {
          if ((tmpAct & 0x40) != 0) return((byte)0x01);
          else return((byte)0x00);
        }
        else {
          if ((tmpAct & 0x04) != 0) return((byte)0x01);
          else return((byte)0x00);
        }
      case 99 :
        return((byte)0x01);
      default :
        return 0;
    }
  }

  /**
   * A direction of -1 is sent as 0x07. Any other value passes through unchanged.
   */
  private byte getSensDirection(Sensor sens) {
    if (sens.mDirection == -1) return((byte)0x07);
    else return(sens.mDirection);
  }
  
  /**
   * Mode 94 depends on mCooling, giving 0x04 when cooling and 0x02 otherwise. Modes 95, 96 and 105
   * give fixed values, and any other mode falls back to 0x02.
   */
  private byte getSensMode(Sensor sens) {
    switch (sens.mMode) {
      case 94 :
        if (sens.mCooling) return((byte)0x04);
        else return (byte)0x02;
      case 95 :
        return((byte)0x02);
      case 96 :
        return((byte)0x04);
      case 105 :
        return((byte)0x01);
    }
    return (byte)0x02;
  }


}
