/*
 * Frames, sends and parses messages for a TDS server over a TCP socket, and converts sensor and
 * dim values. Connect opens the socket and starts a SocketListener thread that feeds received
 * bytes to CharRcv. A CCTSIG frame from the server sets the XOR key and activation number and
 * starts a ConnectionActivator, which sends back a signed license request. A CCTLIC reply with
 * type 1 or 2 sets mActivated, which the Function senders require before they transmit; decoded
 * reports and license results are queued in mData for the blocking pop, which stop releases.
 */
package Communication;

import Tables.GuiTable;

import lorsalor.Home;
import lorsalor.LicenseData;
import lorsalor.ReportData;
import lorsalor.UByte;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Vector;

public class Tds_Port {
	/**
	 * Command codes, sent as the first payload byte and read back at index 2 of a received frame,
	 * after the start and length bytes.
	 */
	final byte CCTRLM = 0x00;
	final byte CCTSLL = 0x01;
	final byte CCTGLL = 0x02;
	final byte CCTLFN = 0x03;
	final byte CCTORP = 0x08;
	final byte CCTWRF = 0x04;
	final byte CCTAIT = 0x05;
	final byte CCTGEL = 0x06;
	final byte CCTSEL = 0x07;
	final byte CCTFGG = 0x09;
	final byte CCTEOR = 0x10;

	final byte CCTKAL = 0x0B;
	final byte CCTLOG = 0x0C;
    final byte CCTSIG = 0x0D;
	final byte CCTLIC = 0x0E;

	private boolean mStop = false;

	String mServerName;
	int mServerPort;

	/**
	 * Set by the receive thread when an acknowledge byte arrives outside a frame; polled by
	 * SendMessToTDS after each send.
	 */
	boolean RecAckn = false;
	static Object Ack = new Object();
	public GuiTable table = null;

	//Serial poort
	boolean mSerialPort;
	/**
	 * True while a frame started by 0x02 is being collected in RecBuff.
	 */
	boolean RecStarted = false;
	private boolean mActivated = false;
	/**
	 * Activation number from the latest CCTSIG frame; mOldActNr keeps the previous one for the
	 * license text.
	 */
	int mActNr = 0;
	/**
	 * XOR key from the activation number, applied to outgoing payload and checksum, and to
	 * incoming bytes after the length byte once activated.
	 */
	byte mExor;
	int mOldActNr = 0;
	/**
	 * Queue of ReportData and LicenseData objects, also the monitor shared by pop, stop and the
	 * producers.
	 */
	private Vector mData = new Vector();
	OutputStream outputStream = null;
	InputStream inputStream = null;
	String mOption;
	
	// Socket connection (for ethernet/network connection)
	Socket sock = null;
	DataOutputStream outp = null;
	public DataInputStream inp = null;
	
	//Events
	ExtendedReportListener extReport;
	LicenseListener licReport;

	//General
	ArrayList<Byte> RecBuff = new ArrayList<>();
	/**
	 * Thread interrupted when an acknowledge arrives, ending its 300 ms wait early; set to the
	 * sender on every SendMessToTDS.
	 */
	Thread mainThread;

	/**
	 * Create a TDS port connection by TCP/IP (network or ethernet)
	 * Connection to TDS server is made on port mServerPort
	 * @param SrvName Server name or IP address
	 * @param SrvPort Must be a number
	 * @param opt Option sent with the licence request
	 */
	public Tds_Port(String SrvName, int SrvPort, String opt) {
		mServerName = SrvName;
		mServerPort = SrvPort;
		mOption = opt;
		mainThread = Thread.currentThread();
		mSerialPort = false;
	}

	/**
	 * Create a TDS port connection by a serial port connection
	 * Not supported at the moment
	 * @param portNr COM port number on localhost
	 * @param opt Option sent with the licence request
	 */
	public Tds_Port (int portNr, String opt) {
		mServerPort = portNr;
		mOption = opt;
		mainThread = Thread.currentThread();
		mSerialPort = true;
	}

