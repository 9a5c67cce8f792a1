package IxsaZa;

/**
 * An access card from cards.ini: its id, the reader that accepts it (-1: any reader) and the
 * input that it activates.
 */
public class Card {
	public int mID;
	public byte mReader;
	public byte mCentrale;
	public byte mBus;
	public byte mInput;

	public Card(int id, byte reader, byte cen, byte bus, byte input, String name) {
		mID = id;
		mReader = reader;
		mCentrale = cen;
		mBus = bus;
		mInput = input;
	}
}
