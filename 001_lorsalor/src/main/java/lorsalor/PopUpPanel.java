/*
 * Base for popup panels: holds the icon number and read-only flag the subclasses test, with empty
 * SetFnc, getKeys and RefreshData defaults.
 */
package lorsalor;

import java.util.ArrayList;

import javax.swing.JPanel;

public abstract class PopUpPanel extends JPanel
    {
      boolean mUpdated=false;
      public int mIcon;
      boolean mReadOnly;

      public PopUpPanel(int icon, boolean ro)
      {
        mIcon=icon;
        mReadOnly=ro;
      }

      public void SetFnc(byte cen,int fnc,int ld,short[] data)
      {
      }

      /**
       * Returns null, not an empty list, unless a subclass supplies keys.
       */
      public ArrayList<HashKey> getKeys()
      {
        return null;
      }

      public void setVisible(boolean vis)
      {
        super.setVisible(vis);
      }

      public void RefreshData()
      {
      }
    }