	/**
	 * For the serial variant, returns true only when the port number is -1 and opens nothing.
	 */
	public boolean Connect() {
		if (mSerialPort) {
			if (mServerPort == -1)	return true;

			return false;
		}

		//Exit if socket is already connected
		if (sock != null && sock.isConnected())	return true;

		try {
			// An existing but unconnected socket is reused rather than replaced.
			if (sock == null)
				sock = new Socket(mServerName, mServerPort);

			//Get the output and input Stream
			outp = new DataOutputStream(sock.getOutputStream());
			inp  = new DataInputStream(sock.getInputStream());

			// Create and start thread
			Thread wacht = new Thread (new SocketListener (this), "SocketListener");
			// Each call that gets this far starts another SocketListener reading the same stream.
			wacht.start();
			return true;
       } catch (UnknownHostException e) {
			Home.Log("Socket error: The host was not found");
       } catch (Exception ee) {
			Home.Log("TdsPort.Connect Socket error: ");
			ee.printStackTrace();
       }
       return false;
   }

	/**
	 * For serial, delegates to Connect, so the result is true only when the port number is -1.
	 */
	public boolean Connected() {
		if (!mSerialPort) {
			if (sock != null && sock.isConnected())	return true;
			else return false;
		} else {
			return Connect();
		}
	}

	public void Close()	{
		// Cleared first so Function calls send nothing until a new license arrives.
		mActivated = false;

		if (mSerialPort) return;
		
		try {
			if (sock.isConnected())	{
				sock.shutdownInput();
				sock.shutdownOutput();
				sock.close();
				try {
					// Waits one second before clearing sock; with sock null, MessageToTDS returns
					// -1 and Connect builds a new socket.
					Thread.sleep(1000);
				} catch (InterruptedException InterExcep) {
				}
				sock = null;
				Home.Log("TDSport.Close: Socket closed!");
			}
		} catch (Exception e) {
			Home.Log("Close connection: " + e.getMessage() + " - " + e.getLocalizedMessage());
		}
	}

	public int FunctionSet(byte cen, int Fnc, int Number, byte setting, boolean lic) {
		return FunctionSet(cen, Fnc, Number, setting, null, lic);
	}

	/**
	 * Returns 0 without sending when lic is false or the port is not activated, so 0 does not
	 * prove a message went out; otherwise returns the MessageToTDS code.
	 */
	public int FunctionSet(byte cen, int Fnc, int Number, byte setting, byte[] data, boolean lic) {
		if (!lic || !mActivated)	return 0;
		if (mSerialPort)	if (mServerPort == -1)	return 0;

		byte[] SndBuffer = null;
		int ext = 0;

		if (data != null) {
			ext = data.length;
		}
		// Payload is command, center, function, two-byte number and setting, followed by any extra
		// data bytes.
		SndBuffer = new byte[6 + ext];


		SndBuffer[0] = CCTSEL;
		SndBuffer[1] = cen;
		SndBuffer[2] = (byte)Fnc;
		// Only the low 16 bits of Number are sent, high byte first: 0x1234 becomes 0x12, 0x34.
		SndBuffer[3] = (byte)((Number & 0xFF00) >> 8);
		SndBuffer[4] = (byte)(Number & 0x00FF);
		SndBuffer[5] = setting;

		if (data != null) {
			for (int i = 0; i < data.length; i ++) {
				SndBuffer[i + 6] = data[i];
			}
		}
		return MessageToTDS (SndBuffer);
	}

	public int FunctionGet(byte cen, int Fnc, int Number) {
		if (mSerialPort) {
			if (mServerPort == -1)	return 0;
		}
		if (!mActivated)	return 0;

		byte[] SndBuffer = new byte[5];

		SndBuffer[0] = CCTGEL;
		SndBuffer[1] = cen;
		SndBuffer[2] = (byte)Fnc;
		SndBuffer[3] = (byte)((Number & 0xFF00) >> 8);
		SndBuffer[4] = (byte)(Number & 0x00FF);

		return MessageToTDS (SndBuffer);
	}

