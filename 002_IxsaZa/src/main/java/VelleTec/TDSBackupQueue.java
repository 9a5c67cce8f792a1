/*
 * Saves device states to the fixed-layout file /dev/backupram and reads them back. Any thread
 * calls the static push, which queues a device once; run, on its own thread, pops each device,
 * turns its state into a byte record and writes it at the region offset for its type plus its
 * number times the record length. The constructor opens the file and loads or rebuilds the header
 * of region offsets, so it must finish before run or get use those offsets. The static queue is
 * guarded by its own monitor with wait and notify, and every file access locks mFile.
 */
package VelleTec;

import Constants.TTDevs;

import Main.TDSMain;

import IxsaZa.Clock;
import IxsaZa.Dimmer;
import IxsaZa.Motor;
import IxsaZa.Sensor;
import IxsaZa.ServiceDev;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;
import IxsaZa.TTLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

public class TDSBackupQueue implements Runnable {
  /**
   * Write positions at or beyond this bound are skipped with a message rather than written.
   */
  private int 		Size		= 512 * 1024;
	/**
	 * The region offsets are loaded from the header by CheckFile or set by CreateFile; they stay 0
	 * when the file cannot be opened.
	 */
	private int			OffRelais   = 0;
	private int			OffDimmers  = 0;
	private int			OffMotors   = 0;
	private int			OffFlags    = 0;
	private int			OffSensors  = 0;
	private int			OffAudio    = 0;
	private int			OffAlarms   = 0;
	private int			OffLogs     = 0;
	private int			OffRegime   = 0;
	private int			OffProces   = 0;
	private int			OffService  = 0;
	private byte		mVersion		= 0;
	
	/**
	 * Setting this ends the run loop; once pop wakes while it is set, pop returns null.
	 */
	public boolean 	NeedToStop = false;
	/**
	 * Static, so push works without an instance; it is shared by every instance and locked on
	 * itself.
	 */
	private static  Vector	queue	   = new Vector();
	
	RandomAccessFile	mFile;
	
	public TDSBackupQueue () {
		try	{
      // Any exception while opening or checking leaves mFile null, which turns run, get and the
      // log-count methods into no-ops.
      mFile =  new RandomAccessFile("/dev/backupram", "rw");
      CheckFile();
    }
		catch (Exception e) { System.out.println("Unable to acces back-up RAM"); mFile = null;}
  }
 	
