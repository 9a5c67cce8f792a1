/*
 * Draws a button as one of two images stretched to its size, chosen by mState, with mText centred
 * in grey at a fixed baseline. setState only stores the flag, so callers must repaint to show the
 * change.
 */
package lorsalor;

import Tables.GuiTable;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class PageButton extends JButton
    {
      ImageIcon mImageOn;
      ImageIcon mImageOff;
      String mText;
      boolean mState;
      Font mFont;
      int mBaseLine;

      public PageButton(ImageIcon imageon,ImageIcon imageoff,boolean state,String text,int bs)
      {
        mImageOff=imageoff;
        mImageOn=imageon;
        mState=state;
        mText=text;
        mBaseLine=bs;
        // With GuiTable.Chinese set, the 15-point bold font is Monospaced instead of Arial.
        if(GuiTable.Chinese)
          mFont=new Font("Monospaced",Font.BOLD,15);
        else
          mFont=new Font("Arial",Font.BOLD,15);
      }

      public PageButton(ImageIcon imageon,ImageIcon imageoff,boolean state,String text,int bs,Font font)
      {
        mImageOff=imageoff;
        mImageOn=imageon;
        mState=state;
        mText=text;
        mBaseLine=bs;
        mFont=font;
      }

      public void setState(boolean state)
      {
        mState=state;
      }

      public void paint(Graphics g)
      {
        // The image is painted after super.paint and covers the standard look. Text x is half the
        // width minus half the text width, so 40-pixel text on a 99-pixel button starts at x 29.
        super.paint(g);
        if(mState)
          g.drawImage(mImageOn.getImage(),0,0,this.getWidth(),this.getHeight(),this);
        else
          g.drawImage(mImageOff.getImage(),0,0,this.getWidth(),this.getHeight(),this);
        g.setFont(mFont);
        FontMetrics fm=g.getFontMetrics(mFont);
        double width=fm.getStringBounds(mText,g).getWidth();
        g.setColor(new Color(100,100,100));
        g.drawString(mText,(int)((this.getWidth()/2)-(width/2)),mBaseLine);
      }
    }
