package lorsalor;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button of the popups with two icon pairs: the enabled pair (eOn, eOff) and the disabled pair
 * (dOn, dOff). SetEnabled picks the pair and SetOn the icon of it. Starts enabled and off, and
 * draws no border or fill of its own.
 */
public class SensorButton extends JButton
{
	ImageIcon mDisOn;
	ImageIcon mDisOff;
	ImageIcon mEnOn;
	ImageIcon mEnOff;
	boolean mOn = false;
	boolean mEnabled = true;

	public SensorButton(ImageIcon a, ImageIcon b)
	{
		this(a, a, b, b);
	}

	public SensorButton(ImageIcon dOn, ImageIcon dOff, ImageIcon eOn, ImageIcon eOff)
	{
		mDisOn = dOn;
		mDisOff = dOff;
		mEnOn = eOn;
		mEnOff = eOff;
		setContentAreaFilled(false);
		setBorder(null);
		UpdateIcon();
	}

	public void SetOn(boolean on)
	{
		mOn = on;
		UpdateIcon();
	}

	public void SetEnabled(boolean enabled)
	{
		mEnabled = enabled;
		UpdateIcon();
	}

	private void UpdateIcon()
	{
		if (mEnabled)
			setIcon(mOn ? mEnOn : mEnOff);
		else
			setIcon(mOn ? mDisOn : mDisOff);
		repaint();
	}
}
