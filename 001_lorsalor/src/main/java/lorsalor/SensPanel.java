/*
 * Builds a popup for one sensor: either a compact label with name and value, or a 186x186 grid of
 * controls with arrows, a target display, day, standby and night presets, a mode label and an
 * on/off button. Each control handler reports the click to Home. Unless the panel is read-only, it
 * then sends a function byte through mHome.SetSensor for the sensor's centrale and mLd. Displayed
 * state is always pulled from the Sensor object, by the constructor, RefreshData and setVisible,
 * through the Set* methods. getValueString formats readings by sensor type and hands analog counts
 * to getLvlString and getIntDspVal for scaling.
 */
package lorsalor;

import Tables.GuiTable;
import Tables.Sensor;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SensPanel extends PopUpPanel {
	Home mHome;
	Sensor mSens;
	public int mLd;
	/**
	 * Mirrors whether mSens.mLevel was nonzero at the last SetOnOff; SetTarget and SetMode read
	 * it.
	 */
	boolean mOn = true;

	private int mPreset;

	JButton btnSettings;
	JButton btnSpeed;
	SensorButton btnOnOff;
	SensorButton btnDay;
	SensorButton btnStandby;
	SensorButton btnNight;
	SensorButton btnUp;
	SensorButton btnDown;
	
	TLabel lblSensTarget;
	TLabel lblMode;
	TLabel lblName;
	JPanel pnlProp;
	
	public SensPanel() {
		super(5, false);

	}

	/**
	 * ic and ro go to PopUpPanel, and ro is read back as mReadOnly by the click handlers. The null
	 * layout places every child with setBounds on a grid of 45-pixel cells with 2-pixel gaps: 0,
	 * 47, 94, 141.
	 */
	public SensPanel(Home home, Sensor sens, int ld, boolean ro, int ic) {
		super(ic, ro);
		setLayout(null);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				this_MouseClicked();
			}
		});
		mLd = ld;
		mHome = home;
		mSens = sens;

		// Compact layout when neither function slot has a function and the type is neither AIRZ
		// nor DAIKIN: only the 186x45 name label is built, and every control field stays null,
		// which the Set* methods check before touching controls.
		if (mSens.mFnc[0] == NbtConstants.FNC_NO && mSens.mFnc[1] == NbtConstants.FNC_NO && sens.mType != NbtConstants.AIRZ
				&& sens.mType != NbtConstants.DAIKIN) {
			// name and value only, no controls
			setSize(186, 40 + 5);
			ImageIcon image = new ImageIcon(SensPanel.class
					.getResource("/Images/SensorDisplay.gif"));
			if (GuiTable.Chinese)
				lblName = new TLabel(image,
						mSens.mName + ": " + getValueString(mSens.mValue),
						new Font("Monospaced", Font.BOLD, 13),29);
			else
				lblName = new TLabel(image,
						mSens.mName + ": " + getValueString(mSens.mValue),
						new Font("Arial", Font.BOLD, 13),29);

			lblName.setBounds(0, 0, 186, 45);
			add(lblName);
			
		} else {
			setSize(186, 186);
			ImageIcon image = new ImageIcon(SensPanel.class
					.getResource("/Images/SensorDisplay.gif"));
			if (GuiTable.Chinese)
				lblName = new TLabel(image,
						mSens.mName + ": " + getValueString(mSens.mValue),
						new Font("Monospaced", Font.BOLD, 13),29);
			else
				lblName = new TLabel(image,
						mSens.mName + ": " + getValueString(mSens.mValue),
						new Font("Arial", Font.BOLD, 13),29);

			lblName.setBounds(0, 0, 186, 45);
			add(lblName);
			
			ImageIcon iconon = new ImageIcon(SensPanel.class.getResource("/Images/SensorArrowDownOn.gif"));
			ImageIcon iconoff = new ImageIcon(SensPanel.class.getResource("/Images/SensorArrowDownOff.gif"));
			ImageIcon onclick = new ImageIcon(SensPanel.class .getResource("/Images/ArrowDown-OnClick.gif"));
			btnDown = new SensorButton(iconoff,iconon);
			btnDown.setPressedIcon(onclick);

			btnDown.setBounds(0, 47, 45, 45);
			btnDown.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnDown_MouseClicked();
				}
			});
			add(btnDown);
			
			image = new ImageIcon(SensPanel.class
					.getResource("/Images/SensorValueDisplay.gif"));
			lblSensTarget = new TLabel(image, getValueString(mSens.mTarget),
					new Font("Arial", Font.BOLD, 18),28);
			lblSensTarget.setBounds(47, 47, 92, 45);
			add(lblSensTarget);
			
			iconon = new ImageIcon(SensPanel.class.getResource("/Images/SensorArrowUpOn.gif"));
			iconoff = new ImageIcon(SensPanel.class.getResource("/Images/SensorArrowUpOff.gif"));
			onclick = new ImageIcon(SensPanel.class .getResource("/Images/ArrowUp-OnClick.gif"));
			btnUp = new SensorButton(iconoff,iconon);
			btnUp.setPressedIcon(onclick);
			btnUp.setBounds(141, 47, 45, 45);
			btnUp.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnUp_MouseClicked();
				}
			});
			add(btnUp);

		
			ImageIcon eon = new ImageIcon(SensPanel.class.getResource("/Images/SunOn-On.gif"));
			ImageIcon eoff = new ImageIcon(SensPanel.class.getResource("/Images/SunOn-Off.gif"));
			ImageIcon don = new ImageIcon(SensPanel.class.getResource("/Images/SunOff-On.gif"));
			ImageIcon doff = new ImageIcon(SensPanel.class.getResource("/Images/SunOff-Off.gif"));		
			btnDay = new SensorButton(don,doff,eon,eoff);
			btnDay.setBounds(0, 94, 45, 45);
			btnDay.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnDay_MouseClicked();
				}
			});
			add(btnDay);
			
			// Only temperature-style types get a standby button with an action; other types get a
			// plain button that shows the value-display image and reacts to nothing.
			if(mSens.mType == NbtConstants.TEMP || mSens.mType == NbtConstants.AIRZ || mSens.mType == NbtConstants.DAIKIN) {
				eon = new ImageIcon(SensPanel.class.getResource("/Images/StandbyOn-on.gif"));
				eoff = new ImageIcon(SensPanel.class.getResource("/Images/StandbyOn-off.gif"));
				don = new ImageIcon(SensPanel.class.getResource("/Images/StandbyOff-on.gif"));
				doff = new ImageIcon(SensPanel.class.getResource("/Images/StandbyOff-off.gif"));
				btnStandby = new SensorButton(don,doff,eon,eoff);
				btnStandby.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(java.awt.event.ActionEvent evt) {
						btnStandby_MouseClicked();
					}
				});
			} else {
				eon = new ImageIcon(SensPanel.class.getResource("/Images/SensorValueDisplay.gif"));
				btnStandby = new SensorButton(eon, eon);			
			}
			btnStandby.setBounds(47, 94, 45, 45);
			add(btnStandby);

			eon = new ImageIcon(SensPanel.class.getResource("/Images/NightOn-on.gif"));
			eoff = new ImageIcon(SensPanel.class.getResource("/Images/NightOn-off.gif"));
			don = new ImageIcon(SensPanel.class.getResource("/Images/NightOff-on.gif"));
			doff = new ImageIcon(SensPanel.class.getResource("/Images/NightOff-off.gif"));
			btnNight =  new SensorButton(don,doff,eon,eoff);
			btnNight.setBounds(94, 94, 45, 45);
			btnNight.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnNight_MouseClicked();
				}
			});
			add(btnNight);

			image = new ImageIcon(SensPanel.class
					.getResource("/Images/SensorValueDisplay.gif"));
			btnSettings = new JButton(image); //settings knopp
			btnSettings.setBounds(141, 94, 45, 45);
			btnSettings.setBorder(null);
			add(btnSettings);
			
			eon = new ImageIcon(SensPanel.class.getResource("/Images/ModeDisplay.gif"));
			btnSpeed = new JButton(eon); //speed knop
			btnSpeed.setBounds(0, 141, 45, 45);
			btnSpeed.setBorder(null);
			add(btnSpeed);
			
			image = new ImageIcon(SensPanel.class
					.getResource("/Images/ModeDisplay.gif"));
			lblMode = new TLabel(image, mSens.getModeString(),
					new Font("Arial", Font.BOLD, 13),25);
			lblMode.setBounds(47, 141, 92, 45);
			lblMode.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseReleased(MouseEvent e) {
					lblMode_MouseClicked();
				}
			});
			add(lblMode);

			iconon = new ImageIcon(SensPanel.class.getResource("/Images/OnOffGY-on.gif"));
			iconoff = new ImageIcon(SensPanel.class.getResource("/Images/OnOffGY-off.gif"));
			btnOnOff = new SensorButton(iconon,iconoff,iconon,iconoff);
			btnOnOff.setBounds(141, 141, 45, 45);
			add(btnOnOff);
			btnOnOff.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnOnOff_MouseClicked();
				}
			});

		}
		// Applies the sensor's current preset and level once all controls exist; SetOnOff also
		// sets the enabled states, the target text and the mode label.
		SetPreset(mSens.mPreset);
		SetOnOff(mSens.mLevel);
		setOpaque(false);
		validate();
	}

	private void this_MouseClicked() {
	}

	/**
	 * Each handler reports the click to Home first, even in read-only mode, and only then sends
	 * its function byte.
	 */
	private void btnDay_MouseClicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly)
			return;
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPDAG);
	}

	private void btnNight_MouseClicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly)
			return;
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPNACHT);
	}

	private void btnStandby_MouseClicked() {		
		mHome.pnlPop_Clicked();	
		if (mReadOnly)
			return;
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPSTANDBY);	
	}

	/**
	 * The arrows change the target directly, so all three preset buttons are shown as off
	 * afterwards; a later RefreshData reapplies mSens.mPreset.
	 */
	private void btnUp_MouseClicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly)
			return;
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPUP);
		btnDay.SetOn(false);
		btnNight.SetOn(false);
		btnStandby.SetOn(false);
	}

	private void btnDown_MouseClicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly)
			return;
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPDOWN);
		btnDay.SetOn(false);
		btnNight.SetOn(false);
		btnStandby.SetOn(false);
	}

	private void btnOnOff_MouseClicked() {
		mHome.pnlPop_Clicked();    

		if (mReadOnly)
			return;
		
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPONOFF);
	}

	private void lblMode_MouseClicked() {
		mHome.pnlPop_Clicked();

		if (mReadOnly)
			return;
		
		mHome.SetSensor(mSens.mCen, mLd, (byte) NbtConstants.FNC_TEMPMODE);
	}
	
	/**
	 * Turns a reading into display text: error codes first, then a format chosen by mSens.mType,
	 * with the unit appended except for error codes and analog values.
	 */
	private String getValueString(double val) {
		String unit = "°C";
		String valstr = val + "";
		int lvl = (int)val;
		
		// Values at or above MAX_SENS, compared after truncation to int, are error codes and are
		// shown as a short word with no unit.
		if(lvl >= (NbtConstants.MAX_SENS)) {
			switch(lvl) {
			case NbtConstants.ERROR_NOSENS:	// kan (nog) geen sensor data opvragen
				valstr = "Sens?";
				break;
			case NbtConstants.ERROR_NODATA:	// laatste waarde onbekend (en kan gecontroleerd worden)
				valstr = "Data?";
				break;
			case NbtConstants.ERROR_NOPOWER: // sensor power is off
				valstr = "Power?";
				break;
			case NbtConstants.ERROR_NOLOOP: // sensor control loop bezig
				valstr = "Loop?";
				break;
			case NbtConstants.ERROR_NOMESS: // sensor wait time (overslaan)
				valstr = "Wait.";
				break;
			default:
				valstr = "Error";
				break;
			}
			return valstr;
		}
		
		switch(mSens.mType) {
		case NbtConstants.VOCHT:
			unit = "%";
			// Humidity is truncated, not rounded: 55.7 shows as "55 %".
			valstr = (int)val + "";
			break;
		case NbtConstants.ANALOG:
			// Analog readings are raw counts; getLvlString scales them and appends the sensor's
			// own unit instead of one chosen here.
			return getLvlString((short)val);
		case NbtConstants.TEMP:
		case NbtConstants.AIRZ:
		// Temperatures keep Java's default double text, so 21.5 becomes "21.5 °C".
		case NbtConstants.DAIKIN:
			break;
		// Any other type is treated as light. 12000 gives "12000 L", because the unit shortens
		// above 10000. 25.6 rounds to "26 Lux", and 15.27 rounds half-up to one place as "15.3
		// Lux". 0.456 keeps two places as "0.46 Lux". Exactly 0 keeps the default text "0.0 Lux".
		default:
			unit = "Lux";
			if(val > 10000) {
				unit = "L";
			}
			try {
				if(val > 20) {
					valstr = Math.round((float)val) + "";
				} else if(val >= 1) {
					BigDecimal bd = new BigDecimal(val);
					bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
					valstr = bd.doubleValue() + "";				
				} else if(val == 0) {
					val = 0;
				} else {
					BigDecimal bd = new BigDecimal(val);
					bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					valstr = bd.doubleValue() + "";
				}
			} catch (NumberFormatException e) {
				Home.Log("NumberformatEx in SensvalToLux ");
			}
			break;
		}
		return valstr + " " + unit;
	}
	
	/**
	 * Formats a raw analog count as six right-aligned characters: -1 and -2 are sentinels, counts
	 * above MAX_SENSANA are errors, and anything else is scaled by getIntDspVal before mDecimals
	 * places the decimal point.
	 */
	public String getLvlString(short value) {
		synchronized(this) {	
			//get value from message
			if (value == -1) {
				return "data? "; // last value unknown and can't be checked
			} else if (value == -2) {
				return "sens? ";  // can't read sensor data
			} else if (value > NbtConstants.MAX_SENSANA) {
				return "error ";
			}
			
			//convert value to string
			String lvl = "";
			// The sign is split off first so the digit arithmetic works on a positive number; -123
			// with one decimal gives "-12.3".
			int intval = getIntDspVal(value);
			if (intval < 0) {
				lvl = "-";
				intval = -intval;
			}
			
			// With two decimals 5005 gives 50, ".", 0, then 5, which is "50.05"; with one decimal
			// 500 gives "50.0".
			if (mSens.mDecimals == 2) {
				int comma = (intval / 10) % 10;
				lvl = lvl + (intval / 100) + "." + comma;
			    comma = (intval % 10);
				lvl = lvl + comma;
			} else if (mSens.mDecimals == 1) {
				int comma = intval % 10;
				lvl = lvl + (intval / 10) + "." + comma;
			} else {
				lvl = lvl + intval;
			}

			lvl = lvl + mSens.mUnit;

			//shorten string
			if (lvl.length() > 6) {
				// Any result longer than six characters, including the unit, is replaced by
				// OVERFL.
				lvl = "OVERFL";
			}

			if (lvl.length() > 6) {
				lvl.substring(0, 5);
			}

			// Shorter results are left-padded with spaces to six characters, so "50.0%" becomes "
			// 50.0%".
			while (lvl.length() < 6) {
				lvl = " " + lvl;
			}

			return lvl;
		}
	}
	
	//convert value to integer to display
	public int getIntDspVal(short value) {
		int intval;
		float waarde = 0.0F;

		//calculate value
		if ((mSens.mSignal == 1) || (mSens.mSignal == 0)) { //0-10 Volt
			// Maps the raw count linearly onto mMin..mMax: signals 0 and 1 span 0..1023, signal 2
			// spans 0..900, and signal 3 spans 180..900. For example, min 0, max 100 and count 512
			// give 50.05, and with one decimal round(500.49) is 500. Any other signal leaves the
			// value at 0.
			waarde = (((mSens.mMax - mSens.mMin) / 1023.0F) * (float) (value)) + mSens.mMin;
		} else if (mSens.mSignal == 2) { //90°
			waarde = (((mSens.mMax - mSens.mMin) / 900.0F) * (float) (value)) + mSens.mMin;
		} else if (mSens.mSignal == 3) { //dali
			waarde = (((mSens.mMax - mSens.mMin) / 720.0F) * (float) (value - 180)) + mSens.mMin;
		}
		
		//round value
		if (mSens.mDecimals == 2) {
			// The value is scaled by 10 to the power mDecimals, so getLvlString can insert the
			// decimal point with integer arithmetic.
			intval = Math.round(waarde*100);
		} else if (mSens.mDecimals == 1) {
			intval = Math.round(waarde*10);
		} else {
			intval = Math.round(waarde);
		}

		return intval;
	}
	
	private void SetValue(){
		SetValue(mSens.mValue);                
	}

	private void SetValue(double val) {
		lblName.setText(mSens.mName + ": " + getValueString(val));
	}

	private void SetTarget() {
		SetTarget(mSens.mTarget);
	}

	/**
	 * Returns in the compact layout, which has no target label. Temperature-style types always
	 * show the target; other types show OFF while mOn is false.
	 */
	private void SetTarget(double tar) {
		if(lblSensTarget == null) {
			return;
		}
		if(mSens.mType == NbtConstants.TEMP || mSens.mType == NbtConstants.AIRZ || mSens.mType == NbtConstants.DAIKIN) {
			lblSensTarget.setText(getValueString(tar));
		} else {
			if(mOn) {
				lblSensTarget.setText(getValueString(tar));
			} else {
				lblSensTarget.setText("OFF");
			}
		}
	}
	
	private void SetPreset() {
		SetPreset(mSens.mPreset);
	}

	/**
	 * Records the preset and lights at most one of day, standby and night; an unknown preset
	 * clears all three. In the compact layout only mPreset is stored.
	 */
	private void SetPreset(int pres) {
		mPreset = pres;
		if (btnDay == null) return;
		if (pres == NbtConstants.FNC_TEMPDAG) {
			btnDay.SetOn(true);
			btnStandby.SetOn(false);
			btnNight.SetOn(false);
		} else if (pres == NbtConstants.FNC_TEMPNACHT) {
			btnDay.SetOn(false);
			btnStandby.SetOn(false);
			btnNight.SetOn(true);
		} else if (pres == NbtConstants.FNC_TEMPSTANDBY) {
			btnDay.SetOn(false);
			btnStandby.SetOn(true);
			btnNight.SetOn(false);
		} else {
			btnDay.SetOn(false);
			btnStandby.SetOn(false);
			btnNight.SetOn(false);
		}
	}	
	
	private void SetOnOff() {
		SetOnOff(mSens.mLevel);
	}
	
	/**
	 * Any nonzero level counts as on. mOn is set before the compact-layout check, so it is kept
	 * current even when there are no controls.
	 */
	private void SetOnOff(int val) {
		boolean e = true;
		if (val == 0)
			e = false;
		mOn = e;
		if (btnDay == null) return;
		btnOnOff.SetOn(e);
		btnUp.SetEnabled(e);
		btnDown.SetEnabled(e);
		lblSensTarget.SetEnabled(e);		
		// For temperature-style types the presets follow the on state. Other types keep the
		// presets enabled and switch the target label between OFF and the target instead.
		if(mSens.mType == NbtConstants.TEMP || mSens.mType == NbtConstants.AIRZ || mSens.mType == NbtConstants.DAIKIN) {
			btnDay.SetEnabled(e);
			btnNight.SetEnabled(e);
			btnStandby.SetEnabled(e);
		} else {
			if (!mOn) {
				lblSensTarget.setText("OFF");		
			} else {
				SetTarget(mSens.mTarget);
			}				
			btnDay.SetEnabled(true);
			btnNight.SetEnabled(true);	
			btnStandby.SetEnabled(true);
		}
		
		// Temperature-style types show OFF in the mode label when off. Otherwise SetMode runs, and
		// it writes the mode text only while mOn is true.
		if (e == false
				&& (mSens.mType == NbtConstants.AIRZ || mSens.mType == NbtConstants.TEMP || mSens.mType == NbtConstants.DAIKIN)) {
			lblMode.setText("OFF");
		} else {
			SetMode();
		}
	
		invalidate();
	}
	
	private void SetMode() {
		if (lblMode == null)
			return;
		if (!mOn) {
			return;
		} else {
			lblMode.setText(mSens.getModeString());
		}
	}
	
	/**
	 * Re-reads every displayed field from mSens. The final SetMode returns while the sensor is
	 * off, so an OFF written by SetOnOff stays.
	 */
	@Override
	public void RefreshData() {
		SetValue();
		SetTarget();
		SetPreset();
		SetOnOff();
		SetMode();
	}

	@Override
	public ArrayList<HashKey> getKeys() {
		ArrayList<HashKey> keys = new ArrayList<HashKey>();
		keys.add(new HashKey(mSens.mCen, NbtConstants.FNC_SENSOR, mLd));
		return keys;
	}

	@Override
	public void setVisible(boolean vis) {
		// State is refreshed from mSens only when the panel is being shown, before the super call,
		// so it appears with the sensor's current values.
		if (vis) {
			SetValue(mSens.mValue);
			SetTarget(mSens.mTarget);
			SetPreset(mSens.mPreset);
			SetOnOff(mSens.mLevel);		
			SetMode();
		}
		super.setVisible(vis);
	}
	
}
