/*
 * Holds one scheduled action: a time, a list type, a repeat count and interval, and the function
 * set to activate. Clock keeps these sorted by date through compareTo, checks due times with
 * Compare, and fires mFncSet through its ActivateClockLine. After a firing or a missed time,
 * Recalculate moves mDate to the next occurrence; toString gives the form Clock hands to its
 * setting writer.
 */
package IxsaZa;

import Main.TDSException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ClockLine implements Comparable
{
	/**
	 * The next occurrence; Recalculate replaces it with a new Date.
	 */
	Date mDate;
	byte mLijst;
	byte mRepCount;
	byte mRepInt;
	TTFncSet mFncSet;

	public ClockLine(Date d, byte lijst, byte repC, byte repI, TTFncSet fs)
	{
		mDate = d;
		mLijst = lijst;
		mRepCount = repC;
		mRepInt = repI;
		mFncSet = fs;
	}

	/**
	 * Accepts a ClockLine or a Date; any other argument counts as earlier and returns -1.
	 */
	public int Compare(Object o)
	{
		if (o instanceof ClockLine)
		{
			Date dd = ((ClockLine) o).mDate;
			return mDate.compareTo(dd);
		}
		else
			if(o instanceof Date)
			{
				Date dd = (Date) o;
				return mDate.compareTo(dd);
			}
		return -1;
	}

	public int compareTo(Object o)
	{
		if (o instanceof ClockLine)
			return mDate.compareTo(((ClockLine) o).mDate);
		else
			if(o instanceof Date)
				return ((Comparable) mDate).compareTo(o);
		return -1;
	}

	/**
	 * Moves mDate one repetition forward for true or back for false, and returns false without
	 * change for one-shot lines so Clock can drop them. Day, week and month steps re-apply the
	 * original hour and minute; for example, RP_DAY with mRepCount 2 moves Monday 07:00 to
	 * Wednesday 07:00. The work-day and weekend intervals always step one day, ignoring mRepCount.
	 */
	public boolean Recalculate(boolean positive)
	{
		int f = 1;
		if (!positive)
			f = -1;
		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar prvcal = new GregorianCalendar();
		cal.setTime(mDate);
		prvcal.setTime(mDate);
		switch(mRepInt)
		{
			case Clock.RP_ONCE:
				return false;
			case Clock.RP_MIN:
				cal.add(Calendar.MINUTE, mRepCount * f);
				break;
			case Clock.RP_HOUR:
				cal.add(Calendar.HOUR_OF_DAY, mRepCount * f);
				break;
			case Clock.RP_DAY:
				cal.add(Calendar.DATE, mRepCount * f);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), prvcal.get(Calendar.HOUR_OF_DAY), prvcal.get(Calendar.MINUTE));
				break;
			case Clock.RP_WEEK:
				cal.add(Calendar.WEEK_OF_YEAR, mRepCount * f);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), prvcal.get(Calendar.HOUR_OF_DAY), prvcal.get(Calendar.MINUTE));
				break;
			case Clock.RP_MONTH:
				cal.add(Calendar.MONTH, mRepCount * f);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), prvcal.get(Calendar.HOUR_OF_DAY), prvcal.get(Calendar.MINUTE));
				break;
			default: //is for RP_WORKD & RP_WKEND
				cal.add(Calendar.DATE, 1 * f);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), prvcal.get(Calendar.HOUR_OF_DAY), prvcal.get(Calendar.MINUTE));
				break;
		}
		mDate = cal.getTime();
		return true;
	}

	public void ActivateClock() throws TDSException
	{
		// Activates with 0, whereas Clock.ActivateClockLine uses 255.
		mFncSet.Activate(0);
	}

	@Override
	public String toString()
	{
		// The date keeps seconds, and Clock zeroes seconds on each tick before comparing.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String temp = sdf.format(mDate);
		try
		{
			// Ten ';'-separated fields: date, list, repeat count, repeat interval, output fnc,
			// centrale and number, act, lvl, 0. Without a function set or output it returns "".
			return temp + ";" + mLijst + ";" + mRepCount + ";" + mRepInt + ";" + mFncSet.mOutp.adr.fnc + ";" + mFncSet.mOutp.adr.centrale + ";" + mFncSet.mOutp.adr.number + ";" + mFncSet.mAct + ";" + mFncSet.mLvl + ";" + 0;
		}
		catch (NullPointerException e)
		{
			System.out.println("ERROR clockline whitout any output");
		}
		return "";
	}
}
