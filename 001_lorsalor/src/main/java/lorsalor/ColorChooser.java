/*
 * Shows a popup for choosing one load's RGB colour. It has a hue/saturation field drawn at the
 * current brightness, a preview swatch and a DimPanel for brightness. A click on the field or a
 * brightness change converts HSB to RGB and sends it through Home.SetColor. The preview and the
 * dim level change only through setColor, which SetFnc and setVisible call with the RGB stored for
 * the load in Home's table. SetColors rebuilds the field image every time the brightness changes.
 */
package lorsalor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ColorChooser extends PopUpPanel {
	
	int mLd, mCen;
	/**
	 * The chooser's HSB state, each value from 0 to 1. Clicks and brightness changes edit it, and
	 * setColor replaces all three values.
	 */
	float mHue, mSat, mBright; 
	
	BufferedImage colors;
	ImagePanel mImgPanel, mBar;
	TLabel lblName, lblPrev;
	DimPanel pnlDim;
	JPanel pnlPrev;
	Home mHome;

	public ColorChooser()	{
		super(1, false);
	}

	public ColorChooser(Home huis, int cen, int ld, int level, boolean ro, int ic)	{
		//Initialize
		super(ic, ro);
		mHome = huis;
		mCen = cen;
		mLd = ld;

		// The table must hold an entry for this load with at least three values (red, green,
		// blue), because the indexes are read directly.
		short rgb[] = (short[])mHome.tabel.mRGBRefs.get(new Integer(mLd));
		int red = rgb[0];
		int green = rgb[1];
		int blue = rgb[2];

		Color c = new Color(red, green, blue);
		float hsb[] = Color.RGBtoHSB(red, green, blue, null);
		mHue = hsb[0];
		mSat = hsb[1];
		mBright = hsb[2];

		setLayout(null);
		setSize(301, 289);

		ImageIcon leftUp = new ImageIcon(ColorChooser.class.getResource("/Images/ColorSelectorTextButton.gif"));
		lblName = new TLabel(leftUp, "Select a Color", new java.awt.Font("Arial", Font.BOLD, 13), 29);

		lblName.setBounds(0, 0, 200, 45);
		add(lblName);

		SetColors();

		ImageIcon leftUp2 = new ImageIcon(ColorChooser.class.getResource("/Images/ColorPreviewTextButton.gif"));
		lblPrev = new TLabel(leftUp2, "Preview", new java.awt.Font("Arial", Font.BOLD, 13), 25);
		lblPrev.setBounds(0, 244, 155, 45);
		add(lblPrev);

		pnlPrev = new JPanel();
		pnlPrev.setBackground(c);
		pnlPrev.setBounds(155, 244, 45, 39);
		add(pnlPrev);
		
		leftUp2 = new ImageIcon(ColorChooser.class.getResource("/Images/ColorPreviewUnderBar.gif"));
		mBar = new ImagePanel(leftUp2.getImage());
		mBar.setBounds(155, 283, 45, 6);
		add(mBar);
		
		// The DimPanel starts at brightness as a percent. For example, a brightness of 0.5 gives
		// level 50.
		pnlDim = new DimPanel(this, 99, 289, (int)(mBright * 100), mReadOnly, ic);
		pnlDim.setBounds(202, 0, 99, 289);
		add(pnlDim);

		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
			}
		});

		setOpaque(false);
	}
	
	/**
	 * val is a percent, so 40 gives mBright 0.4. Hue and saturation stay the same, the new colour
	 * is sent and the field is redrawn, but the preview swatch is not updated here.
	 */
	public void setBrightness(int val) {
			mHome.pnlPop_Clicked();
			mBright = val / 100f;

			Color c = Color.getHSBColor(mHue, mSat, mBright);
			mHome.SetColor(mCen, mLd, c.getRed(), c.getGreen(), c.getBlue());
			SetColors();
	}
	
	public void pnlPop_Clicked() {
		mHome.pnlPop_Clicked();
	}
	
	// Hue follows the x position, saturation the y position in the color field
	private void mImgPanel_Clicked(java.awt.Point loc) {
		if (mReadOnly) return;
		mHome.pnlPop_Clicked();
		// For a click at (100, 48), hue is 100/200 = 0.5 and saturation is 1 - 50/200 = 0.75.
		// Brightness stays the same. Unlike setBrightness, the read-only check returns before
		// pnlPop_Clicked is called.
		mHue = loc.x / 200f;
		mSat = 1 - ((loc.y + 2) / 200f);
		
		Color c = Color.getHSBColor(mHue, mSat, mBright);
		mHome.SetColor(mCen, mLd, c.getRed(), c.getGreen(), c.getBlue());
	}

	public void setColor(int r, int g, int b) {
		float hsb[] = Color.RGBtoHSB(r, g, b, null);
		mHue = hsb[0];
		mSat = hsb[1];
		mBright = hsb[2];
		Color c = new Color(r, g, b);
		pnlPrev.setBackground(c);
		pnlDim.setLevel((int)(mBright * 100));
		SetColors();
	}

	/**
	 * Replaces the field panel on each call. Any exception from removing the previous panel is
	 * ignored, including the one raised on the first call when there is no panel yet.
	 */
	private void SetColors() {
		int x = 0, y = 0;
		float i = 0.02f;
		float j = 0;
		try {
			try {
				remove(mImgPanel);
			}
			catch(Exception ex) {}
			mImgPanel = null;
			colors = null;
			colors = new BufferedImage(200, 195, BufferedImage.TYPE_INT_RGB);
			// Pixels are painted in 2x2 blocks. Across the width, hue goes up by 0.01 per block,
			// from 0 to 0.99. Down the height, saturation falls from 0.98 by 0.01 per block. The
			// image is 195 rows tall, so the last block row at y 194 is one pixel high and skips y
			// + 1.
			for (y = 0;y < 195;y+=2) {
				for (x = 0;x < 200;x+=2) {
					colors.setRGB(x, y, Color.HSBtoRGB(j, 1 - i, mBright));
					colors.setRGB(x + 1, y, Color.HSBtoRGB(j, 1 - i, mBright));
					if (y != 194) {
						colors.setRGB(x, y + 1, Color.HSBtoRGB(j, 1 - i, mBright));
						colors.setRGB(x + 1, y + 1, Color.HSBtoRGB(j, 1 - i, mBright));
					}
					j += 0.010;
				}
				j =0;
				i += 0.010;
			}
		}
		catch(Exception ex) {}
		mImgPanel = new ImagePanel(colors);
		mImgPanel.setBounds(0, 47, 200, 195);
		// getPoint is relative to the field panel, which is the coordinate space that
		// mImgPanel_Clicked maps to hue and saturation.
		mImgPanel.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent evt) {
				mImgPanel_Clicked(evt.getPoint());
			}
		});
		add(mImgPanel);
		mImgPanel.repaint(100);

	}

	/**
	 * data must hold red, green and blue in the range 0 to 255. Outside that range the Color
	 * constructor in setColor throws IllegalArgumentException.
	 */
	@Override
	public void SetFnc(byte cen, int fnc, int ld, short[] data) {
		setColor((int)data[0], (int)data[1], (int)data[2]);
		
	}
	
	/**
	 * Reloads the stored colour from the table on every call, including hiding, so the table needs
	 * this load's entry at those times too.
	 */
	@Override
	public void setVisible(boolean vis) 	{
		short rgb[] = (short[])mHome.tabel.mRGBRefs.get(new Integer(mLd));
		int red = rgb[0];
		int green = rgb[1];
		int blue = rgb[2];
		
		setColor(red, green, blue);
		super.setVisible(vis);
	}

	/**
	 * Builds a new one-element list on every call, keyed by central, the RGB function code and
	 * load.
	 */
	@Override
	public ArrayList<HashKey> getKeys() {
		ArrayList<HashKey> keys = new ArrayList<HashKey>();
		keys.add(new HashKey(mCen, NbtConstants.FNC_RGB, mLd));
		return keys;
	}
}
