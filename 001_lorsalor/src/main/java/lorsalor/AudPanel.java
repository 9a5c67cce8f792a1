/*
 * Shows a popup control panel for one audio zone, picked by a central and a load number. It has
 * eight source buttons, up and down, previous and next, and an on/off button. Each button first
 * calls Home.pnlPop_Clicked and then, unless the panel is read-only, sends one audio function code
 * through Home.SetAudio. Clicks never change the highlights themselves: UpdateAudZone redraws them
 * from the shared Audio object's current source, at construction, on each SetFnc call and every
 * time the panel is shown.
 */
package lorsalor;

import Tables.Audio;
import Tables.GuiTable;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class AudPanel extends PopUpPanel {

	Home mHome;
	/**
	 * The zone's state. Only mSource and mName are read here, and this panel never writes to it.
	 */
	Audio mAudio;
	/**
	 * The load and central numbers, passed unchanged to every SetAudio call and to the key
	 * returned by getKeys.
	 */
	int mLd, mCen;
	
	TLabel lblName;
	JPanel pnlSource;
	JButton btnUp, btnDown, btnNext, btnPrev;
	SensorButton btnFM, btnCD, btnVIDEO, btnTAPE, btnAUX, btnSRC6, btnSRC7, btnSRC8, btnOff;
	
	/**
	 * Builds no child components and sets only the base state, so no button field is filled in.
	 */
	public AudPanel()	{
		super(6, false);	
	}

	/**
	 * The panel uses absolute layout at 233 by 186 pixels: a 45-pixel name bar, then three rows of
	 * 45-pixel cells placed 47 pixels apart. For example, columns start at x 0, 47, 94, 141 and
	 * 188, and 188 + 45 gives the 233 width.
	 */
	public AudPanel(Home home, Audio aud, int ld, int cen, boolean ro, int ic)	{
		//Initialize
		super(ic, ro);
		mHome = home;
		mAudio = aud;
		mLd = ld;
		mCen = cen;
		setSize(233, 186);
		setLayout(null);
		
		//Name
		ImageIcon icon = new ImageIcon(AudPanel.class.getResource("/Images/SensorDisplay.gif"));
		// When the table's Chinese flag is set, the name is drawn in Monospaced instead of Arial,
		// at the same bold 13-point size.
		if (GuiTable.Chinese) {
			lblName = new TLabel(icon, mAudio.mName, new java.awt.Font("Monospaced", Font.BOLD, 13), 29);
		}
		else {
			lblName = new TLabel(icon, mAudio.mName, new java.awt.Font("Arial", Font.BOLD, 13), 29);
		}
		lblName.setBounds(0, 0, 233, 45);
		add(lblName);

		//Source FM
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioFM-on.gif"));
		ImageIcon iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioFM-off.gif"));
		btnFM = new SensorButton(icon, iconoff, icon, iconoff);
		btnFM.setBounds(0, 47, 45, 45);
		btnFM.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnFM_Clicked();
			}
		});
		add(btnFM);

		//Source CD
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioCD-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioCD-off.gif"));
		btnCD = new SensorButton(icon, iconoff, icon, iconoff);
		btnCD.setBounds(47, 47, 45, 45);
		btnCD.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCD_Clicked();
			}
		});
		add(btnCD);
		
		//Source TAPE
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioTAPE-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioTAPE-off.gif"));
		btnTAPE = new SensorButton(icon, iconoff, icon, iconoff);
		btnTAPE.setBounds(94, 47, 45, 45);
		btnTAPE.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnTAPE_Clicked();
			}
		});
		add(btnTAPE);
		
		//Source VIDEO
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioVIDEO-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioVIDEO-off.gif"));
		btnVIDEO = new SensorButton(icon, iconoff, icon, iconoff);
		btnVIDEO.setBounds(141, 47, 45, 45);
		btnVIDEO.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnVIDEO_Clicked();
			}
		});
		add(btnVIDEO);
		
		//Up
		icon = new ImageIcon(AudPanel.class.getResource("/Images/SensorArrowUpOn.gif"));
		ImageIcon onclick = new ImageIcon(AudPanel.class.getResource("/Images/ArrowUp-OnClick.gif"));
		// Up and Down are plain JButtons with no on/off state. The pressed icon shows only while
		// the mouse is held, and removing the border lets the image fill the 45-pixel cell.
		btnUp = new JButton(icon);
		btnUp.setPressedIcon(onclick);
		btnUp.setBorder(null);
		btnUp.setBounds(188, 47, 45, 45);
		btnUp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnUp_Clicked();
			}
		});
		add(btnUp);
		
		//Source AUX
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioAUX-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioAUX-off.gif"));
		btnAUX = new SensorButton(icon, iconoff, icon, iconoff);
		btnAUX.setBounds(0, 94, 45, 45);
		btnAUX.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAUX_Clicked();
			}
		});
		add(btnAUX);
		
		//Source S6
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioS6-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioS6-off.gif"));
		btnSRC6 = new SensorButton(icon, iconoff, icon, iconoff);
		btnSRC6.setBounds(47, 94, 45, 45);
		btnSRC6.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSRC6_Clicked();
			}
		});
		add(btnSRC6);
		
		//Source S7
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioS7-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioS7-off.gif"));
		btnSRC7 = new SensorButton(icon, iconoff, icon, iconoff);
		btnSRC7.setBounds(94, 94, 45, 45);
		btnSRC7.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSRC7_Clicked();
			}
		});
		add(btnSRC7);
		
		//Source S8
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioS8-on.gif"));
		iconoff = new ImageIcon(AudPanel.class.getResource("/Images/AudioS8-off.gif"));
		btnSRC8 = new SensorButton(icon, iconoff, icon, iconoff);
		btnSRC8.setBounds(141, 94, 45, 45);
		btnSRC8.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSRC8_Clicked();
			}
		});
		add(btnSRC8);

		//Down
		icon = new ImageIcon(AudPanel.class.getResource("/Images/SensorArrowDownOn.gif"));
		onclick = new ImageIcon(AudPanel.class.getResource("/Images/ArrowDown-OnClick.gif"));
		btnDown = new JButton(icon);
		btnDown.setPressedIcon(onclick);
		btnDown.setBorder(null);
		btnDown.setBounds(188, 94, 45, 45);
		btnDown.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnDown_Clicked();
			}
		});
		add(btnDown);
		
		//Previous
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioPrevious.gif"));
		onclick = new ImageIcon(AudPanel.class.getResource("/Images/AudioPrevious-OnClick.gif"));
		btnPrev = new JButton(icon);
		btnPrev.setPressedIcon(onclick);
		btnPrev.setBorder(null);
		// Previous and Next each span two columns: 45 + 2 + 45 = 92 pixels wide.
		btnPrev.setBounds(0, 141, 92, 45);
		btnPrev.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnPrev_Clicked();
			}
		});
		add(btnPrev);
		
		//Next
		icon = new ImageIcon(AudPanel.class.getResource("/Images/AudioNext.gif"));
		onclick = new ImageIcon(AudPanel.class.getResource("/Images/AudioNext-OnClick.gif"));
		btnNext = new JButton(icon);
		btnNext.setPressedIcon(onclick);
		btnNext.setBorder(null);
		btnNext.setBounds(94, 141, 92, 45);
		btnNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnNext_Clicked();
			}
		});
		add(btnNext);
		
		//Off
		icon = new ImageIcon(AudPanel.class.getResource("/Images/OnOffGY-on.gif"));
		iconoff = new ImageIcon(SensPanel.class.getResource("/Images/OnOffGY-off.gif"));
		btnOff = new SensorButton(icon, iconoff, icon, iconoff);
		btnOff.setBounds(188, 141, 45, 45);
		btnOff.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOff_Clicked();
			}
		});
		add(btnOff);
		
		// Has to run after every button exists, because it sets the state of all nine
		// SensorButtons.
		UpdateAudZone();
		setOpaque(false);
		validate();
	}
	
	/**
	 * Turns off all eight source highlights, then lights at most one source plus the on/off
	 * button. With mSource equal to FNC_AUDIOCD, only btnCD and btnOff end up on. With
	 * FNC_AUDIOON, only btnOff is lit. Any other value turns btnOff off as well, so no button
	 * stays lit. btnOff is not cleared at the top because every branch sets it.
	 */
	public void UpdateAudZone() {
		btnFM.SetOn(false);
		btnCD.SetOn(false);
		btnTAPE.SetOn(false);
		btnVIDEO.SetOn(false);
		btnAUX.SetOn(false);
		btnSRC6.SetOn(false);
		btnSRC7.SetOn(false);
		btnSRC8.SetOn(false);
		switch(mAudio.mSource) 	{
		case NbtConstants.FNC_AUDIOON:
			btnOff.SetOn(true);
			break;
		
		case NbtConstants.FNC_AUDIOFM:
			btnOff.SetOn(true);
			btnFM.SetOn(true);
			break;

		case NbtConstants.FNC_AUDIOCD:
			btnOff.SetOn(true);
			btnCD.SetOn(true);
			break;
		
		case NbtConstants.FNC_AUDIOTAPE:
			btnOff.SetOn(true);
			btnTAPE.SetOn(true);
			break;
		
		case NbtConstants.FNC_AUDIOVIDEO:
			btnOff.SetOn(true);
			btnVIDEO.SetOn(true);
			break;
		
		case NbtConstants.FNC_AUDIOAUX:
			btnOff.SetOn(true);
			btnAUX.SetOn(true);
			break;
		
		case NbtConstants.FNC_AUDIOSRC6:
			btnOff.SetOn(true);
			btnSRC6.SetOn(true);
			break;
			
		case NbtConstants.FNC_AUDIOSRC7:
			btnOff.SetOn(true);
			btnSRC7.SetOn(true);
			break;
			
		case NbtConstants.FNC_AUDIOSRC8:
			btnOff.SetOn(true);
			btnSRC8.SetOn(true);
			break;
		
		default: //Off
			btnOff.SetOn(false);
			break;
		}
	}

	/**
	 * A toggle decided from the last known state. Only a source exactly equal to FNC_AUDIOOFF
	 * sends FNC_AUDIOON. Any other value, including an active source such as FM, sends
	 * FNC_AUDIOOFF. The highlight is left alone here and changes only when UpdateAudZone next
	 * runs.
	 */
	private void btnOff_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		if (mAudio.mSource == NbtConstants.FNC_AUDIOOFF) {
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOON);
		}
		else {
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOOFF);
		}
	}

	/**
	 * Each source button sends its own fixed source code. pnlPop_Clicked runs even on a read-only
	 * panel, because the read-only check comes after it.
	 */
	private void btnFM_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOFM);
	}

	private void btnCD_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOCD);
	}
	
	private void btnTAPE_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOTAPE);
	}

	private void btnVIDEO_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOVIDEO);
	}

	private void btnAUX_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOAUX);
	}

	private void btnSRC6_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOSRC6);
	}

	private void btnSRC7_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOSRC7);
	}

	private void btnSRC8_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOSRC8);
	}
	
	/**
	 * Sends the FNC_AUDIOL code that pairs with the current source. When the source is off, on or
	 * any value outside the eight sources, no case matches and nothing is sent.
	 */
	private void btnPrev_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		switch (mAudio.mSource) {
		case NbtConstants.FNC_AUDIOFM:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLFM); //FM-
			break;
		
		case NbtConstants.FNC_AUDIOCD:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLCD); //CD-
			break;
			
		case NbtConstants.FNC_AUDIOTAPE:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLTAPE); //TAPE-
			break;
			
		case NbtConstants.FNC_AUDIOVIDEO:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLVIDEO); //VIDEO-
			break;
		
		case NbtConstants.FNC_AUDIOAUX:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLAUX); //AUX-
			break;
		
		case NbtConstants.FNC_AUDIOSRC6:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLSRC6); //S6-
			break;
			
		case NbtConstants.FNC_AUDIOSRC7:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLSRC7); //S7-
			break;
			
		case NbtConstants.FNC_AUDIOSRC8:
			mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOLSRC8); //S8-
			break;
		}
	}
	
	/**
	 * Sends the current source code back unchanged. With FM active it sends FNC_AUDIOFM again, and
	 * with the zone off it sends FNC_AUDIOOFF, because no value is filtered out as it is for
	 * Previous.
	 */
	private void btnNext_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, mAudio.mSource);
	}
	
	/**
	 * Up and Down send fixed codes whatever the current source is.
	 */
	private void btnUp_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIOUP);
	}
	
	private void btnDown_Clicked() {
		mHome.pnlPop_Clicked();
		if (mReadOnly) return;
		mHome.SetAudio(mCen, mLd, NbtConstants.FNC_AUDIODOWN);
	}

	/**
	 * Ignores all of its arguments and redraws from mAudio, so the Audio object must already hold
	 * the new source when this is called.
	 */
	@Override
	public void SetFnc(byte cen, int fnc, int ld, short[] data) {
		UpdateAudZone();
		
	}

	/**
	 * Refreshes the highlights before the panel is shown, so each opening matches mAudio even if
	 * no SetFnc call came while it was hidden.
	 */
	@Override
	public void setVisible(boolean vis) 	{
		if (vis) UpdateAudZone();
		super.setVisible(vis);
	}

	/**
	 * Builds a new one-element list on every call, keyed by central, the audio zone function code
	 * and load.
	 */
	@Override
	public ArrayList<HashKey> getKeys() {
		ArrayList<HashKey> keys = new ArrayList<HashKey>();
		keys.add(new HashKey(mCen, NbtConstants.FNC_AUDZONE, mLd));
		return keys;
	}

	
}