	public void run() {
    // On PC, or when the RAM could not be opened, nothing is drained, so pushed devices stay
    // queued.
    if (TDSMain.cu.PCDebug || mFile == null) 
      return; // No Back-up RAM for PC, or not opened
	  int			offset = 0;
	
		NeedToStop = false;
		while (!NeedToStop) {
			offset	= 0;
			TTDevice dev = pop();
			if (dev != null) {
				int fnc  = dev.GetAddress().fnc;
				int adr  = dev.GetAddress().number;
				byte	bytes[] = null;
				switch (fnc) {
					case TTDevs.LOGS: // logger
						 // Log records are written only while the logger's own thread is not
						 // running; otherwise bytes stays null and the device is dropped.
						 if (TDSMain.cu.log.mythread == null || !TDSMain.cu.log.mythread.isAlive()) {
						   offset = OffLogs;
               // Slot 0 starts at OffLogs, where the count int is written below, so entries begin
               // at slot 1.
               adr = ((TTLogger)dev).getBackUpAdr()+1;
			         bytes = ((TTLogger)dev).getBackUpBytes();
             }
						 break;
					case TTDevs.REL: // relay
						offset = OffRelais;
						bytes = new byte[1];
						bytes[0] = dev.toestand;
						break;
					case TTDevs.DIM: // dimmer
						offset = OffDimmers;
						bytes = new byte[1];
						bytes[0] = ((Dimmer)dev).toestand;
						break;
					case TTDevs.PROCES:
						offset = OffProces;
						bytes = new byte[2];
						bytes[0] = dev.toestand;
						bytes[1] = dev.mLock;
						break;
					case TTDevs.REGIME: // clock
						offset = OffRegime;
						bytes = new byte[1];
						bytes[0] = ((Clock)dev).mActReg;
						break;
					case TTDevs.FLAG:
						offset = OffFlags;
						bytes = new byte[1];
						bytes[0] = dev.toestand;
						break;
					case TTDevs.SENSOR:
						offset = OffSensors;
						bytes      = ((Sensor)dev).getBackUpBytes();
						break;
					case TTDevs.BUSMOTOR: // motor
						offset = OffMotors;
						bytes = new byte[2];
						if (((Motor)dev).mOn)
							bytes[0] = 1;
						else 
							bytes[0] = 0;
						if (((Motor)dev).mUp)
							bytes[1] = 1;
						else
							bytes[1] = 0;
						break;
					case TTDevs.AUDZONE: // audio
						offset = OffAudio;
						// Only the first of the ten bytes is set; the rest stay 0, which keeps the
						// record the same length that get reads for audio.
						bytes = new byte[10];
						bytes[0] = dev.toestand;
						break;
					case TTDevs.TPDISP: // alarm
						offset = OffAlarms;
						bytes = new byte[1];
						bytes[0] = dev.toestand;
						break;
          case TTDevs.SERVICE:
            offset = OffService;
						// A state byte followed by mLastReset as eight big-endian bytes; for
						// example, l = 0x0102 gives bytes[7] = 0x01 and bytes[8] = 0x02.
						bytes = new byte[9];
						bytes[0] = dev.toestand;
					  long l = ((ServiceDev)dev).mLastReset;
					  // Each mask and shift isolates one byte, and the byte cast keeps only the
					  // low 8 bits, so sign extension from >> has no effect.
					  bytes[1] = (byte) ((l & 0xff00000000000000L) >> 56);
					  bytes[2] = (byte) ((l & 0x00ff000000000000L) >> 48);
            bytes[3] = (byte) ((l & 0x0000ff0000000000L) >> 40);
            bytes[4] = (byte) ((l & 0x000000ff00000000L) >> 32);
            bytes[5] = (byte) ((l & 0x00000000ff000000L) >> 24);
            bytes[6] = (byte) ((l & 0x0000000000ff0000L) >> 16);
            bytes[7] = (byte) ((l & 0x000000000000ff00L) >> 8);
            bytes[8] = (byte) ((l & 0x00000000000000ffL));
            break;
				}
				
				if (bytes != null) {
					try	{
						// For example, relay number 5 lands at 1000 + 5 = 1005, and motor number 3
						// at 5000 + 3*2 = 5006.
						int pos = offset + (adr * bytes.length);
						if (pos >= Size) {
							System.out.println("Backup RAM to small: "+pos+" os="+offset+"  adr="+adr);
							// Skips the write and goes back to pop the next device.
							continue;
						}
						// The lock keeps each seek and its write together, so get and the
						// log-count methods on other threads cannot move the file pointer in
						// between.
						synchronized (mFile) {
							mFile.seek(pos);
							mFile.write(bytes);
							if (fnc == TTDevs.LOGS)
							{
								mFile.seek(OffLogs);
								// Stores the newest slot number as the log count, which getLogCnt
								// reads back, and then asks the logger to save.
								mFile.writeInt(adr);
								TDSMain.cu.log.StartSave(false);
							}
						}
					}
					catch (IOException e) { System.out.println("Unable to acces IO back-up RAM"); }
				}
			}
		}
	}
	
	/**
	 * A device already in the queue, checked with contains, is ignored, as is one whose centrale
	 * is neither this cpu nor 0; notify wakes run if it is waiting in pop.
	 */
	public static void push(TTDevice dev) {
		synchronized (queue) {
		  if (queue.contains(dev)) {
		    return;
		  }
		  if (dev.GetAddress().centrale == TDSMain.cu.cpu || dev.GetAddress().centrale == 0) {
			  queue.addElement(dev);
			  queue.notify();
		  }
		}
	}

