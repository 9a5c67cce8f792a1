/*
 * Runs a background thread that wakes at each minute boundary, fires the ClockLine entries in
 * mList that have come due, and then moves each one to its next occurrence. It also holds the
 * active regime (mActReg) and the special flag (mSpecial). These change through Do or
 * ProcesEthernetMessage, and every change goes out through UpdateParentsWithRegime to central
 * units, the GUI server, screen interfaces and parent devices. Start must run before anything is
 * scheduled: it restores the regime and launches the thread. Stop signals the thread through
 * NeedToStop, interrupts it, then empties mList and parents. The thread and the callers of Do
 * share mActReg, mSpecial and mList.
 */
package IxsaZa;

import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;

public class Clock extends TTDevice implements Runnable
{
//Repeat interval defs
	public static final byte RP_ONCE = 0;
	/**
	 * Repeat intervals are held in ClockLine.mRepInt, and Recalculate steps mRepCount of these
	 * units. RP_WORKD and RP_WKEND both step one day, and ActivateClockLine skips days of the
	 * wrong type.
	 */
	public static final byte RP_MIN = 1;
	public static final byte RP_HOUR = 2;
	public static final byte RP_DAY = 3;
	public static final byte RP_WEEK = 4;
	public static final byte RP_MONTH = 5;
	public static final byte RP_WORKD = 6;
	public static final byte RP_WKEND = 7;

//Schedule defs
	public static final byte LST_CONT = 0;
	/**
	 * List types are held in ClockLine.mLijst, and ActivateClockLine compares them directly with
	 * mActReg. That is why LST_WORKD, LST_WKEND and LST_SIMU share the values 1 to 3 with
	 * RG_WORKD, RG_WKEND and RG_SIM.
	 */
	public static final byte LST_WORKD = 1;
	public static final byte LST_WKEND = 2;
	public static final byte LST_SIMU = 3;
	public static final byte LST_SPEC = 4;

//Regime defs
	public static final byte RG_AUTO = 0;
	/**
	 * Regimes are held in mActReg; in Do, GetMsgData and IsState an act or info of 5 addresses
	 * mSpecial instead of a regime.
	 */
	public static final byte RG_WORKD = 1;
	public static final byte RG_WKEND = 2;
	public static final byte RG_SIM = 3;
	public static final byte RG_NONE = 4;
	public static final byte RG_CUST = 5;

//Globals
	public ArrayList mList = new ArrayList();
	/**
	 * Lines of type LST_SPEC fire only while this is true.
	 */
	boolean mSpecial = false;
	/**
	 * Indexed by IsWorkDay with Monday as 0 and Sunday as 6, so by default Monday to Friday are
	 * work days.
	 */
	public boolean[] mWorkDays = { true, true, true, true, true, false, false };
	/**
	 * Set by Stop and checked by run after every sleep, so the thread ends within about half a
	 * second once woken.
	 */
	private boolean NeedToStop = false;
	Thread klok = null;
	/**
	 * When true, the next minute tick sends the time string to every servus interface.
	 */
	private boolean NewHour = false;
	/**
	 * Persisted through mBackUp.push whenever Do changes it, and read back in Start.
	 */
	public byte mActReg = RG_AUTO;
	/**
	 * Used only to read the daylight-saving state when the thread starts.
	 */
	GregorianCalendar now;

	public Clock()
	{
		// Fixed address of function type REGIME, number 0, so one such device is addressed per
		// system.
		adr = new TTAddress((byte)0,TTDevs.REGIME,(short)0);
		now = new GregorianCalendar();
		// mLock names the central unit that owns this device; Do on any other unit forwards the
		// command there.
		mLock = 1;
	}

