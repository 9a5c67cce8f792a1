/*
 * Paints a fixed 180 by 150 tile: a frame image at natural size, the title centred in grey at
 * baseline 26, and the plan image unscaled at (20,35). The constructor removes the border and
 * content fill so only these drawings show.
 */
package lorsalor;

import Tables.GuiTable;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class PageIconButton extends JButton
    {
      String mText;
      ImageIcon mPlan;
      ImageIcon mIcon;
      Font mFont;

      public PageIconButton(String text,ImageIcon plan)
      {
        mText=text;
        mPlan=plan;
        mIcon=new ImageIcon(PageIconButton.class.getResource("/Images/PlanOverviewButton.gif"));
        // As in PageButton, the font is Monospaced when GuiTable.Chinese is set.
        if(GuiTable.Chinese)
          mFont=new Font("Monospaced",Font.BOLD,13);
        else
          mFont=new Font("Arial",Font.BOLD,13);
        this.setContentAreaFilled(false);
        this.setBorder(null);
        this.setSize(180,150);
      }

      public void paint(Graphics g)
      {
        super.paint(g);
        g.drawImage(mIcon.getImage(),0,0,null);
        g.setFont(mFont);
        FontMetrics fm=g.getFontMetrics(mFont);
        double width=fm.getStringBounds(mText,g).getWidth();
        g.setColor(new Color(100,100,100));
        g.drawString(mText,(int)((this.getWidth()/2)-(width/2)),26);
        g.drawImage(mPlan.getImage(),20,35,null);
      }
    }