	/**
	 * Requests one function for many ids in messages of at most 100 ids each; 250 ids give
	 * payloads of 203, 203 and 103 bytes.
	 */
	public int FunctionGroupGet (byte cen, int fnc, ArrayList<Integer> lds) {
		if (mSerialPort) {
			if (mServerPort == -1)	return 0;
		}
		if (!mActivated)	return 0;

		byte[] SndBuffer = null;

		int result = 0;
		int teller = 0;

		// send the ids in blocks of at most 100
		while (teller < lds.size()) {
			if (lds.size()-teller > 100)
				SndBuffer = new byte[3 + 2*100];
			else
				SndBuffer = new byte[3 + 2*(lds.size()-teller)];
			
			SndBuffer[0] = CCTFGG;
			SndBuffer[1] = cen;
			SndBuffer[2] = (byte)fnc;

			int i;

			for (i = 0; i < lds.size()-teller && i < 100; i++) {
				int ld = lds.get(i + teller).intValue();
				SndBuffer[2 * i + 3] = (byte) ((ld & 0xFF00) >> 8);
				SndBuffer[2 * i + 4] = (byte) (ld & 0x00FF);
			}
			teller += i;

			// ORing the return codes leaves the result nonzero if any block failed.
			result |= MessageToTDS(SndBuffer);
		}

		return result;
	}

	public int FunctionLog(int Fnc, int State) {
		if (mSerialPort) {
			if (mServerPort == -1)	return 0;
		}
		if (!mActivated)	return 0;

		byte[] SndBuffer = new byte[3];

		SndBuffer[0] = CCTLFN;
		SndBuffer[1] = (byte)Fnc;
		SndBuffer[2] = (byte)State;

		return MessageToTDS (SndBuffer);
	}

	/**
	 * Wakes a blocked pop so it returns null; if no pop is waiting, the next pop returns null at
	 * once.
	 */
	public void stop() {
		synchronized (mData) {
			mStop = true;
			mData.notify();
		}
	}
	
	/**
	 * Blocks until the queue has an item or stop is called, returning the oldest item first; the
	 * stop flag is reset on the way out so later calls block again.
	 */
	public Object pop()	{
		// Wait for another thread to place a Sample into the vector.
		synchronized (mData) {
			while (!mStop) {
				if (mData.size() > 0) {
					// Remove the first object and return it.
					return mData.remove(0);
				}
				
				// The vector is empty, wait for more data.
				try {
					mData.wait();
				} catch (InterruptedException excep) { }
			}
			mStop = false;
			return null;
		}
	}
	
	public boolean IsActivated()	{ return mActivated; }

	/**
	 * Returns -1 when there is no socket, otherwise 0 on acknowledge, -2 after three
	 * unacknowledged tries, or -3 on an exception.
	 */
	private int MessageToTDS (byte[] bytes) {
		//Send message to TDS, by sending message to TDSserver
		if (sock != null)
			return SendMessToTDS(bytes);
		else {
			return -1;
		}
	}

	private int SendMessToTDS (byte[] bytes) {
		this.mainThread = Thread.currentThread();
		try {
			short lengte;
			RecAckn = false;

			boolean veilig = false;
			byte ChSum;

			// Frame is 0x02, a length byte equal to payload plus two, the payload XORed with
			// mExor, and a checksum; FunctionLog(3, 1) with key 0 sends 02 05 03 03 01 0E, since
			// 2+5+3+3+1 is 0x0E.
			lengte = (short)(bytes.length + 2);
			byte[] tosend = new byte[lengte + 1];

			// send up to 3 times until an acknowledge is received
			for (int i = 0; i < 3; i++) {
				tosend[0] = 0x02;
				tosend[1] = (byte)(lengte & 0xFF);
				// Checksum is summed over the unencoded bytes with byte wraparound, and only then
				// XORed.
				ChSum = (byte)(0x02 + (byte)lengte);
				for (int j = 0; j < lengte - 2; j++) {
					tosend[2 + j] = (byte)(bytes[j] ^ mExor);
					ChSum += bytes[j];
				}
				tosend[lengte] = (byte)(ChSum ^ mExor);
				Send(tosend);

				try {
					// Gives the listener 300 ms to see an acknowledge; an arriving acknowledge
					// interrupts this sleep.
					Thread.sleep (300);
				} catch (InterruptedException excep) {
				}
				if (RecAckn)
				{
					veilig = true;
					break;
				}
			}

			if (!veilig) {
				return -2;
			} else	return 0;

		} catch (Exception e) {
			Home.Log("Exit SendMessToTDS: " + e.getMessage() + " - " + e.getLocalizedMessage());
			return -3;
		}
	}

	/**
	 * Serial write errors are dropped; socket write errors are logged and close the port.
	 */
	private void Send (byte[] tosend) {
		if (mSerialPort) {
			try	{
				outputStream.write(tosend);
			} catch (IOException E) {
			}
		} else {
			try	{
				outp.write(tosend);
			} catch (Exception E) {
				Home.Log("Execption in TdsPort.Send");
				E.printStackTrace();
				Close();
			}
		}
	}