	public void Start()
	{
		// The backup is read only on unit 1, which matches the owner set in the constructor; the
		// first byte holds the regime.
		if (TDSMain.cu.cpu == 1)
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null)
				mActReg = temp[0];
		}
		NeedToStop = false;
		klok = new Thread(this, "klok");
		klok.start();
	}

	public void Stop()
	{
		NeedToStop = true;
		if (klok != null)
			if (klok.isAlive())
				try
				{
					// The interrupt cuts short the sleep in run, and join then waits at most one
					// second before logging that the thread still runs.
					klok.interrupt();
					klok.join(1000);
					if (klok.isAlive())
						TDSMain.cu.log.Log(2, "clock isn't stopped");
				}
				catch (InterruptedException e)
				{
					TDSMain.cu.log.Log(2, "Unable to stop the clock");
				}
		// The schedule and parents are dropped, so after Stop the lines must be added again before
		// they fire.
		mList.clear();
		parents.clear();
	}

	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// Commands for a device owned by another unit are passed to that unit's Centrale and
		// reported as unhandled (false).
		if (mLock != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5, " Activate device " + adr.fnc + ":" + adr.number + "  on central unit " + adr.centrale);
			Centrale c = (Centrale) TDSMain.cu.centrales.get(new Integer(mLock));
			c.Do(adr, cmd, act, lvl, opt, data);
			return false;
		}
		byte OldActReg = mActReg;
		boolean OldSpec = mSpecial;
		switch (cmd)
		{
			// Reset commands: act 5 clears the special flag, any other non-auto act returns the
			// regime to RG_AUTO, and act RG_AUTO changes nothing.
			case 0:
			case 3:
			case 6:
				if (act == 5)
					mSpecial = false;
				else
				if (act != RG_AUTO)
					mActReg = RG_AUTO;
				break;
			// Toggle command: act 5 flips the special flag, and the active regime goes back to
			// auto. For example, with regime RG_WKEND, Do(1, 2, …) gives RG_AUTO and a second call
			// gives RG_WKEND again.
			case 1:
				if (act == 5)
					mSpecial = !mSpecial;
				else if(act == mActReg)
					mActReg = RG_AUTO;
				else
					mActReg = act;

				break;
			// Set commands: lvl 0 switches off (special false or regime auto), and any other lvl
			// switches on.
			case 2:
			case 5:
			case 7:
			case 255:
				if (act == 5)
				{
					if (lvl == 0)
						mSpecial = false;
					else
						mSpecial = true;
				}
				else
				{
					if (lvl == 0)
						mActReg = RG_AUTO;
					else
						mActReg = act;
				}
				break;
			default:
				return false;
		}
		// Only a real change notifies listeners and writes the backup, so a repeated command sends
		// nothing.
		if (OldActReg != mActReg || OldSpec != mSpecial)
		{
			UpdateParentsWithRegime(OldActReg);
			TDSMain.cu.mBackUp.push(this);
		}
		return true;
	}

	@Override
	public void run()
	{
		try
		{
			// Announces the current regime once before the first tick.
			UpdateParentsWithRegime(mActReg);
			NewHour = true;
			boolean cont = true;
			// The daylight-saving state at start, compared every minute to detect a switch.
			boolean prvdate = now.getTimeZone().inDaylightTime(now.getTime());
			while(true)
			{
				if (NeedToStop)
				{
					TDSMain.cu.log.Log(4, "Clock is stopped!");
					return;
				}
				cont = true;
				Calendar date = GregorianCalendar.getInstance();
				date.setFirstDayOfWeek(Calendar.MONDAY);

				int sec = date.get(Calendar.SECOND);
				// Sleeps until second 58; at second 20, for example, it sleeps 38 s, and an
				// interrupt from Stop ends the sleep early.
				if (sec < 58)
				{
					try
					{
						Thread.currentThread().sleep((58 - sec) * 1000);
					}
					catch (InterruptedException ie)
					{

					}
					if (NeedToStop)
					{
						TDSMain.cu.log.Log(4, "Clock is stopped!");
						return;
					}
				}
				date = GregorianCalendar.getInstance();
				sec = date.get(Calendar.SECOND);
				// Seconds below 10 mean the minute has already turned, so the half-second polling
				// below is skipped.
				if (sec < 10)
					cont = false;
				// Polls every 500 ms until the seconds wrap from 58 or 59 to below 10, so each
				// tick runs at the start of a new minute.
				while (cont)
				{
					try
					{
						Thread.currentThread().sleep(500);
					}
					catch (InterruptedException ie)
					{
						TDSMain.cu.log.Log(1, "Clock interrupted!");
					}
					if (NeedToStop)
					{
						TDSMain.cu.log.Log(4, "Clock is stopped!");
						return;
					}
					date = GregorianCalendar.getInstance();
					sec = date.get(Calendar.SECOND);
					if (sec < 10)
						cont = false;
				}
				byte min = (byte) date.get(Calendar.MINUTE);
				if (min == 0)
					NewHour = true;
				// The hour argument is used by UpdateParents only in its log message.
				UpdateParents((short)(byte)date.get(Calendar.HOUR));
				try
				{
					boolean isdaylight = date.getTimeZone().inDaylightTime(date.getTime());
					// On a daylight-saving switch the hardware-clock script is run; a failure is
					// logged and the loop goes on.
					if (isdaylight != prvdate)
					{
						TDSMain.cu.log.Log(4, "Clock is saved to hwclock");
						Runtime.getRuntime().exec("/teletask/system/savetortc.sh");
						Runtime.getRuntime().exec("/teletask/system/savetortc.sh");
					}
					prvdate = isdaylight;
				}	
				catch (Exception e)
				{
					TDSMain.cu.log.Log(2, "Unable to save clock to hwclock: " + e.getMessage());
				}
				ClockLine cLine = null;
				// Zeroing the seconds makes the tick time exactly the minute, for comparison with
				// line dates.
				date.set(Calendar.SECOND, 0);
				// Handles every line due at or before now, in order. A line late by less than 59 s
				// fires and moves to its next occurrence. An older one is advanced without firing
				// until it is no longer in the past. For example, a daily 07:00 line seen at 09:30
				// is moved to 07:00 the next day and not fired.
				while (mList.size() != 0)
				{
					cLine = (ClockLine) mList.get(0);
					if (cLine != null && cLine.Compare(date.getTime()) <= 0)
					{
						long verschil = date.getTimeInMillis() - cLine.mDate.getTime();
						if (verschil < 59000) // Minder dan een minuut verschil
						{
							ActivateClockLine(cLine);

							if (!cLine.Recalculate(true))
							{
								mList.remove(cLine);
								// Removing a one-shot line keeps the list sorted, so the sort is
								// skipped.
								continue;
							}
							SortClocks();
						}
						else
						{
							while (cLine.Compare(date.getTime()) < 0)
								if (!cLine.Recalculate(true))
								{
									mList.remove(cLine);
									break;
								}
							SortClocks();
						}
					}
					else
						break;
				}

				// Once a day at 10:17, the string form of every line is handed to mSettingWriter.
				if (date.get(Calendar.MINUTE) == 17 && date.get(Calendar.HOUR_OF_DAY) == 10 && mList.size() > 0)
				{
					String[] klokken = new String[mList.size()];
					for (int i = 0; i < mList.size(); i++)
						klokken[i] = mList.get(i).toString();
					TDSMain.cu.mSettingWriter.Write(klokken);
				}
			}
		}

		catch (Exception e)
		{
			// Any exception ends the thread after logging; nothing restarts it.
			TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName() + ": " + name);
			e.printStackTrace();
		}
	}

