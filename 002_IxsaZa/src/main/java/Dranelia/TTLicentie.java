package Dranelia;

/**
 * A licence code accepted by the LicentieManager: the product number it is for and the number
 * of seats it gives.
 */
public class TTLicentie {

	public String mTDSnr;
	private String mCode;
	private int mNumber;
	private int mUsed = 0;

	public TTLicentie(String tdsnr, String version, int number, String liccode) {
		mTDSnr = tdsnr;
		mNumber = number;
		mCode = liccode;
	}

	/**
	 * Takes a free seat
	 * @return <B>true</B> if a seat was free
	 */
	public synchronized boolean CheckOutLicentie() {
		if (mUsed >= mNumber) return false;
		mUsed++;
		return true;
	}

	/**
	 * Frees a taken seat
	 * @return <B>true</B> if a seat was taken
	 */
	public synchronized boolean CheckInLicentie() {
		if (mUsed <= 0) return false;
		mUsed--;
		return true;
	}

	/**
	 * Two licences are the same when their codes are
	 */
	public boolean equals(Object o) {
		return (o instanceof TTLicentie) && mCode.equals(((TTLicentie)o).mCode);
	}
}