	public void CharsRcv(byte[] bytes, int number)
	{
		for (int i = 0; i < number; i++) {
			CharRcv(bytes[i]);
		}
	}

/**
 * Frame parser run on the listener thread: collects a frame starting at 0x02, decodes bytes after
 * the length byte with mExor once activated, and dispatches on the command byte when the frame is
 * complete and its checksum matches.
 */
public void CharRcv(byte RecByte) {
	try {
		if (RecStarted) {
			if (RecBuff.size() >= 2) {
				if (!mActivated) {
					RecBuff.add (new Byte(RecByte));
				} else {
					//Exor Activation
					RecBuff.add(new Byte((byte)((RecByte ^ mExor))));
				}
			} else {
				RecBuff.add(new Byte(RecByte));
			}
		} else {
			if (RecByte == 0x02) {
				RecStarted = true;
				RecBuff.add(new Byte(RecByte));
				return;
			} else if (RecByte == 0x0A || RecByte == 0x0D) {
				//Acknowledge
				RecAckn = true;
				// A 0x0A or 0x0D outside a frame counts as an acknowledge.
				mainThread.interrupt();
			}
			return;
		}

		if (RecBuff.size() > 2) {
			// The frame is complete when the buffer holds one more byte than the length value, so
			// a length of 5 ends at the sixth byte.
			if (RecBuff.size() > UByte.ByteToShort(RecBuff.get(1).byteValue())) {
				// A bad checksum discards the whole frame and waits for the next 0x02.
				if (ChSum()) {

					RecStarted = false;
					byte[] bytes;
					switch (RecBuff.get(2).byteValue()) {
						case CCTEOR:
							//received, so an extendedReport
							bytes = new byte[RecBuff.size()];
							for (int i = 0; i < RecBuff.size(); i++)
								bytes[i] = (byte)RecBuff.get(i);
							//fire reportOccured
							try	{
								OnExtendedReport (new ReportEvent (this, bytes));
							} catch (Exception ee) {
								Home.Log ("ERROR in CharRcv, ON EXTENDED REPORT: RecByte=" + RecByte + " RecBuf=" + RecBuff.size() + " error=");
								ee.printStackTrace();
							}
							break;

						case CCTWRF:
							break;
							
						case CCTSIG:
							// Bytes 3 to 6 form the activation number high byte first, and their
							// XOR is the new key: 12 34 56 78 gives 0x12345678 and key 0x08.
							mOldActNr = mActNr;
							mActNr =
								UByte.ByteToShort(RecBuff.get(3).byteValue()) << 24
								| UByte.ByteToShort(RecBuff.get(4).byteValue()) << 16
								| UByte.ByteToShort(RecBuff.get(5).byteValue()) << 8
								| UByte.ByteToShort(RecBuff.get(6).byteValue());
							mExor = (byte) (
								UByte.ByteToShort(RecBuff.get(3).byteValue())
									^ UByte.ByteToShort(RecBuff.get(4).byteValue())
									^ UByte.ByteToShort(RecBuff.get(5).byteValue())
									^ UByte.ByteToShort(RecBuff.get(6).byteValue())
							);
							Home.Log("Received Startcontrole = " + mExor);

							// Runs on its own thread because sending waits for an acknowledge that
							// only this listener thread can receive.
							ConnectionActivator cAct = new ConnectionActivator(mActNr);
							Thread trh = new Thread (cAct);
							trh.start();
							break;
						case CCTLIC:
							Home.Log("Received Licence");
							bytes = new byte[RecBuff.size()];
							for (int i = 0; i < RecBuff.size(); i++)
								bytes[i] = (byte)RecBuff.get(i);
							try	{
								OnLicReport(new ReportEvent (this, bytes));
							} catch (Exception eee) {
								Home.Log("Error Receiving Licence: " + eee.getMessage() + " - " + eee.getLocalizedMessage());
							}
							break;
						default :
							Home.Log("Unknow Receiving: " + RecBuff.get(2));
							break;
					}
					RecBuff.clear();
				} else {
					Home.Log ("Error: Communication problem, Checksum foutief");
					RecStarted = false;
					RecBuff.clear();
				}
			}
		}
		} catch (Exception e) {
			Home.Log("ERROR in CharRcv: RecByte=" + RecByte + " RecBuf=" + RecBuff.size() + " error=");
			e.printStackTrace();
		}
}

