/*
 * Holds one report's centrale byte, function, mLd, error code and data array, all set once by the
 * constructor.
 */
package lorsalor;

public class ReportData {
	byte mCen;    //centrale
	int mFnc;
	int mLd;
	int mError;
	
	short[] mData;
	
	public ReportData(byte cen, int fnc, int ld, int error, short[] data) {
		mCen = cen;
		mFnc = fnc;
		mLd = ld;
		mData = data;
		mError = error;
	}
}