//Information Methods
	public String FullDateTime()
	{
		Calendar date = GregorianCalendar.getInstance();

		return date.getTime().toString();
	}

	/**
	 * Builds yyyy-MM-dd_HH=mm=ss with zero padding; for example, 9:05:07 ends in _09=05=07.
	 */
	public String LogDateTime()
	{
		Calendar date = GregorianCalendar.getInstance();

		String min = date.get(Calendar.MINUTE) + "";
		if (min.length() < 2)
			min = "0" + min;
		String uur = date.get(Calendar.HOUR_OF_DAY) + "";
		if (uur.length() < 2)
			uur = "0" + uur;
		String dag = date.get(Calendar.DATE) + "";
		if (dag.length() < 2)
			dag = "0" + dag;
		String mon = (date.get(Calendar.MONTH) + 1) + "";
		if (mon.length() < 2)
			mon = "0" + mon;
		String yr = date.get(Calendar.YEAR) + "";
		String sec = date.get(Calendar.SECOND) + "";
		if (sec.length() < 2)
			sec = "0" + sec;

		String time = yr + "-" + mon + "-" + dag + "_" + uur + "=" + min + "=" + sec;
		return time;
	}

	/**
	 * The hour is unpadded and the minute padded, then six trailing spaces are added and the
	 * result is left-padded to 16 characters. For example, 9:05 gives six spaces, then "9:05",
	 * then six spaces.
	 */
	public String getTime()
	{
		Calendar date = GregorianCalendar.getInstance();
		String min = date.get(Calendar.MINUTE) + "";
		if (min.length() < 2)
			min = "0" + min;
		int uur = date.get(Calendar.HOUR_OF_DAY);
		String time = uur + ":" + min + "      ";
		while (time.length() < 16)
			time = " " + time;
		return time;
	}

	/**
	 * Unpadded day, two-digit month and two-digit year plus four spaces, left-padded to 16
	 * characters.
	 */
	public String getDate()
	{
		String datum;

		Calendar date = GregorianCalendar.getInstance();
		int dag = date.get(Calendar.DATE);
		String month = (date.get(Calendar.MONTH) + 1) + "";
		if (month.length() < 2)
			month = "0" + month;
		String year = date.get(Calendar.YEAR) % 100 + "";
		if (year.length() < 2)
			year = "0" + year;
		datum = dag + "/" + month + "/" + year + "    ";
		while (datum.length() < 16)
			datum = " " + datum;
		return datum;
	}

	public String getRegimeChar()
	{
		switch(mActReg)
		{
			case RG_AUTO	: return "A";
			case RG_WORKD	: return "W";
			case RG_WKEND	: return "V";
			case RG_SIM		: return "S";
			case RG_NONE	: return " ";
			case RG_CUST	: return " ";
		}
		return " ";
	}