  /**
   * Reads the int at the start of the log region and returns 0 when there is no file or the read
   * fails.
   */
  public int getLogCnt() {
    if (mFile == null)
      return 0;
    synchronized (mFile) {
      try {
        mFile.seek(OffLogs);
        return mFile.readInt();
      }
      catch (Exception e) {
        System.out.println("Can't read log linecount");
      }
      return 0;
    }
  }

  public void clearLogCnt() {
    if (mFile == null)
      return;
    synchronized (mFile) {
      try {
        mFile.seek(OffLogs);
        mFile.writeInt(0);
      }
      catch (Exception e) {
        System.out.println("Can't reset log lines");
      }
    }
  }
  
  /**
   * Returns the stored record for an address, or null on PC, without a file, for a foreign
   * centrale, for an unknown type, or after a short read or an error.
   */
  public byte[] get(TTAddress adr) {
    if (TDSMain.cu.PCDebug || mFile == null) 
      return null; // No Back-up RAM for PC, or not opened
    if (adr.centrale != TDSMain.cu.cpu && adr.centrale != 0) {
      return null;
    }
    
    int	offset = 0;
    // The record length per type must match what run writes, or the position formula below reads
    // the wrong slot; for example, dimmer number 7 reads 1 byte at 3000 + 7 = 3007.
    int count = 1;
		switch (adr.fnc) {
			case TTDevs.LOGS: // logger
				offset = OffLogs;
				// Logger addresses read 256-byte blocks.
				count  = 256;
				break;
			case TTDevs.REL: // relay
				offset = OffRelais;
				break;
			case TTDevs.DIM: // dimmer
				offset = OffDimmers;
				break;
			case TTDevs.PROCES:
				offset = OffProces;
				count = 2;
				break;
			case TTDevs.REGIME: // clock
				offset = OffRegime;
				break;
			case TTDevs.FLAG:
				offset = OffFlags;
				break;
			case TTDevs.SENSOR:
				offset = OffSensors;
				count = 10;
				break;
			case TTDevs.BUSMOTOR: // motor
				offset = OffMotors;
				count = 2;
				break;
			case TTDevs.AUDZONE: // audio
				offset = OffAudio;
				count = 10;
				break;
			case TTDevs.TPDISP: // alarm
				offset = OffAlarms;
				break;
      case TTDevs.SERVICE:
        offset = OffService;
        count = 9;
        break;
      default:
        return null;
		}
		byte[] result = new byte[count];
		synchronized (mFile) {
  		try	{
        mFile.seek(offset + count * adr.number);
        if (mFile.read(result) == result.length)
          return result;
        System.out.println("Problem reading Backup RAM at adr "+ offset + count * adr.number+" error = "+result.length);
	  	}
		  catch (Exception e) { 
        System.out.println("Problem reading Backup RAM "+e.getMessage()+" offset = "+offset+"adr ="+ adr.number); 
      }
      return null;
		}
  }
  
	/**
	 * Blocks on the queue monitor while it is empty until push calls notify.
	 */
	private TTDevice pop() {
		synchronized (queue) {
			if (queue.size() == 0) {
				try	{ queue.wait(); }
				catch (InterruptedException e) { }
			}
      if (NeedToStop) {
        return null;
      }
			TTDevice dev = (TTDevice) queue.elementAt(0);
			queue.removeElementAt(0);
			return dev;
		}
	}

