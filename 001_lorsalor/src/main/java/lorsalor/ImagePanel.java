package lorsalor;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel that paints its background and then its image (if any) stretched over the whole panel;
 * its children paint on top.
 */
public class ImagePanel extends JPanel
{
	Image mImage;

	public ImagePanel(Image img)
	{
		mImage = img;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (mImage != null)
			g.drawImage(mImage, 0, 0, getWidth(), getHeight(), this);
	}
}