//Klok manip methods
	public boolean equals(Object c)
	{
		if (c instanceof Clock)
			return true;
		else
			return false;
	}

	/**
	 * Orders lines by ClockLine.compareTo; a ClassCastException is logged and swallowed.
	 */
	public void SortClocks()
	{
		try
		{
			Collections.sort(mList);
		}
		catch(ClassCastException e)
		{
			TDSMain.cu.log.Log(1, "Clock sorting problem");
		}
	}

	public boolean IsWorkDay()
	{
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting MONDAY gives
			// Monday 0, and Sunday's -1 wraps to 6.
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			dow = dow - Calendar.MONDAY;
			if(dow< 0) dow = dow + 7;
			return mWorkDays[dow];
	}

	public void ActivateClockLine(ClockLine cLine)
	{
		// Lines of these types with a work-day or weekend interval fire only on the matching kind
		// of day.
		if (cLine.mLijst == LST_CONT || cLine.mLijst == LST_SIMU || cLine.mLijst == LST_SPEC)
		{
			 if (cLine.mRepInt == RP_WORKD && !IsWorkDay())
				 return;
			 else if (cLine.mRepInt == RP_WKEND && IsWorkDay())
				 return;
		}

		// A work-day, weekend or simulation line whose type differs from the regime is blocked by
		// any non-auto regime. Under auto, such work-day lines fire on work days only, weekend
		// lines on other days only, and simulation lines never. With regime RG_WKEND on a Monday,
		// for example, an LST_WKEND line fires.
		if ((cLine.mLijst == LST_WORKD || cLine.mLijst == LST_WKEND || cLine.mLijst == LST_SIMU) && mActReg != cLine.mLijst)
			 if ((mActReg > RG_AUTO))
				 return;
			 else if (cLine.mLijst == LST_WORKD && !IsWorkDay())
				 return;
			 else if (cLine.mLijst == LST_WKEND && IsWorkDay())
				 return;
			 else if (cLine.mLijst == LST_SIMU)
				return;
		if (cLine.mLijst == LST_SPEC)
			if (mSpecial)
			{}
			else
				return;

		cLine.mFncSet.Activate(255);
	}

	/**
	 * For each line this finds the first occurrence at or after now. It steps a repeating line
	 * back while it is in the future, then forward while it is in the past. For example, an hourly
	 * 15:00 line at 12:30 goes back to 12:00 and then forward to 13:00. One-shot lines in the past
	 * are removed, and i is decremented so no line is skipped.
	 */
	public void RecalClocks()
	{
		TDSMain.cu.log.Log(4, "Starting recalculating and sorting Clocks");
		Calendar cal = Calendar.getInstance();

		for(int i = 0; i < mList.size(); i++)
		{
			ClockLine cLine = (ClockLine) mList.get(i);
			while (cLine.Compare(cal.getTime()) > 0 && cLine.mRepInt != RP_ONCE)
				cLine.Recalculate(false);
			while(cLine.Compare(cal.getTime()) < 0)
			{
				if(cLine.mRepInt == RP_ONCE)
				{
					mList.remove(i);
					i--;
					break;
				}
				cLine.Recalculate(true);
			}
		}
		SortClocks();
		TDSMain.cu.log.Log(4, "Finished Recalculating and sorting Clocks");
	}

