package lorsalor;

/**
 * Key for one function of one item, used to route updates to panels.
 */
public class HashKey
    {
      int mFnc;
      int mLd;
      int mIndex=0;
      int mCen;
      String mTarget;

      public HashKey(int cen,int fnc,int ld)
      {
        mCen=cen;
        mFnc=fnc;
        mLd=ld;
      }

      public HashKey(int cen,int fnc,int ld,int index)
      {
        mCen=cen;
        mFnc=fnc;
        mLd=ld;
        mIndex=index;
      }

      /**
       * Equal only to a HashKey of the same runtime class with matching mCen, mFnc, mLd and mIndex,
       * the fields that hashCode is made of.
       */
      public boolean equals(Object obj)
      {
        if(obj==null)
          return false;
        if(!this.getClass().equals(obj.getClass()))
          return false;
        HashKey hk=(HashKey)obj;
        if(mFnc!=hk.mFnc)
          return false;
        if(mLd!=hk.mLd)
          return false;
        if(mCen!=hk.mCen||mIndex!=hk.mIndex)
          return false;
        return true;
      }

      public int hashCode()
      {
        String temp=mCen+"|"+mFnc+"|"+mLd+"|"+mIndex;
        return temp.hashCode();
      }
    }