	/**
	 * Sums every byte but the last, start and length bytes included, with byte wraparound, and
	 * compares with the last; received bytes are already decoded here.
	 */
	private boolean ChSum() {
		try	{
			byte sum = 0;
			for (int i = 0; i < RecBuff.size() - 1; sum += RecBuff.get(i).byteValue(), i++);
			if (sum != RecBuff.get(RecBuff.size() - 1).byteValue()) return false;
			else return true;
		} catch (Exception E)
		{
			System.out.println("ERROR in ChSum");
			return false;
		}
	}

	/**
	 * Reads the frame as start, length, command, center, function, id high, id low, error, data
	 * bytes and checksum, adding 256 to negatives to read them unsigned; a 12-byte frame gives
	 * three data values from indexes 8 to 10.
	 */
	public void OnExtendedReport(ReportEvent rep) {
		int fnc, ld, ldL, ldH, err;
		short[] data;

		fnc = rep.mData[4];
		if (fnc < 0)	fnc += 256;
		ldL = rep.mData[6];
		if (ldL < 0)	ldL += 256;
		ldH = rep.mData[5];
		if (ldH < 0)	ldH += 256;
		ld  = (ldH << 8) | ldL;
		err = rep.mData[7];
		if (err < 0)	err += 256;
		data = new short[rep.mData.length-9];
		for(int i = 0; i < data.length; i++)
			if (rep.mData[i+8] < 0)
				data[i] = (short)(rep.mData[i+8] + 256);
			else
				data[i] = (short)rep.mData[i+8];

		synchronized (mData)	{
			// Queues the report and wakes one waiting pop; the center byte is passed signed.
			mData.add(new ReportData(rep.mData[3], fnc, ld, err, data));
			mData.notify();
		}

	}

	private void OnLicReport(ReportEvent rep) {
		// License types 1 and 2 enable sending and any other value disables it; the type is queued
		// for pop either way.
		if (rep.mData[3] == 2 || rep.mData[3] == 1)	mActivated = true;
		else	mActivated = false;

		synchronized (mData) {
			mData.add(new LicenseData(rep.mData[3]));
			mData.notify();
		}
	}

	private void CreateLog(int cen, int Fnc, int Number, byte setting, byte[] data) {
	}

	public void addExtendedReportListener(ExtendedReportListener rep) {
		extReport = rep;
	}

	public void addLicenseListener(LicenseListener lic) {
		licReport = lic;
	}

	/**
	 * Exact table matches return their index as a percentage, 3 maps to 255 to mirror
	 * ConvertPercToDimVal, and other values scale linearly, so 100 gives 39.
	 */
	public int ConvertDimValToPerc(int val)	{
		//dim value (0-255) for each percentage
		int[] PrcTo256 = new int[] { 0, 2, 5, 7, 10, 12, 15,
			17, 20, 22, 25, 28, 30, 33, 35, 38, 40, 43, 45, 48, 51, 53, 56,
			58, 61, 63, 66, 68, 71, 73, 76, 79, 81, 84, 86, 89, 91, 94, 96,
			99, 102, 104, 107, 109, 112, 114, 117, 119, 122, 124, 127, 130,
			132, 135, 137, 140, 142, 145, 147, 150, 153, 155, 158, 160, 163,
			165, 168, 170, 173, 175, 178, 181, 183, 186, 188,  191, 193,
			196, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 224, 226,
			229, 232, 234, 237, 239, 242, 244, 247, 249, 252, 255 };

		for (int i = 0; i < PrcTo256.length; i++)	{
			if (val == PrcTo256[i])	return i;
		}
		if (val == 3)	return 255;

		return Math.round(val*100f/255f);
	}