//Message methods
	public byte[] GetMsgData(byte cmd, byte info)
	{
		byte[] mess = null;
		if (cmd == BusCommands.ExtReport)
		{
			mess = new byte[5];
			mess[0] = TTDevs.REGIME;
			mess[1] = 0;
			mess[2] = info;
			mess[3] = mError;
			if (info == 0)
				mess[4] = mActReg;
			else
				if (mSpecial)
					mess[4] = (byte) 255;
				else
					mess[4] = 0;
		}
		else
		if (cmd == BusCommands.Report)
		{
			mess = new byte[3];
			mess[0] = TTDevs.REGIME;
			mess[1] = info;
			if (info == 5)
				if (mSpecial)
					mess[2] = (byte) 255;
				else
					mess[2] = 0;
			else if (info == mActReg)
				mess[2] = (byte) 255;
			else
				mess[2] = 0;
		}
		else if (cmd == BusCommands.LCDString)
		{
			if(info == 3)
			{
				mess = new byte[8];
				mess[0] = info;
				Calendar date = GregorianCalendar.getInstance();

				mess[1] = (byte)date.get(Calendar.HOUR_OF_DAY);
				mess[2] = (byte)date.get(Calendar.MINUTE);

				mess[3] = (byte)date.get(Calendar.DATE);
				mess[4] = (byte)(date.get(Calendar.MONTH) + 1);
				mess[5] = (byte)(date.get(Calendar.YEAR) / 100);
				mess[6] = (byte)(date.get(Calendar.YEAR) % 100);

				mess[7] = (byte)0;
			}
		}
		return mess;
	}

