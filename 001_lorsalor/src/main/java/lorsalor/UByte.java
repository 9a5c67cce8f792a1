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

	/**
	 * Reads a byte as unsigned into a long: -1 becomes 255.
	 */
	public static long ByteToLong(byte b) {
		return ByteToShort(b);
	}
}
