/*
 * Holds one license byte, stored as given to the constructor.
 */
package lorsalor;

public class LicenseData
    {
      byte mLic;

      public LicenseData(byte lic)
      {
        mLic=lic;
      }
    }