//Information Poll methods
	public boolean IsState(TTFncSet fs, boolean fb)
	{
		if (fs.mAct == 5)
		{
			if (mSpecial)
				return true;
			else
				return false;
		}
		else if(fs.mAct == mActReg)
			return true;
		else
			return false;
	}

	/**
	 * For act 5 the result is the negated special flag. Act RG_AUTO always gives false, and any
	 * other act gives true only while the regime is auto.
	 */
	public boolean IsNotState(TTFncSet fs)
	{
		if (fs.mAct == 5)
		{
			if (mSpecial)
				return false;
			else
				return true;
		}
		else if(fs.mAct == RG_AUTO)
			return false;
		else if(mActReg == RG_AUTO)
			return true;
		else
			return false;
	}

	/**
	 * Filled lazily by classForName on the first call of UpdateParentsWithRegime.
	 */
	static Class fbButtonClass, clockClass; 

	private void UpdateParentsWithRegime(byte OldReg)
	{ 
//Update fixed Interfaces
		if ((this.getClass() != (fbButtonClass!=null ? fbButtonClass:(fbButtonClass= classForName("IxsaZa.FbButton")))) 
                   && (this.getClass() != (clockClass != null ? clockClass:(clockClass = classForName("IxsaZa.Clock")))))
		TDSMain.cu.log.Log(5, "Set " + this.getClass().getSimpleName() + " " + adr.number + " (" + name + ") to " + toestand);
		// Central units are told first, then the GUI server, then the servus screens, then
		// parents.
		UpdateCentralUnits();

		if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0)
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte)0));

		for(int i = 0; i < TDSMain.cu.Servussen.size(); i++)
		{
			BusAddress servaddr = (BusAddress) TDSMain.cu.Servussen.get(i);
			// Servus entries with a missing address, interface or screen are logged and skipped,
			// and screens that don't list this device are skipped silently.
			if (servaddr == null)
			{
				TDSMain.cu.log.Log(2, "Interface not defined as Servus");
				continue;
			}
			Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
			if (serv == null)
			{
				TDSMain.cu.log.Log(2, "Servus interface not found");
				continue;
			}

			int busadrserv = serv.GetAddress().bus;

			Screen scr = serv.mScreen;
			if (scr == null)
			{
				TDSMain.cu.log.Log(2, "Servus interface no screen found");
				continue;
			}

			if (!scr.DevicesToUpdate.contains(this))
				continue;

			// The new protocol sends two extended reports (info 0 for the regime, info 1 for the
			// special flag). The old one sends three: the previous regime, which now reports 0,
			// the new regime, which reports 255, and the special flag.
			if(scr.mNewProtocol)
			{
				TDSOutputMessage omsg1 = new TDSOutputMessage(BusCommands.ExtReport, this, (byte)0);

				TDSMain.cu.busses[busadrserv].send(omsg1);
				TDSOutputMessage omsg2 = new TDSOutputMessage(BusCommands.ExtReport, this, (byte)1);

				TDSMain.cu.busses[busadrserv].send(omsg2);
			}
			else
			{
				TDSOutputMessage omsg1 = new TDSOutputMessage(BusCommands.Report, this, OldReg);

				TDSMain.cu.busses[busadrserv].send(omsg1);
				TDSOutputMessage omsg2 = new TDSOutputMessage(BusCommands.Report, this, mActReg);

				TDSMain.cu.busses[busadrserv].send(omsg2);
				TDSOutputMessage omsg3 = new TDSOutputMessage(BusCommands.Report, this, (byte)5);
                                
				TDSMain.cu.busses[busadrserv].send(omsg3);
			}
		}

		for (int i = 0; i < parents.size(); i++)
		{
			TTDevice dev = (TTDevice) parents.get(i);
			// Button parents are skipped unless they are FbButton, and LCD parents are updated
			// only while showing a Sensor.
			if (dev instanceof Button)
				if (!(dev instanceof FbButton))
					continue;
			if (dev instanceof IxsaZa.LCD)
			{
				LCD lcd = (LCD) dev;
				Object hulp = lcd.getActiveDev();
				if (!(hulp instanceof Sensor))
					continue;
			}
			TDSMain.cu.updateQueue.pushDirect(dev);
		}
	}

	protected void UpdateParents(short old)
	{
		// Once per new hour, every servus interface is sent an LCDString command with info 3.
		if (NewHour)
		{
			TDSMain.cu.log.Log(5, "New Hour! " + old);
			for(int i = 0; i < TDSMain.cu.Servussen.size(); i++)
			{
				BusAddress servaddr = (BusAddress) TDSMain.cu.Servussen.get(i);
				if (servaddr == null)
					continue;
				Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
				if (serv == null)
					continue;
				serv.SendMsg(BusCommands.LCDString,(byte)3);
			}
			NewHour = false;
		}
		// Every minute, each LCD parent that is currently showing this Clock is queued for redraw.
		for (int i = 0; i < parents.size(); i++)
		{
			TTDevice dev = (TTDevice) parents.get(i);
			if(dev instanceof LCD)
			{
				LCD lcd = (LCD) dev;
				Object hulp = lcd.getActiveDev();
				if(hulp == this)
					TDSMain.cu.updateQueue.pushDirect(dev);
			}
		}
	}

	protected void UpdateCentralUnits()
	{
		// Only the owning unit reports this address to every Centrale.
		if (mLock == TDSMain.cu.cpu)
		{
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements())
			{
				Centrale c = (Centrale) e.nextElement();
				c.Report(adr);
			}
		}

	}

	// Ethernet

	public byte[] GetEthernetReport()
	{
	   // Two bytes: the regime, then 1 or 0 for the special flag.
	   byte spec = 0;
	   if (mSpecial)
		  spec = 1;
	   return new byte[] { mActReg, spec };
	}

	/**
	 * Reads the layout of GetEthernetReport at start and returns the offset just past it. Unlike
	 * Do, it notifies even when nothing changes and does not write the backup.
	 */
	public int ProcesEthernetMessage(byte[] buff, int start, byte report)
	{
	   byte oldreg = mActReg;
	   mActReg = buff[start];
	   if (buff[start + 1] == 0)
		  mSpecial = false;
	   else
		  mSpecial = true;
	   UpdateParentsWithRegime(oldreg);
	   return start + 2;
	}

        /**
         * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
         */
        static Class classForName(String className) {
            try {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            } 
        }     

}
