/*
 * Shows a vertical dimmer popup with an ON button on top, a scale holding a draggable slider, and
 * an OFF button below. Clicks, and the slider's release point, become a 0..100 level. The level
 * goes to Home.SetItem as FNC_DIM for (mCen, mLd), or to ColorChooser.setBrightness. Dragging only
 * moves the slider. setLevel is the one place that positions and labels the slider and lights ON
 * or OFF. In read-only mode Home is still notified, but no level is sent.
 */
package lorsalor;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class DimPanel extends PopUpPanel
    {
      /**
       * Each constructor with arguments sets one of these two; handlers test mHome for null to
       * pick where a level goes.
       */
      Home mHome=null;
      ColorChooser mColorChooser=null;
      /**
       * With FNC_DIM, mCen and mLd form the key sent to Home and returned by getKeys; the
       * ColorChooser constructor sets both to 0.
       */
      int mLd;
      int mCen;
      private int mLevel;
      PageButton btnOff;
      PageButton btnOn;
      PageButton btnLevel;
      boolean mValueAdjusting=false;
      boolean mMoving=false;

      public DimPanel()
      {
        super(1,false);
      }

      public DimPanel(Home huis,int br,int ho,int ld,int cen,int level, boolean ro,int ic)
      {
        super(ic,ro);
        mHome=huis;
        Init(br,ho,ld,cen,level);
      }

      public DimPanel(ColorChooser cc,int br,int ho,int level, boolean ro,int ic)
      {
        super(ic,ro);
        mColorChooser=cc;
        Init(br,ho,0,0,level);
      }

      /**
       * Children get absolute bounds: ON at y 0, the scale at y 47 with height ho-94, OFF at y
       * 244; with ho 289 the scale ends at y 241, just above OFF.
       */
      private void Init(int br,int ho,int ld,int cen,int level)
      {
        ImageIcon on,off;
        this.setLayout(null);
        mLd=ld;
        mCen=cen;
        mLevel=level;
        this.setSize(br,ho);
        on=new ImageIcon(DimPanel.class.getResource("/Images/DimmerOn-on.gif"));
        off=new ImageIcon(DimPanel.class.getResource("/Images/DimmerOn-off.gif"));
        if(mLevel==100)
          btnOn=new PageButton(on,off,true,"ON",29);
        else
          btnOn=new PageButton(on,off,false,"ON",29);
        btnOn.addActionListener(new ActionListener()
          {

            public void actionPerformed(ActionEvent evt)
            {
              BtnOn_MouseClicked();
            }
          });
        this.add(btnOn);
        btnOn.setBounds(0,0,br,45);
        on=new ImageIcon(DimPanel.class.getResource("/Images/DimmerOff-on.gif"));
        off=new ImageIcon(DimPanel.class.getResource("/Images/DimmerOff-off.gif"));
        if(mLevel==0)
          btnOff=new PageButton(on,off,true,"OFF",25);
        else
          btnOff=new PageButton(on,off,false,"OFF",25);
        btnOff.addActionListener(new ActionListener()
          {

            public void actionPerformed(ActionEvent evt)
            {
              BtnOff_MouseClicked();
            }
          });
        this.add(btnOff);
        btnOff.setBounds(0,244,br,45);
        on=new ImageIcon(DimPanel.class.getResource("/Images/DimmerScale.gif"));
        final JLabel lblScale=new JLabel(on);
        lblScale.setBounds(0,47,br,ho-94);
        this.add(lblScale);
        lblScale.addMouseListener(new MouseAdapter()
          {

            public void mouseReleased(MouseEvent evt)
            {
              lblScale_MouseClicked(evt.getPoint().y);
            }
          });
        on=new ImageIcon(DimPanel.class.getResource("/Images/DimmerSlider-on.gif"));
        btnLevel=new PageButton(on,on,true,"Val",28,new Font("Arial",Font.BOLD,18));
        // The slider is a child of the scale label, so its bounds and drag coordinates are
        // relative to the scale.
        lblScale.add(btnLevel);
        btnLevel.addMouseListener(new MouseAdapter()
          {

            public void mouseReleased(MouseEvent evt)
            {
              btnLevel_MouseReleased(evt.getPoint().y);
            }
          });
        btnLevel.addMouseMotionListener(new MouseMotionAdapter()
          {

            public void mouseDragged(MouseEvent evt)
            {
              btnLevel_MouseMoved(evt.getPoint().y);
            }
          });
        // This must follow creation of all three buttons, since setLevel touches each of them.
        setLevel(mLevel);
        this.setOpaque(false);
      }

      private void BtnOn_MouseClicked()
      {
        if(mHome!=null)
        {
          // pnlPop_Clicked runs before the read-only check, so Home hears of the click even when
          // nothing is sent.
          mHome.pnlPop_Clicked();
          if(mReadOnly)
            return;
          mHome.SetItem(mCen,NbtConstants.FNC_DIM,mLd,100);
        }
        else
        {
          if(mReadOnly)
            return;
          mColorChooser.setBrightness(100);
        }
      }

      private void BtnOff_MouseClicked()
      {
        if(mHome!=null)
        {
          mHome.pnlPop_Clicked();
          if(mReadOnly)
            return;
          mHome.SetItem(mCen,NbtConstants.FNC_DIM,mLd,0);
        }
        else
        {
          if(mReadOnly)
            return;
          mColorChooser.setBrightness(0);
        }
      }

      private void lblScale_MouseClicked(int y)
      {
        // map the click position on the 152 pixel scale to 0..100%
        y-=22;
        // Clicks above y 22 give 100 and below y 174 give 0; e.g. y 98 becomes 76, and
        // (152-76)*100/152 gives 50 with integer division.
        if(y<0)
          y=0;
        if(y>152)
          y=152;
        int level=((152-y)*100)/152;
        if(mHome!=null)
        {
          mHome.pnlPop_Clicked();
          if(mReadOnly)
            return;
          mHome.SetItem(mCen,NbtConstants.FNC_DIM,mLd,level);
        }
        else
        {
          if(mReadOnly)
            return;
          mColorChooser.setBrightness(level);
        }
      }

      /**
       * Ignores the y it is passed and uses the slider's top where dragging left it; y 38 gives
       * round(114*100/152F) = 75.
       */
      private void btnLevel_MouseReleased(int y)
      {
        y=btnLevel.getLocation().y;
        if(y<0)
          y=0;
        int level=Math.round(((152-y)*100)/152F);
        if(mHome!=null)
        {
          mHome.pnlPop_Clicked();
          if(mReadOnly)
            return;
          mHome.SetItem(mCen,NbtConstants.FNC_DIM,mLd,level);
        }
        else
        {
          if(mReadOnly)
            return;
          mColorChooser.setBrightness(level);
        }
      }

      /**
       * Runs on every drag event and only moves the slider; unlike the click handlers, the
       * ColorChooser branch also calls pnlPop_Clicked.
       */
      private void btnLevel_MouseMoved(int y)
      {
        if(mHome!=null)
        {
          mHome.pnlPop_Clicked();
          if(mReadOnly)
            return;
        }
        else
        {
          mColorChooser.pnlPop_Clicked();
          if(mReadOnly)
            return;
        }
        // Drag y is relative to the slider, so adding its top gives the scale position; 22 is
        // roughly half the 43-pixel slider height.
        y=y+btnLevel.getLocation().y-22;
        if(y<0)
          y=0;
        if(y>152)
          y=152;
        btnLevel.setBounds(0,y,99,43);
      }

      /**
       * Maps 0..100 to a slider top of 152..0, so level 50 gives 76; the final repaint is needed
       * because PageButton.setState only stores the flag.
       */
      public void setLevel(int level)
      {
        mLevel=level;
        btnLevel.mText=""+level+"%";
        int y=152-(int)((152F*level)/100F);
        btnLevel.setBounds(0,y,99,43);
        if(level==100)
        {
          btnOn.setState(true);
          btnOff.setState(false);
        }
        else
          if(level==0)
          {
            btnOn.setState(false);
            btnOff.setState(true);
          }
          else
          {
            btnOn.setState(false);
            btnOff.setState(false);
          }
        this.repaint();
      }

      /**
       * Only data[0] is read; cen, fnc and ld are not checked.
       */
      public void SetFnc(byte cen,int fnc,int ld,short[] data)
      {
        setLevel(data[0]);
      }

      public ArrayList<HashKey> getKeys()
      {
        ArrayList<HashKey> keys=new ArrayList<HashKey>();
        keys.add(new HashKey(mCen,NbtConstants.FNC_DIM,mLd));
        return keys;
      }

      /**
       * With a Home, the slider is refreshed from the dimmer table at index mLd before the panel
       * shows.
       */
      public void setVisible(boolean vis)
      {
        if(vis&&mHome!=null)
          setLevel(mHome.tabel.mDimmers.get(mLd));
        super.setVisible(vis);
      }
    }
