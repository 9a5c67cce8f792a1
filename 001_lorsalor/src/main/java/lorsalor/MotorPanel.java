/*
 * Shows a motor popup with a name display and a row of down, start/stop and up buttons. Each
 * button notifies Home through pnlPop_Clicked. Unless read-only, it then sends an FNC_MTRUPDOWN or
 * FNC_MTRSTARTSTOP command for motor mLd on mCen. Clicks do not change the buttons' lit states.
 * UpdateMotor reads those back from the shared Motor, at construction and on SetFnc.
 */
package lorsalor;

import Tables.Motor;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class MotorPanel extends PopUpPanel
    {
      Home mHome;
      Motor mMotor;
      int mLd;
      int mCen;
      TLabel mDisplay;
      SensorButton btnUp;
      SensorButton btnDown;
      SensorButton btnStartStop;

      /**
       * Leaves mHome and mMotor null and builds no buttons; uses icon 4 and writable mode.
       */
      public MotorPanel()
      {
        super(4,false);
      }

      public MotorPanel(Home home,Motor mot,int ld,int cen, boolean ro)
      {
        super(4,ro);
        mHome=home;
        mMotor=mot;
        mLd=ld;
        mCen=cen;
        // Absolute layout 186 pixels wide: down at x 0, start/stop at x 47 with width 92, up at x
        // 141, each 45 high below the 45-pixel display.
        this.setLayout(null);
        mDisplay=new TLabel(new ImageIcon(MotorPanel.class.getResource("/Images/SensorDisplay.gif")),mMotor.mName,new Font("Arial",Font.BOLD,13),29);
        mDisplay.setBounds(0,0,186,45);
        this.add(mDisplay);
        ImageIcon onUp=null;
        ImageIcon offUp=null;
        ImageIcon onDown=null;
        ImageIcon offDown=null;
        onUp=new ImageIcon(MotorPanel.class.getResource("/Images/MotorArrowUp-on.gif"));
        offUp=new ImageIcon(MotorPanel.class.getResource("/Images/MotorArrowUp-off.gif"));
        onDown=new ImageIcon(MotorPanel.class.getResource("/Images/MotorArrowDown-on.gif"));
        offDown=new ImageIcon(MotorPanel.class.getResource("/Images/MotorArrowDown-off.gif"));
        btnDown=new SensorButton(onDown,offDown,onDown,offDown);
        btnDown.setBounds(0,47,45,45);
        btnDown.addActionListener(new ActionListener()
          {

            public void actionPerformed(ActionEvent evt)
            {
              btnDown_Clicked();
            }
          });
        this.add(btnDown);
        // Start/stop shows the stop image while mMotor.mOn is true and the start image otherwise.
        ImageIcon iconon=new ImageIcon(MotorPanel.class.getResource("/Images/MotorStop.gif"));
        ImageIcon iconoff=new ImageIcon(MotorPanel.class.getResource("/Images/MotorStart.gif"));
        btnStartStop=new SensorButton(iconon,iconoff,iconon,iconoff);
        btnStartStop.setBounds(47,47,92,45);
        btnStartStop.addActionListener(new ActionListener()
          {

            public void actionPerformed(ActionEvent evt)
            {
              btnStartStop_Clicked();
            }
          });
        this.add(btnStartStop);
        btnUp=new SensorButton(onUp,offUp,onUp,offUp);
        btnUp.setBounds(141,47,45,45);
        btnUp.addActionListener(new ActionListener()
          {

            public void actionPerformed(ActionEvent evt)
            {
              btnUp_Clicked();
            }
          });
        this.add(btnUp);
        UpdateMotor();
        this.setOpaque(false);
        validate();
      }

      /**
       * Down sends LVL_OFF and up sends LVL_ON, both on the FNC_MTRUPDOWN item.
       */
      private void btnDown_Clicked()
      {
        mHome.pnlPop_Clicked();
        if(mReadOnly)
          return;
        mHome.SetItem(mCen,NbtConstants.FNC_MTRUPDOWN,mLd,NbtConstants.LVL_OFF);
      }

      private void btnUp_Clicked()
      {
        mHome.pnlPop_Clicked();
        if(mReadOnly)
          return;
        mHome.SetItem(mCen,NbtConstants.FNC_MTRUPDOWN,mLd,NbtConstants.LVL_ON);
      }

      /**
       * Sends the fixed value 3 rather than an on/off level.
       */
      private void btnStartStop_Clicked()
      {
        mHome.pnlPop_Clicked();
        if(mReadOnly)
          return;
        mHome.SetItem(mCen,NbtConstants.FNC_MTRSTARTSTOP,mLd,3);
      }

      /**
       * Lights start/stop from mMotor.mOn and exactly one direction button from mMotor.mUp.
       */
      public void UpdateMotor()
      {
        if(mMotor.mOn)
          btnStartStop.SetOn(true);
        else
          btnStartStop.SetOn(false);
        if(mMotor.mUp)
        {
          btnDown.SetOn(false);
          btnUp.SetOn(true);
        }
        else
        {
          btnUp.SetOn(false);
          btnDown.SetOn(true);
        }
      }

      /**
       * This int/double signature does not match PopUpPanel.SetFnc(byte,int,int,short[]), so only
       * callers of this overload reach it; its arguments are ignored.
       */
      public void SetFnc(int fnc,int nr,double val)
      {
        UpdateMotor();
      }

      /**
       * Returns only the FNC_MTRSTARTSTOP key, not the FNC_MTRUPDOWN one the arrow buttons send.
       */
      public ArrayList<HashKey> getKeys()
      {
        ArrayList<HashKey> keys=new ArrayList<HashKey>();
        keys.add(new HashKey(mCen,NbtConstants.FNC_MTRSTARTSTOP,mLd));
        return keys;
      }
    }
