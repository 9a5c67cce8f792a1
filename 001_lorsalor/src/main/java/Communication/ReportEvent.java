package Communication;

import java.util.EventObject;

/**
 * One frame received from the central unit: [0]=0x02, [1]=length, [2]=command, [3..]=payload,
 * last = checksum.
 */
public class ReportEvent extends EventObject
{
	public byte[] mData;

	public ReportEvent(Object source, byte[] data)
	{
		super(source);
		mData = data;
	}
}