	/**
	 * Header layout: signature at 1, region offsets as ints at 20-85, a checksum at 90 and the
	 * service offset as a byte at 100.
	 */
	private void CreateFile() {
		// Writes the signature and default offsets, and clears the earlier regions, whenever
		// CheckFile finds the header missing or inconsistent.
		if (mFile != null) {
			try	{
				mFile.seek(1);
				String s =  "TELETASK;1;";
				mFile.writeBytes(s);
				mFile.seek(20);
				mFile.writeInt(OffRelais   = 1000);
				mFile.seek(30);
				mFile.writeInt(OffDimmers  = 3000);
				mFile.seek(40);
				mFile.writeInt(OffMotors   = 5000);
				mFile.seek(50);
				mFile.writeInt(OffFlags    = 7000);
				mFile.seek(60);
				mFile.writeInt(OffSensors  = 9000);
				mFile.seek(70);
				mFile.writeInt(OffAudio    = 11000);
        mFile.seek(75);
        mFile.writeInt(OffAlarms   = 13000);
        mFile.seek(65);
				mFile.writeInt(OffProces   = 14000);
				mFile.seek(85);
				mFile.writeInt(OffRegime   = 15000);
				mFile.seek(1000);
				//Eerst zorgen dat alles nul is !
				for (int i = 0; i < 16000; i++)
					mFile.write(0);

				mFile.seek(80);
				mFile.writeInt(OffLogs     = 100000);
				mFile.seek(100000);
				mFile.write(0); 															// Aantal logboeken
        mFile.seek(100);
        // Service records start at byte 101 with 9 bytes each, so service number 2 sits at 101 +
        // 18 = 119.
        mFile.writeByte((byte) (OffService = 101));
        
        mFile.seek(90);
        // With the defaults the checksum is
        // 1000+3000+5000+7000+9000+11000+100000+13000+14000+15000 = 178000; the service offset is
        // not part of it.
        mFile.writeInt(
            OffRelais + OffDimmers + OffMotors + OffFlags + OffSensors + OffAudio + OffLogs + OffAlarms + OffProces + OffRegime); 

			}
			catch (IOException e) { System.out.println("Unable to acces back-up RAM!"); }
		}
	}
	
	/**
	 * Loads the offsets only when the 19 bytes from position 1, split on ';', read TELETASK then
	 * 1; otherwise, or on a parse failure raised as a RuntimeException, the file is rebuilt.
	 */
	private void CheckFile() {
		if (mFile != null) {
			try	{
				String check = "";
				mFile.seek(1);
				for (int i = 0; i < 19; i++) 
					check += (char) mFile.readByte();
				mFile.seek(1);
				check = "";
				for (int i = 0; i < 19; i++) 
					check += (char) mFile.readByte();
				StringTokenizer toktok = new StringTokenizer(check, ";");
				if (toktok.nextToken().equals("TELETASK")) {
					if (Integer.parseInt(toktok.nextToken()) == 1) {
						mFile.seek(20); OffRelais  = mFile.readInt();
						mFile.seek(30); OffDimmers = mFile.readInt();
						mFile.seek(40); OffMotors  = mFile.readInt();
						mFile.seek(50); OffFlags   = mFile.readInt();
						mFile.seek(60); OffSensors = mFile.readInt();
						mFile.seek(65); OffProces  = mFile.readInt();
						mFile.seek(70); OffAudio   = mFile.readInt();
            mFile.seek(75); OffAlarms  = mFile.readInt();
						mFile.seek(80); OffLogs    = mFile.readInt();
						mFile.seek(85); OffRegime  = mFile.readInt();
						mFile.seek(90);
						int Chsum  = mFile.readInt();
            mFile.seek(100);
            OffService = mFile.readByte();
            // When the service byte is not 101, it rewrites 101 and then clears service record 0,
            // a state byte and an 8-byte timestamp, without rebuilding the file.
            if (OffService != 101) {
              OffService = 101;
              mFile.seek(100);
              mFile.writeByte((byte)OffService);
              mFile.writeByte(0);
              mFile.writeLong(0);
            }
					
						// A zero offset or a sum that does not match the stored checksum means the
						// header cannot be relied on, so CreateFile resets it.
						if (OffRelais == 0 || OffDimmers == 0 || OffMotors == 0 || OffFlags == 0 || 
							  OffSensors == 0 || OffAudio == 0 || OffLogs == 0 || OffAlarms == 0 || OffProces == 0 || OffRegime == 0 ||
								Chsum != (
                  OffRelais + OffDimmers + OffMotors + 
                  OffFlags + OffSensors + OffAudio + OffLogs + OffAlarms + OffProces + OffRegime))
								CreateFile();
					}
					else
						CreateFile();
				}
				else
					CreateFile();
			}
			catch (IOException e) { System.out.println("Unable to read back-up RAM"); }
			catch (RuntimeException e) { CreateFile(); }
		}	
	} 

}
