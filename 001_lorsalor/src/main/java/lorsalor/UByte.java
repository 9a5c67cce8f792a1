package lorsalor;

public abstract class UByte {
	/**
	 * Reads a byte as unsigned: -1 becomes 255, and 127 stays 127.
	 */
	public static short ByteToShort(byte b) {		
		short s = (short)b;
		if(s < 0) s += 256;
		return s;
	}
}
