package lorsalor;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Header clock: about once a second writes the time in the label, sized to its text and placed
 * at the right of the header strip. Does nothing while the label is null (window not fullscreen).
 */
public class Clock implements Runnable
{
	JLabel mLabel;
	int mWidth;
	int mHeader;
	SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss");

	public Clock(JLabel lbl, int width, int header, Home home)
	{
		mLabel = lbl;
		mWidth = width;
		mHeader = header;
	}

	public void run()
	{
		while (true)
		{
			if (mLabel != null)
			{
				mLabel.setText(mFormat.format(new Date()));
				mLabel.setSize(mLabel.getPreferredSize());
				mLabel.setLocation(mWidth - mLabel.getWidth() - 10, (mHeader - mLabel.getHeight()) / 2);
				mLabel.repaint();
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}
}
