/*
 * Byte result codes for a lookup: found, not found, or unknown.
 */
package VelleTec;

public interface BusErrors {
	public static final byte NotFound = 111;
	public static final byte UnKnow = -1;
	public static final byte Found = 0;
}
