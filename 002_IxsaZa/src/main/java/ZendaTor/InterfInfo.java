/*
 * Holds four public bytes describing an interface; mLastError starts at -1 and the others at 0.
 */
package ZendaTor;

public class InterfInfo {
	public byte 	mTdsHigh 	= 0;
	public byte 	mTdsLow 	= 0;
	public byte 	mVersion 	= 0;
	public byte 	mLastError 	= -1;
	
	public InterfInfo(byte th,byte tl,byte v) {
		mTdsHigh  = th;
		mTdsLow	  = tl;
		mVersion  = v;
	}

	public InterfInfo() {
	}

}