	/**
	 * Percentages 0 to 100 index the table; 255 gives 3 and anything else 0.
	 */
	public static int ConvertPercToDimVal(int val) {
		//dim value (0-255) for each percentage
		int[] PrcTo256 = new int[] { 0, 2, 5, 7, 10, 12, 15,
			17, 20, 22, 25, 28, 30, 33, 35, 38, 40, 43, 45, 48, 51, 53, 56,
			58, 61, 63, 66, 68, 71, 73, 76, 79, 81, 84, 86, 89, 91, 94, 96,
			99, 102, 104, 107, 109, 112, 114, 117, 119, 122, 124, 127, 130,
			132, 135, 137, 140, 142, 145, 147, 150, 153, 155, 158, 160, 163,
			165, 168, 170, 173, 175, 178, 181, 183, 186, 188,  191, 193,
			196, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 224, 226,
			229, 232, 234, 237, 239, 242, 244, 247, 249, 252, 255, 3 };

		if (val >= 0 && val <= 100)
			return PrcTo256[val];
		if (val == 255)
			return 3;
		else
			return 0;
	}

	/**
	 * Values below 0x3F00 are tenths of a kelvin shifted by 273 and rounded half up to one
	 * decimal, so 2930 gives 20.0; larger values pass through unchanged.
	 */
	public double ConvertSensValToTemp(int val) {
		if (val < 0x3F00) {
			double d = (val / 10d) - 273;
			BigDecimal bd = new BigDecimal(d);
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			d = bd.doubleValue();
			return d;
		} else {
			return val;
		}
	}

	/**
	 * Inverse of the temperature conversion for -40 to 80 degrees, so 20.0 gives 2930; anything
	 * outside returns 0x7FFD.
	 */
	public int ConvertTempToSensVal(double val)	{
		if (val < -40 || val > 80) return 0x7FFD;
		else return (int)(val*10 + 2730);
	}

	public int ConvertSensValToHum(int val)	{
		return val;
	}

	/**
	 * Rounds 0 to 100 to the nearest integer; values out of range return 0x7FFD.
	 */
	public int ConvertHumToSensVal(double val)	{
		if (val < 0 || val > 100)	return 0x7FFD;

		return Math.round((float)val);
	}

	/**
	 * Values up to 240 map to 10 to the power val/40, minus one, so 80 gives 99 and 240 gives
	 * 999999; larger values pass through.
	 */
	public double ConvertSensValToLux(int val)	{
		double lux = 0;
		if (val <= 240)	{
			lux = Math.pow(10, ((double)val / 40)) - 1;
			if (lux == 255)	lux = 254;
			return lux;
		}	else	return val;
	}

	/**
	 * Inverse of the lux conversion, truncated, so 99 gives 80; negatives and values above 999999
	 * return 0x7FFD.
	 */
	public int ConvertLuxToSensVal(double val)	{
		if (val < 0)	return 0x7FFD;
		if (val > 999999) return 0x7FFD;

		return (int)(40*Math.log10(val + 1));
	}

	/**
	 * Builds and sends the signed license request answering a CCTSIG frame.
	 */
	class ConnectionActivator implements Runnable	{
		private int actNr = 0;

		public ConnectionActivator(int nr) {
			actNr = nr;
		}

		public void run() {
			Home.Log ("Requesting License, mode = " + mOption);
			// The signed text ends in the new activation number, but the sent text replaces it
			// with a semicolon and the Base64 signature.
			String leesbaar ="TDS" + "15100" + "/" + mOption + "/" + mOldActNr + "/";
			String licstring = leesbaar + actNr;

			String keystring = "YOUR_PRIVATE_KEY_BASE64";
			byte[] privateKeyBytes = Base64.decode(keystring);
			try
			{
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPrivateKey rsaPrivateKey = null;
				PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
				rsaPrivateKey = (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);

				// Signs the ASCII text with SHA1withRSA using the PKCS#8 RSA private key.
				Signature rsa = Signature.getInstance("SHA1withRSA");
				rsa.initSign(rsaPrivateKey);
				byte[] data = licstring.getBytes("ascii");
				rsa.update(data);


				byte[] sign = rsa.sign();
				String signstr = Base64.encodeBytes(sign, false);
				String result = leesbaar + ";" + signstr;
				// Payload is the CCTSIG command byte followed by the ASCII text, one byte per
				// character.
				byte[] tosend = new byte[result.length() + 1];
				tosend[0] = CCTSIG;
				byte[] str = result.getBytes("ascii");
				java.lang.System.arraycopy(str, 0, tosend, 1, str.length);

				// Exceptions anywhere in this block end the request without a log entry, leaving
				// the port unactivated.
				int err = MessageToTDS (tosend);
				if (err < 0)
					Home.Log("Unable to send licence request: " + err);
			}
			catch (Exception e)
			{
			}
		}
	}
}
