package IxsaZa;

import Constants.TTDevs;

public class TTAddress {

    /**
     *centrale unit
     */
    public byte centrale;

    /**
     *function
      */
    public byte fnc;

    /**
     * Bus adress
     */
    public short number;

    /**
     * Constructor:<BR>
     * Define the adress
     * @param c Central Unit (bus nr.)
     * @param f Function
     * @param nbr Special adress
     */
    public TTAddress(byte c, byte f, short nbr){
		// Two function codes are replaced on construction, so equals and hashCode only ever see
		// the replacements: '=' becomes 52 and -41 becomes 30.
		if(f == (byte)'='){
			f = TTDevs.TPKEY;
		}
		if(f == TTDevs.Screen){
			f = TTDevs.LCD;
		}
		centrale = c;
		fnc = f;
		number = nbr;
    }


    /**
     * @return int
     */

    public int valueOf(){
		// Packs the fields as centrale<<24 | fnc<<16 | number. Example: centrale 1, fnc 9, number
		// 3 gives 0x01090003.
		return (centrale << 24 | ((fnc & 0xFF) << 16)) | (number & 0xFFFF);
    }

    /**
     * @return int
     */
    public int hashCode(){
		// Uses the same packing as getValue, so addresses that are equal by field also hash
		// equally.
		return (centrale << 24 | ((fnc & 0xFF) << 16)) | (number & 0xFFFF);
    }

    /**
     * @return int
     */

    public int getValue(){
    	return (centrale << 24 | ((fnc & 0xFF) << 16)) | (number & 0xFFFF);
    }


    /**
     * @param a adress
     * @return <B>true</B>  if equal<BR>
     * <B>false</B> if not equal
     */
    public boolean equals(TTAddress a){
		if(a == null) return false;
		return (a == null)?false:((centrale == a.centrale) & (fnc == a.fnc) & (number == a.number));
    }

    /**
     * @param o Object
     * @return <B>true</B>  if equal<BR>
     * <B>false</B> if not equal
     */
    public boolean equals(Object o){
		if(o == null || !(o instanceof TTAddress)) return false;
		TTAddress a = (TTAddress)o;
		return (centrale == a.centrale) & (fnc == a.fnc) & (number == a.number);
    }

}
