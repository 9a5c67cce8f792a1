/*
 * Drives a two-line display that shows one device at a time in mActDev: an alarm or plain Message,
 * a Sensor, or the shared clock. setActiveDevice switches the shown device, then restarts or stops
 * a 30-second counter thread, sends the new text on the bus and queues a parent update. When the
 * counter thread's run() sleeps the full 30 seconds, it moves on to the next alarm or back to the
 * linked sensor. Button actions arrive through Do, which forwards sensor actions, acknowledges
 * messages through ProcesMessageUpDown, or cycles with getNextActDev. GetMsgData builds the byte
 * payloads for the LCDString and DispData commands.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;
import Constants.gb2312Convertor;

import Main.TDSMain;

import VelleTec.BusCommands;

import java.util.ArrayList;

public class LCD extends TTDevice implements Runnable {
	/**
	 * Button codes accepted as the act argument of Do; ONOFF, DAY, NIGHT and STANDBY are also
	 * matched against fs.mAct in IsState.
	 */
	public static final byte UP = 1;
	public static final byte DOWN = 2;
	public static final byte MENU = 3;
	public static final byte ONOFF = 4;
	public static final byte MODE = 5;
	public static final byte SPEED = 6;
	public static final byte DAY = 7;
	public static final byte NIGHT = 8;
	public static final byte STANDBY = 9;
	public static final byte RESET = 10;

	/**
	 * Thread running run(); StartTimeOut replaces it and Stop ends it.
	 */
	Thread mCounter;
	/**
	 * Set before the counter is interrupted, so that its cut-short sleep ends without switching
	 * the shown device.
	 */
	boolean mForcedEnd = false;

	// Sensor linked to the LCD, shown when there is nothing else to show
	public Sensor mSensor = null;

	/**
	 * Sensors cycled by getNextActDev in list order, wrapping from the last to the first.
	 */
	public ArrayList mSensList = new ArrayList();
	/**
	 * Alarm Messages, newest first; while any exist, getNextActDev cycles through them instead of
	 * the sensors.
	 */
	public ArrayList mAlarms = new ArrayList();
	/**
	 * Device currently shown; changed by setActiveDevice, and reset to null by getNextActDev when
	 * a shown sensor is missing from mSensList.
	 */
	public TTDevice mActDev;

	// Last text fetched for each line
	private String mLine1 = "";
	private String mLine2 = "";

	/**
	 * When true, UpdateLCD sends DispData frames (a header, then one frame per message line)
	 * instead of two LCDString lines.
	 */
	public boolean mNewProtocol = false;

	public LCD() {
	}

	/**
	 * Registers this LCD as a parent of the shared clock, which is why setActiveDevice never
	 * detaches the clock.
	 */
	public LCD(byte cen, String dname, short dnbr) {
		name = dname;
		adr = new TTAddress(cen, TTDevs.LCD, dnbr);
		TDSMain.cu.mClock.AddParent(this);
	}

	protected void setActiveDevice(TTDevice dev) {
		setActiveDevice(dev, false, false);
	}

	/**
	 * The previous device is detached first, and only a shown Sensor gets this LCD as parent, so
	 * that its changes reach ChildChanged. A null dev selects the clock. fromtimeout true skips
	 * the timer logic and leaves any counter as it is; beep lets UpdateLCD sound the message's
	 * buzzer count.
	 */
	private void setActiveDevice(TTDevice dev, boolean fromtimeout, boolean beep) {
		synchronized (this) {
			// The clock always keeps this LCD as parent
			if (mActDev != null && !(mActDev instanceof Clock))
				mActDev.RemoveParent(this);
			if (dev == null)
				mActDev = TDSMain.cu.mClock;
			else
				mActDev = dev;
			if (mActDev != null)
				if (mActDev instanceof Sensor)
					mActDev.AddParent(this);
		}
		// Timer, display and parent update run outside the lock, on the device just stored.
		StartTimeOut(fromtimeout);
		UpdateLCD(beep);
		UpdateParents(GenCons.UPDATE_STATE);
	}

	/**
	 * Stops the counter while the shown device should stay up without a time limit, and otherwise
	 * restarts it so the 30 seconds count from now. Each stop sets mForcedEnd, interrupts the
	 * thread and waits at most one second.
	 */
	private void StartTimeOut(boolean fromtimeout) {
		if (!fromtimeout) {
			/*
			 * No timer for nothing, the linked sensor, an alarm or the clock
			 */
			if (mActDev == null || mActDev == mSensor
					|| (mActDev instanceof Message && !((Message) mActDev).mMessage)
					|| mActDev instanceof Clock) {
				try {
					if (mCounter != null && mCounter.isAlive()) {
						synchronized (this) {
							mForcedEnd = true;
						}
						mCounter.interrupt();
						mCounter.join(1000l);
						if (mCounter.isAlive())
							TDSMain.cu.log.Log(2,
									"Can't stop counter thread on LCD" + name);
					}
				} catch (InterruptedException e) {
					TDSMain.cu.log.Log(2,
							"Problem to stop counter thread on LCD" + name);
				}
				// The reference is cleared whether or not the join succeeded.
				mCounter = null;
				return;
			}
			/*
			 * Start new timer
			 */
			if (mCounter != null && mCounter.isAlive()) {
				synchronized (this) {
					mForcedEnd = true;
				}
				mCounter.interrupt();
				try {
					mCounter.join(1000l);
					if (mCounter.isAlive()) {
						TDSMain.cu.log.Log(2,
								"Can't stop counter thread to reset on LCD!" + name);
					}
				} catch (InterruptedException e) {
					TDSMain.cu.log.Log(2,
							"Problem to stop counter thread to reset on LCD!" + name);
				}
			}
			// A new counter starts only once the old one has ended; if the old one outlives the
			// one-second join, no new thread is created.
			if (mCounter == null || !mCounter.isAlive()) {
				mCounter = new Thread(this, "LCD Counter");
				mCounter.setPriority(Thread.MIN_PRIORITY);
				mCounter.start();
			}
		}
	}

	/**
	 * Index 1 gives the first line, and any other index the second: a Message's two texts, a
	 * Sensor's name and value, or the clock's time and date. Message and sensor text is also kept
	 * in mLine1/mLine2. Returns an empty string when nothing is shown.
	 */
	public String getLine(byte index) {
		synchronized (this) {
			if (mActDev == null)
				return "";
			if (mActDev instanceof Message) {
				Message m = (Message) mActDev;
				if (index == 1) {
					mLine1 = m.mText1;
					return mLine1;
				} else {
					mLine2 = m.mText2;
					return mLine2;
				}
			} else if (mActDev instanceof Sensor) {
				Sensor sens = (Sensor) mActDev;
				if (index == 1) {
					mLine1 = sens.getSensName16();
					return mLine1;
				} else {
					mLine2 = sens.getSensVal16();
					return mLine2;
				}
			} else if (mActDev instanceof Clock) {
				if (index == 1)
					return ((Clock) mActDev).getTime();
				else
					return ((Clock) mActDev).getDate();
			}
		}
		return "";
	}

	/**
	 * Alarms come first: indexOf gives -1 when the shown device is not an alarm, so index+1 starts
	 * at the first alarm, and the last alarm wraps to the first. Example: three alarms with the
	 * third shown give index 2, which equals size-1, so alarm 0 is returned. Without alarms, a
	 * shown sensor advances through mSensList. Any other device goes to the linked sensor, or else
	 * to the first listed sensor.
	 */
	protected TTDevice getNextActDev() {
		synchronized (this) {
			int index;
			// If we have alarms messages show next
			if (mAlarms.size() > 0)
				try {
					index = mAlarms.indexOf(mActDev);
					if (index == mAlarms.size() - 1) {
						return (Message) mAlarms.get(0);
					} else {
						return (Message) mAlarms.get(index + 1);
					}
				} catch (Exception e) {
					TDSMain.cu.log.Log(1, "LCD Problem next alarm");
					// fall through to the sensors
				}
			if (mActDev instanceof Sensor) {
				if (mSensList.size() > 0) {
					index = mSensList.indexOf(mActDev);
					// A shown sensor missing from the list is cleared and the call repeated; the
					// repeat then takes the non-sensor branch.
					if (index == -1) {
						// Should not be possible
						TDSMain.cu.log.Log(1, "unexpected sensor for LCD");
						mActDev = null;
						return getNextActDev();
					}
					if (index == mSensList.size() - 1)
						return (Sensor) mSensList.get(0);
					else
						return (Sensor) mSensList.get(index + 1);
				}
			} else {
				// If there is a sensor linked to the LCD
				// return that one
				if (mSensor != null)
					return mSensor;
				// If no linked sensor but a random list
				// return it's first element
				else if (mSensList.size() > 0)
					return (Sensor) mSensList.get(0);
			}
			// Also reached when a sensor is shown but mSensList is empty; setActiveDevice turns
			// null into the clock.
			return null;
		}
	}

	/**
	 * Puts an alarm at the front of the list, removing a repeat from its old place first, and
	 * shows it with the buzzer. Plain messages are shown without entering the list. On a Screen,
	 * an alarm is also reported on the bus.
	 */
	public void addAlarm(Message dev) {
		synchronized (this) {
			// An alarm is moved to the front of the alarm list
			if (!dev.mMessage) {
				int index = mAlarms.indexOf(dev);
				if (index != -1)
					mAlarms.remove(index);
				mAlarms.add(0, dev);
			}
		}
		if (!dev.mMessage && getClass() == Screen.class) {
			SendMsg(BusCommands.Report, (byte) 1, dev.GetMsgData(BusCommands.Report, (byte) 1));
		}
		setActiveDevice(dev, false, true);
	}

	/**
	 * Removes an alarm without switching it off, and changes the display only if that alarm was
	 * the one shown. Plain messages and unlisted alarms only cause a redraw and a parent update.
	 */
	public void removeAlarm(Message dev) {
		synchronized (this) {
			if (dev instanceof Message && !dev.mMessage)
				if (mAlarms.contains(dev))
					ProcesMessageUpDown(dev, false);
		}
		UpdateLCD(false);
		UpdateParents(GenCons.UPDATE_STATE);
	}

	/**
	 * With the new protocol, a DispData header (info 0) is sent even when no message is shown,
	 * followed by one frame per message line numbered from 1. The old protocol sounds the buzzer
	 * only for a message with beep set, and a Screen redraws only for messages.
	 */
	private void UpdateLCD(boolean beep) {
		if (mNewProtocol) {
			SendMsg(BusCommands.DispData, (byte) 0);
			if ((mActDev != null) && (mActDev instanceof Message)) {
				Message mes = (Message) mActDev;
				for (byte i = 0; i < mes.LineCount(); i++) {
					SendMsg(BusCommands.DispData, (byte) (i + 1));
				}
			}
		} else {
			if (mActDev == null)
				return;
			if (mActDev instanceof Message && beep)
				SendMsg(BusCommands.BuzzerActivate, ((Message) mActDev).mBeeps);
			// Only update (beep) on screen on message.
			if (!(mActDev instanceof Message) && getClass() == Screen.class)
				return;
			SendMsg(BusCommands.LCDString, (byte) 1);
			SendMsg(BusCommands.LCDString, (byte) 2);
		}
	}

	/**
	 * cmd 3 is accepted without any action.
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		if (cmd == 3)
			return true;
		boolean retval = false;

		// Read once: the counter thread may switch the shown device meanwhile.
		TTDevice actDev = mActDev;
		switch (act) {
		// UP and DOWN on a message both acknowledge it: a plain message advances the display, and
		// an alarm is switched off and removed. On a sensor they are forwarded as TEMPUP/TEMPDOWN,
		// but only while it is powered.
		case UP:
			if (actDev == null)
				return false;
			if (actDev instanceof Message) {
				ProcesMessageUpDown(actDev, true);
				return true;
			}
			if (actDev instanceof Sensor && ((Sensor) actDev).mPower)
				retval = actDev.Do(cmd, Actions.TEMPUP, lvl);
			break;
		case DOWN:
			if (actDev == null)
				return false;
			if (actDev instanceof Message) {
				ProcesMessageUpDown(actDev, true);
				return true;
			}
			if (actDev instanceof Sensor && ((Sensor) actDev).mPower)
				retval = actDev.Do(cmd, Actions.TEMPDOWN, lvl);
			break;
		// The other sensor buttons are forwarded with the same level; on any other device they do
		// nothing but still reach the timer step.
		case SPEED:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPSPEED, lvl);
			break;
		case MODE:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPMODE, lvl);
			break;
		case STANDBY:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPSTANDBY, lvl);
			break;
		case ONOFF:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPONOFF, lvl);
			break;
		case DAY:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPDAG, lvl);
			break;
		case NIGHT:
			if (mActDev != null && mActDev instanceof Sensor)
				retval = mActDev.Do(cmd, Actions.TEMPNACHT, lvl);
			break;
		// MENU returns before the timer step below, because setActiveDevice already handles the
		// timer.
		case MENU:
			setActiveDevice(getNextActDev());
			return true;
		}
		// Every other action restarts or stops the counter for the shown device, so the 30 seconds
		// count from the last key press.
		StartTimeOut(false);
		return retval;
	}

	// The counter thread waits 30 seconds
	// and then activates the next one of the list
	public void run() {
		try {
			synchronized (this) {
				mForcedEnd = false;
			}
			// if it takes too long (>30 sec) switch to next
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
			}
			// StartTimeOut and Stop set mForcedEnd before they interrupt, so only an uninterrupted
			// sleep switches the display. The switch passes fromtimeout true, so this thread never
			// tries to stop or join itself.
			if (!mForcedEnd) {
				TTDevice tdev = getNextActDev();
				if (tdev instanceof Message)
					setActiveDevice(tdev, true, false);
				// If there is nothing to do switch back to the linked sensor
				// if it exists
				else {
					// Anything that is not an alarm, including the next sensor, gives way to the
					// linked sensor, or to the clock when there is none.
					setActiveDevice(mSensor, true, false);
				}
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log(2, "An Exception occured in the run method of "
					+ this.getClass().getName() + ": " + this.name);
			e.printStackTrace();
		}
	}

	/**
	 * Waits up to 1.5 seconds for the counter to end; mForcedEnd keeps the interrupted counter
	 * from changing the display.
	 */
	public void Stop() {
		if (mCounter != null && mCounter.isAlive()) {
			mForcedEnd = true;
			try {
				mCounter.interrupt();
				mCounter.join(1500);
				if (mCounter.isAlive())
					TDSMain.cu.log.Log(2, "LCD Stop Can't stop: " + name);
			} catch (InterruptedException e) {
				TDSMain.cu.log.Log(1, "Problem LCD Stop Can't stop: " + name);
			}
		}
	}

	/*
	 * called by children when something of interest happend
	 */
	public void ChildChanged() {
		UpdateLCD(false);

		// Only a sensor shown on the LCD is passed on to the parents
		if (mActDev != null) {
			if (mActDev instanceof Sensor) {
				UpdateParents(GenCons.UPDATE_STATE);
			}
		}
	}

	/**
	 * Answers only while a Sensor is shown. For fs.mAct 1 and 2, a DIM action on mHeat or mCool
	 * counts as on only when that list is non-empty and every output has a nonzero toestand; any
	 * other action counts as on when at least one output is nonzero. Example: outputs 0 and 50
	 * give false under DIM but true otherwise.
	 */
	public boolean IsState(TTFncSet fs, boolean FromButton) {
		synchronized (this) {
			/*
			 * A lcd device is in the select case actually a sensor.
			 */
			if (mActDev == null || !(mActDev instanceof Sensor))
				return false;
			Sensor sens = (Sensor) mActDev;
			switch (fs.mAct) {
			case 1:
				if (sens.mHAction == TTDevs.DIM) {
					for (int i = 0; i < sens.mHeat.size(); i++) {
						if (((TTFncSet) sens.mHeat.get(i)).mOutp.toestand == 0)
							return false;
					}
					if (sens.mHeat.size() > 0)
						return true;
				} else {
					for (int i = 0; i < sens.mHeat.size(); i++) {
						if (((TTFncSet) sens.mHeat.get(i)).mOutp.toestand != 0)
							return true;
					}
				}
				return false;
			case 2:
				if (sens.mCAction == TTDevs.DIM) {
					for (int i = 0; i < sens.mCool.size(); i++) {
						if (((TTFncSet) sens.mCool.get(i)).mOutp.toestand == 0)
							return false;
					}
					if (sens.mCool.size() > 0)
						return true;
				} else {
					for (int i = 0; i < sens.mCool.size(); i++) {
						if (((TTFncSet) sens.mCool.get(i)).mOutp.toestand != 0)
							return true;
					}
				}
				return false;
			// The remaining cases reuse the button codes to check the power state and the active
			// preset.
			case ONOFF:
				if (sens.mPower)
					return true;
				return false;
			case DAY:
				if (sens.mActPreset == Actions.TEMPDAG)
					return true;
				return false;
			case NIGHT:
				if (sens.mActPreset == Actions.TEMPNACHT)
					return true;
				return false;
			case STANDBY:
				if (sens.mActPreset == Actions.TEMPSTANDBY)
					return true;
				return false;
			}
		}
		return false;
	}

	public boolean IsNotState(TTFncSet fs) {
		return false;
	}

	/**
	 * A plain message just advances the display. An alarm is removed from mAlarms, and switched
	 * off through Do with all-zero arguments when setAlarmOf is set. The next alarm is selected
	 * only if this one was switched off or was the one shown.
	 */
	protected void ProcesMessageUpDown(TTDevice dev, boolean setAlarmOf) {
		synchronized (this) {
			int index;
			/*
			 * A single (non alarm) message is a quick shortcut to the next display state.
			 */
			if (((Message) dev).mMessage) {
				setActiveDevice(getNextActDev());
				return;
			}
			/*
			 * If the message is an alarm it's first removed from the list.
			 */
			index = mAlarms.indexOf(dev);
			if (index == -1)
				return;
			mAlarms.remove(dev);
			/*
			 * If the alarm has to be switched off do it here
			 */
			if (setAlarmOf)
				dev.Do(0, (byte) 0, (byte) 0, (byte) 0);
			/*
			 * Only when the alarm was switched off or was the one shown,
			 * the next alarm has to be set up for display
			 */
			if (!setAlarmOf && dev != mActDev)
				return;
			TTDevice NxtMsg;
			// If no alarms are left go back to the linked sensor
			if (mAlarms.size() > 0) {
				// The alarm that moved into the removed one's position is shown next, wrapping to
				// the first. Example: removing index 2 of three leaves two, so index resets to 0.
				if (index > mAlarms.size() - 1)
					index = 0;
				NxtMsg = (TTDevice) mAlarms.get(index);
				// On a Screen, the next alarm of a TPDISP device is reported on the bus before it
				// is shown.
				if (getClass() == Screen.class && NxtMsg.adr.fnc == TTDevs.TPDISP
						&& !((Message) NxtMsg).mMessage) {
					SendMsg(BusCommands.Report, (byte) 1, NxtMsg.GetMsgData(BusCommands.Report, (byte) 1));
				}
				setActiveDevice(NxtMsg);
			} else {
				// With no alarms left, the linked sensor is shown, or the clock when it is null.
				setActiveDevice(mSensor);
			}
		}
	}

	/**
	 * Shows the linked sensor, or the clock, when nothing has been selected yet, without starting
	 * a counter.
	 */
	public void Initialize() {
		if (mActDev == null) {
			setActiveDevice(mSensor, true, false);
		}

	}

	public TTDevice getActiveDev() {
		return mActDev;
	}

	/**
	 * info is the line index for both commands; for DispData, 0 requests the message header. Other
	 * commands return null.
	 */
	public byte[] GetMsgData(byte cmd, byte info) {
		if (cmd == BusCommands.LCDString) {
			String text = getLine(info);
			// Fixed 17 bytes: the line index, then up to 16 text bytes, padded with zeros.
			byte[] databfr = new byte[17];
			databfr[0] = info;
			boolean unicode = false;
			// Each character is split into a high and a low byte; any nonzero high byte switches
			// the whole line to GB2312 mode.
			int[] int_array = new int[text.length() * 2];

			for (int i = 0; i < text.length(); i++) {
				char tempc = text.charAt(i);
				int_array[2 * i] = (tempc & 0xFF00) >> 8;
				int_array[2 * i + 1] = tempc & 0x00FF;
				if (int_array[2 * i] > 0)
					unicode = true;
			}

			int datbuffteller = 0; // First data byte is line info (1, 2 or more)
			int ut = 0;

			// Each two-byte slot holds one converted wide character, or two narrow characters
			// packed together, or one narrow character followed by a space when the next is wide
			// or the text ends. Example: 'A' followed by a wide character gives 'A', ' ', then the
			// two converted bytes. At most 8 slots fit.
			if (unicode) {
				while (ut < int_array.length && datbuffteller < 16) {
					if (int_array[ut] != 0) {
						byte[] tmp = gb2312Convertor.UniToGb2312(int_array[ut + 1], int_array[ut]);
						databfr[datbuffteller + 1] = tmp[0];
						databfr[datbuffteller + 2] = tmp[1];
					} else {
						// There is a the superfluous empty byte. It needs to be removed.
						if (ut + 2 < int_array.length && int_array[ut + 2] == 0) {
							databfr[datbuffteller + 1] = (byte) int_array[ut + 1];
							databfr[datbuffteller + 2] = (byte) int_array[ut + 3];
							ut += 2;
						} else {
							databfr[datbuffteller + 2] = ' ';
							databfr[datbuffteller + 1] = (byte) int_array[ut + 1];
						}
					}
					datbuffteller += 2;
					ut += 2;
				}
			} else {
				// Plain text keeps only the low byte of its first 16 characters.
				while (2 * ut + 1 < int_array.length && ut < 16) {
					databfr[ut + 1] = (byte) int_array[2 * ut + 1];
					ut++;
				}
			}
			return databfr;
		} else if (cmd == BusCommands.DispData) {
			if ((mActDev != null) && (mActDev instanceof Message)) {
				Message m = (Message) mActDev;
				if (info == 0) {
					// Header: 0, message number high and low, beep count, 1 for an alarm or 0 for
					// a plain message, line count, reserved zero.
					byte[] firstlineinfo = new byte[7];
					firstlineinfo[0] = 0;
					firstlineinfo[1] = (byte) (m.adr.number >> 8);
					firstlineinfo[2] = (byte) (m.adr.number & 0xFF);
					firstlineinfo[3] = m.mBeeps;
					if (m.mMessage)
						firstlineinfo[4] = 0;
					else
						firstlineinfo[4] = 1;
					firstlineinfo[5] = m.LineCount();
					firstlineinfo[6] = 0; // reserved
					return firstlineinfo;
				}

				String text = m.getLine(info);

				// Remove the trailing spaces
				int len = text.length();
				while (len > 0 && text.charAt(len - 1) <= ' ') {
					len--;
				}
				if (len < text.length()) {
					if (len == 0)
						len = 1;
					text = text.substring(0, len);
				}

				byte unicode = 0;
				// Characters are stored low byte first; any nonzero high byte marks the line as
				// unicode, and then every byte is sent.
				byte[] charbytes = new byte[text.length() * 2];
				for (int i = 0; i < text.length(); i++) {
					char tempc = text.charAt(i);
					charbytes[2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
					charbytes[2 * i] = (byte) (tempc & 0x00FF);

					if (charbytes[2 * i + 1] != 0) {
						unicode = 1;
					}
				}
				if (unicode == 1) {
					byte[] data = new byte[charbytes.length + 4];
					data[0] = info; // line index
					data[1] = (byte) (m.adr.number >> 8); // high ID
					data[2] = (byte) (m.adr.number & 0xFF); // low ID
					data[3] = 1; // unicode

					for (int i = 0; i < charbytes.length; i++) {
						data[i + 4] = charbytes[i];
					}
					return data;
				} else {
					// Otherwise only the low byte of each character is sent, one per character
					// after the four-byte prefix.
					byte[] data = new byte[text.length() + 4];
					data[0] = info; // line index
					data[1] = (byte) (m.adr.number >> 8); // high ID
					data[2] = (byte) (m.adr.number & 0xFF); // low ID
					data[3] = 0; // not unicode

					int ut = 0;

					while (ut * 2 + 1 < charbytes.length && ut < data.length) {
						data[ut + 4] = charbytes[2 * ut];
						ut++;
					}
					return data;
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * The Set argument is not used; parents are reached by pushing this device onto the shared
	 * update queue.
	 */
	protected void UpdateParents(short Set) {
		TDSMain.cu.updateQueue.push(this);
	}

}
