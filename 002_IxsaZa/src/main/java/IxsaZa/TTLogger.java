/*
 * Formats log lines, queues them for a backup queue as fixed 256-byte records, and periodically
 * copies the stored records into a log file. Each line gets a sequence number, a zero-padded
 * millisecond timestamp and a level tag. When no worker thread is running, Log pushes the logger
 * onto TDSBackupQueue, and getBackUpAdr and getBackUpBytes then give out slot numbers and record
 * bytes. StartSave decides when to dump and SaveLogNow starts the worker, whose run calls
 * LogNewFile to write the records from mBackUp and reset the slot counter. The shared counters and
 * the queue are guarded by synchronizing on the logger.
 */
package IxsaZa;

import Constants.TTDevs;

import Main.TDSMain;

import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class TTLogger extends TTDevice implements Runnable
{
	/**
	 * Once this many slots are used, StartSave dumps the records and getBackUpBytes stops
	 * re-pushing the logger.
	 */
	private final int max_logcnt   = 200;    //Maximaal 200 regels per file
	/**
	 * Measured in milliseconds from logtime, which LogNewFile resets after each dump.
	 */
	private final long max_logtime = 3600000; //Maximaal 1 uur data

	public int mErrorCnt=0;
	private Vector queuestrings = new Vector();
	private int logwrcount = 0;
	/**
	 * Wraps at 1000000000 so it always fits the nine-digit zero padding.
	 */
	private int logcount = 0;
	private long logtime = 0;
	/**
	 * While this thread is alive, Log only queues lines and does not push to the backup queue.
	 */
	public Thread mythread;
	public boolean endlog = false;
	private boolean startup=true;

	public boolean write = true;

	public TTLogger( ) {
		super();
		name="Log system";
		adr=new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS,(short)0);
		logtime=System.currentTimeMillis();
		logcount=0;
		logwrcount=0;
		//Schrijft de log van de vorige sessie weg in een aparte thread
		mythread = new Thread(this, "LogRestore");
		mythread.start();
	}

	public void run()
	{
		// In PCDebug mode no file is written and the slot counter is not reset.
		if (TDSMain.cu.PCDebug) return;
		LogNewFile();
	}
	

   public void Log(int Niveau,String msg)
   {
	   if (TDSMain.cu.PCDebug) 
	   {
		   System.out.println(Niveau+": "+msg);
		   return;
	   }
		

		// Set by StartSave(true), so every message after shutdown is dropped.
		if (endlog) return;

		String timestr = "";
		try {
			// Current epoch milliseconds already have 13 digits, so the padding to 12 normally
			// changes nothing.
			timestr=""+System.currentTimeMillis();

			while (timestr.length()<12) timestr="0"+timestr;
		}
		catch (Exception e) {timestr="------------";}


		String nivstr;
		switch (Niveau) {
			// Level 0 returns without logging anything unless DEBUG is set.
			case 0 : if (TDSMain.cu.DEBUG) nivstr="DEBUG:  "; else return;
										   break;
			case 1 : nivstr="WARNING:"; break;
			// The tenth error sends "3T1" once, and every error after that clears mBeep.
			case 2 : nivstr="*ERROR: "; TDSMain.cu.mIOCommands.Beep(100);
													mErrorCnt++;
													if (mErrorCnt==10) 
													{
														TDSMain.cu.mIOCommands.DoCmd("3T1");
													}
													if (mErrorCnt>10) TDSMain.cu.mIOCommands.mBeep=false;
				                               break;
			case 3 : nivstr="*CRITIC:"; TDSMain.cu.mIOCommands.Beep(100); break;
			case 4 : nivstr="Info:   "; break;
			case 5 : nivstr="Log:    "; break;
			default: nivstr="-------:";
		}

		synchronized (this)
		{
			// For example, logcount 42 gives "000000042: " followed by the timestamp, the tag and
			// the message.
			String logmsg=""+logcount;
			while (logmsg.length()<9) logmsg="0"+logmsg;
			logmsg=logmsg+": "+timestr+" "+nivstr+ msg;
			logcount++;
			logcount %=1000000000;
	
			if (TDSMain.cu.DEBUG) System.out.println(logmsg);
	
			if (write)
			{
				queuestrings.add(logmsg);
				
				// If the worker is busy, the line waits in the queue until a later Log call finds
				// the worker finished.
				if (mythread==null || !mythread.isAlive())
				{
					TDSBackupQueue.push(this);
				}
	
				if (TDSMain.cu.mServerMan != null)
				{
					TDSMain.cu.mServerMan.push(new TDSOutputMessage(logmsg));
				}
			}
		}
		return;
  }


  public int getBackUpAdr()
  {
		int res;
		synchronized (this)
		{
			// Returns the current slot and moves on, so after a restart by LogNewFile the first
			// slot given out is 1.
			res = logwrcount;
			logwrcount++;
		}
		return res;
  }


  public byte[] getBackUpBytes()
  {
		byte[] result;
		synchronized (this)
		{
			String cstr;

			if (queuestrings.size()>0)
			{
				cstr = (String) (queuestrings.remove(0));
			}
			else
			{
				// An empty queue still yields a record, holding "????" and the slot count.
				cstr = "????" + logwrcount;
			}

			while (cstr.length()<256) cstr = cstr.concat("          ");
			if (cstr.length()>256) cstr=cstr.substring(0,256);
			result=cstr.getBytes();

			// Each push yields one record, so re-pushing chains the remaining lines until
			// max_logcnt slots are used.
			if (queuestrings.size()>0)
			{
				if (mythread==null || !mythread.isAlive())
				{
					if (logwrcount<max_logcnt)
					{
						TDSBackupQueue.push(this);
					}
				}
			}
		}
		return result;
  }


  public void StartSave(boolean Exit)
  {
		//Save the log
		long runtime=System.currentTimeMillis();
		runtime-=logtime;

		if (Exit) endlog=true;

		// Dumps when 200 slots are used, when more than an hour has passed and over one record was
		// written, or on exit.
		if (   (logwrcount>=max_logcnt)
				|| ((runtime>max_logtime) && (logwrcount>1))
				|| Exit
			 )
		{
			SaveLogNow();
		}
  }


	public void SaveLogNow()
	{
		// Only one worker runs at a time, so a request made while one is running is ignored.
		if  (mythread==null || !mythread.isAlive())
		{
			mythread = new Thread(this, "LogSaving");
			mythread.start();
		}
	}


	private void LogNewFile()
	{
		// Records are read from slots 1 to cnt of mBackUp.
		int cnt=TDSMain.cu.mBackUp.getLogCnt();

		if (cnt>0)
		{
			try (FileOutputStream fr = new FileOutputStream("/data/logs/" + "micros-" + TDSMain.cu.mClock.LogDateTime() + ".log");
				BufferedWriter logwriter = new BufferedWriter(new OutputStreamWriter(fr)))
			{

				for (int c=1;c<=cnt;c++)
				{
					TTAddress adr=new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS, (short) c);
					byte[] bb = TDSMain.cu.mBackUp.get(adr);

					String logstr = new String(bb);
					logstr=logstr.trim();

					logwriter.write(logstr);
					logwriter.newLine();

					// The check comes after the write, so at most 1001 lines are written (slot
					// 1001 is written and then the loop breaks).
					if (c>1000)
					{
						break;
					}
				}
				logwriter.flush();
				logwriter.close();
			}
			catch (Exception e)
			{
				// On failure, the stored records are still cleared below.
				System.out.println("Erorr writing a new log file "+ e.getMessage());
			}
		}

		synchronized (this)
		{
			logtime=System.currentTimeMillis();

			if (startup) logwrcount=0; else logwrcount=1;

			TDSMain.cu.mBackUp.clearLogCnt();
		}
		
		if (!startup)
		{
			// Logged after the lock is released, because Log synchronizes on the logger itself.
			Log(4,"Logging restarted at:"+TDSMain.cu.mClock.FullDateTime());
		}
		else
		{
			startup=false;
		}
	}
}
