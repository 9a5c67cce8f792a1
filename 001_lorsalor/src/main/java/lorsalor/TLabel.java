/*
 * Label that paints a background image stretched to its full size, then draws its text centred
 * horizontally at the fixed baseline mBaseLine in mFont. The text is dark grey, or light grey
 * after SetEnabled(false).
 */
package lorsalor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class TLabel extends JLabel {

	ImageIcon mImg;
	Font mFont;
	private boolean mEnabled = true; // text is drawn greyed out when false
	int mBaseLine;
	
	public TLabel(ImageIcon img, String text,Font font,int bs) {
		super(text);
		mImg = img;
		mFont = font;
		mBaseLine = bs;
	}
	
	public void SetEnabled(boolean enabled) {
		mEnabled = enabled;	
		repaint();
	}
	
	public void paint(Graphics g) {
		super.paint(g);
	    // Drawn after super.paint, so the image covers what JLabel painted and the text drawn next
	    // sits on top.
	    g.drawImage(mImg.getImage(), 0, 0, getWidth(), getHeight(), this);		
		g.setFont(mFont);
		FontMetrics fm = g.getFontMetrics(mFont);
		double width = fm.getStringBounds(getText(), g).getWidth();
		if (mEnabled) {
			g.setColor(new Color(100, 100, 100));
		} else {
			g.setColor(new Color(190,190,190));
		}
		// For a label 186 wide and text 100 wide, x = 93 - 50 = 43.
		g.drawString(getText(), (int)((getWidth() / 2) - (width /2)),mBaseLine); 
			
	}
	
	public void setFont(Font f) {
		mFont = f;
	}
	
	public Font getFont() {
		return mFont;
	}
	
}
