/*
 * Serves one GUI or TELETASK client socket on its own thread, parsing the incoming byte stream
 * into framed messages and passing complete ones to the central input queue. A frame is a start
 * byte 2, a length byte, payload and an additive checksum; on a TELETASK connection every byte
 * after the length is XORed with a key derived from the activation number sent by
 * SendRandomNumber. Until activation, such a connection accepts only signature and keep-alive
 * frames. SendLicentie may start a ConnectionCloser timer, and CloseClient stops that timer,
 * closes the socket, checks the license back in and tells the ServerManager.
 */
package TaltaTo;

import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.BusAddress;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class GuiConnection extends Thread {

	/**
	 * Command codes found in byte 2 of a received frame or byte 0 of a payload given to
	 * SendMessToTDS.
	 */
	public static final byte CCTRLM = 0;
	public static final byte CCTLFN = 3;
	public static final byte CCTWRF = 4;
	public static final byte CCTAIT = 5;
	public static final byte CCTGEL = 6;
	public static final byte CCTSEL = 7;
	public static final byte CCTFGG = 9;
	public static final byte CCTEOR = 16;
	public static final byte CCTKAL	= 11;
	public static final byte CCTLOG = 12;
	public static final byte CCTSIG = 13;
	public static final byte CCTLIC = 14;
	
	/**
	 * License results sent by SendLicentie, which also decide how long the connection may stay
	 * open.
	 */
	public static final byte LIC_NO = 0;
	public static final byte LIC_TEST = 1;
	public static final byte LIC_FULL = 2;
	public static final byte LIC_SNERR = 3;
	
	public Socket mClient;
	ServerManager mParent;
	public boolean mRunning;
	boolean RecStarted = false;
	boolean RecAckn = false;
	ArrayList RecBuff = new ArrayList();
	
	DataOutputStream outp = null;
	boolean mNbt = false;
	public BusAddress mBusAddress;
	boolean mActivated = false;
	private boolean mTeletask = false;
	int ActivationNr = 0;
	public String mLicType = "";
	private Thread mCloseThread = null;
	public boolean mLicGepikt = false;
	/**
	 * XOR key for TELETASK traffic; it stays 0, so XOR changes nothing, until SendRandomNumber
	 * sets it.
	 */
	private byte mExor = 0;
	private static final SecureRandom mRandom = new SecureRandom();
	
	public GuiConnection(Socket client, ServerManager parent, boolean teletask){
		super("Gui Connection from " + client.getRemoteSocketAddress().toString());
		// Non-TELETASK connections start activated; TELETASK ones must go through the signature
		// exchange.
		mActivated = !teletask;
		mTeletask = teletask;
		mClient = client;
		try{
			// A 60 second read timeout turns a silent client into a SocketTimeoutException, which
			// run handles by closing.
			mClient.setSoTimeout(60000);
		}
		catch(SocketException e){
			//this should be working
		}
		mParent = parent;
		
		try{
			outp = new DataOutputStream(mClient.getOutputStream());
		}
		catch(IOException e){}
		
	}
	
	public void run(){
		try{
			mRunning = true;
			InputStream dis = mClient.getInputStream();
			while(mRunning){
				byte[] b = new byte[11000];
				try{
					int rec = dis.read(b, 0, b.length - 1);
					// Reads into at most 10999 bytes so index rec is always inside the array; end
					// of stream or a set mLicGepikt flag ends the thread and removes it from the
					// parent.
					if (rec == -1 || b[rec] == -1 || mLicGepikt){
						CloseClient(true);
						return;
					}
					CharsRcv(b,rec);
				}
				catch(SocketTimeoutException e){
					CloseClient(true);
					TDSMain.cu.log.Log(4,"Closing GuiConnection, because no data is being send.");
					return;
				}
				catch(Exception ee){
					CloseClient(true);
					TDSMain.cu.log.Log(4,"Closing GuiConnection, no specified reason.");
					return;
				}
			}
			// Reached when mRunning is cleared from outside; the parent is then not told.
			CloseClient(false);
			
		}
		catch(Exception e){
			TDSMain.cu.log.Log(2,"An Exception occured in the run method of " + this.getClass().getName());
			e.printStackTrace();
			if (!mLicGepikt)
				TDSMain.cu.CheckInLicentie(mLicType);
		}
	}
	
	public void Close(){
		try{
			mClient.close();
		}
		catch(Exception e){
			TDSMain.cu.log.Log(1,"Failed to close the socket of the GUI connection (" + e.getLocalizedMessage() + ")");
		}
	}
	
	/**
	 * Interrupts a pending ConnectionCloser first, which makes it return without closing, and
	 * waits up to half a second for it.
	 */
	private void CloseClient(boolean CloseParent){
		if (mCloseThread != null && mCloseThread.isAlive()){
			try{
				mCloseThread.interrupt();
				mCloseThread.join(500);				
			}
			catch(InterruptedException ee){}
		}
		
		try{
			mClient.close();
		}
		catch(IOException e){}
		
		// The license is checked back in unless mLicGepikt is set.
		synchronized(this){
			if (!mLicGepikt)
				TDSMain.cu.CheckInLicentie(mLicType);
		}	
		if (CloseParent)	
			mParent.CloseSocket(this);
	}
	private void CharsRcv(byte[] bytes, int number){
		for (int i=0;i<number;i++)
			CharRcv(bytes[i]);
	}
	/**
	 * Byte-by-byte frame parser: before a start byte it only notes a 10 or 13 as an
	 * acknowledgement, after it the bytes build up in RecBuff until the frame is complete.
	 */
	public void CharRcv(byte RecByte){
		try{
			if (!RecStarted){
				if (RecByte == 2){
					RecStarted = true;
					RecBuff.add(new Byte(RecByte));
				}
				else{
					if ((RecByte == 10 )|(RecByte == 13)){
						RecAckn = true;
					}
				}
			}
			else {
				// The start and length bytes are stored as received, and only later bytes are
				// XOR-decoded on TELETASK connections.
				if (RecBuff.size() >= 2){
					if (mTeletask)
						RecBuff.add(new Byte((byte)(RecByte ^ mExor)));
					else
						RecBuff.add(new Byte(RecByte));
				}
				else
					RecBuff.add(new Byte(RecByte));
					
				
				// The length byte is read unsigned and counts every byte but the start byte, so a
				// length of 5 completes the frame at 6 bytes, with the checksum at index 5.
				if ((RecBuff.size() > 2) & (RecBuff.size() > UByte.ByteToShort((Byte)RecBuff.get(1)))){
					if (ChSum()){
						RecStarted = false;
						
						byte[] bytes = new byte[RecBuff.size()];
						for (int i=0 ;i<RecBuff.size();i++)
							bytes[i] = ((Byte)RecBuff.get(i)).byteValue();
						// The frame's byte 2 is its command; a signature frame hands the whole
						// frame to the parent on a TELETASK port and closes the connection on any
						// other.
						switch ((bytes[2])){
							case (byte)CCTSIG:
								Send(new byte[]{(byte)10});
								if (mTeletask){
									mParent.AddSocket(this,bytes);
								}
								else{
									TDSMain.cu.log.Log(4,"A connection from a TELETASK product was made on the wrong IP-PORT");
									mClient.close();
									mParent.CloseSocket(this);
								}
								RecBuff.clear();
								break;
							default: 
								OnReport(bytes);
								RecBuff.clear();
								break;
						}
					}
					else{
						TDSMain.cu.log.Log(1,"Checksum not correct!");
						RecStarted = false;
						RecBuff.clear();
					}
				}
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * The checksum is the low 8 bits of the sum of all bytes before the last, compared with the
	 * last byte after decoding; for 02 04 0E 02 it is 22.
	 */
	private boolean ChSum(){
		// Not checked before activation on TELETASK connections.
		if (mTeletask && !mActivated)
				return true;
		byte sum = 0;
		for (int i=0;i<RecBuff.size()-1;i++)
			sum += ((Byte)RecBuff.get(i)).byteValue();
		
		if (sum == ((Byte)RecBuff.get(RecBuff.size()-1)).byteValue())
			return true;
		return false;		
	}
	/**
	 * Every completed frame is acknowledged with byte 10 before it is handled.
	 */
	private void OnReport(byte[] bytes){
		Send(new byte[]{(byte)10});
		if ((bytes[0] == 2) && (mActivated)){
			// Drops the start byte and checksum, so a 6-byte frame yields 4 data bytes: length,
			// command and two payload bytes.
			byte[] data = new byte[bytes.length -2];
			for (int i =1;i<(bytes.length -1);i++)
				data[i-1] = bytes[i];
			TDSMain.cu.inputQueue.push(new TDSInputMessage(mBusAddress, BusCommands.GuiCommand,data));
		}
		else{
			// An unactivated TELETASK connection tolerates keep-alive frames but closes on any
			// other command.
			if ((bytes[0] == 2) && (bytes[2] != CCTKAL )){
				TDSMain.cu.log.Log(4,"Received data on TELETASK connection from a non TELETASK program, connection will be closed");
				Close();
			}
		}
	}
	private void Send(byte[] tosend){
		try{
			outp.write(tosend);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Draws an activation number from 0 to 999999, drawing again while the parent reports it in
	 * use and it is nonzero, and sends it big-endian after CCTSIG without XOR.
	 */
	public void SendRandomNumber(){
		do{
			ActivationNr = mRandom.nextInt(1000000);
		}while ((mParent.ActivationNrExists(ActivationNr)) && (ActivationNr != 0));
	
		byte[] tosend = new byte[5];
		tosend[0] = (byte)CCTSIG;
		tosend[1] = (byte)((ActivationNr & 0xFF000000) >> 24);
		tosend[2] = (byte)((ActivationNr & 0x00FF0000) >> 16);
		tosend[3] = (byte)((ActivationNr & 0x0000FF00) >> 8);
		tosend[4] = (byte)(ActivationNr & 0x000000FF);
	
		// The key is the XOR of the four number bytes; for 1000, sent as 00 00 03 E8, it is 0xEB.
		mExor =(byte)(tosend[1] ^ tosend[2] ^ tosend[3] ^ tosend[4]);
		SendMessToTDS(tosend,false);
	}
	public void SendLicentie(byte option){
		byte[] tosend = new byte[2];
		tosend[0] = (byte)CCTLIC;
		tosend[1] = option;
		ConnectionCloser mCloser = null;
		// No license or a serial number error closes the connection after 10 seconds, a test
		// license after 10000 seconds, and a full license starts no timer.
		switch(option){
			case LIC_NO:
			case LIC_SNERR:
				mCloser = new ConnectionCloser(this,10);
				break;
			case LIC_TEST:
				mCloser = new ConnectionCloser(this,10000);
				break;
			default:
				break;
		}
		if (mCloser != null){
			mCloseThread =  new Thread(mCloser,"Connection closer");
			mCloseThread.start();
		}
		SendMessToTDS(tosend,false);
	}
	public boolean IsConnected(){
		if (mClient == null)
			return false;
		if (mClient.isClosed())
			return false;
		return true;
	}
	public int SendMessToTDS(byte[] bytes){
		return SendMessToTDS(bytes,true);
	}
	/**
	 * Builds start byte 2, length byte, payload and checksum; for the payload CCTLIC, LIC_FULL
	 * this gives 02 04 0E 02 16.
	 */
	public int SendMessToTDS(byte[] bytes, boolean exor){
		try{
			// The length counts the start and length bytes plus the payload and is kept to 8 bits.
			int lengte = (bytes.length + 2) & 0xFF;
			RecAckn = false;
			
			byte[] tosend = new byte[lengte + 1];
			tosend[0] = 0x02;
			tosend[1] = (byte)lengte;
			byte ChSum = (byte)(0x02 + lengte ); 
			for (int j =0;j <(lengte -2);j++){
				if (mTeletask && exor){
					tosend[2 + j] = (byte)(bytes[j] ^ mExor);
				}
				else
					tosend[2 + j] = bytes[j]; 
				// The checksum is summed over the plain payload bytes, so the receiver verifies it
				// after XOR-decoding.
				ChSum += bytes[j];
			}
			// With XOR on, the checksum byte is encoded too, matching how CharRcv decodes every
			// byte after the length.
			if (mTeletask && exor)
				tosend[lengte] = (byte)(ChSum ^ mExor);
			else
				tosend[lengte] = ChSum;
	
			Send(tosend);
			return 0;
		}
		catch(Exception e){
			return -1;
		}
	}
}
