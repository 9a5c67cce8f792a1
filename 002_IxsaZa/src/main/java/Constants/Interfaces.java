package Constants;

/** Deze interface bevat alle schnittstelle codes die binnen het Central config programma gebruikt
 * kunnen worden.
*/
public interface Interfaces{

	/**Transmitters */
	public final static short REMOTE =1;         //!< Central transmitters, max 1
	/**
	 * The codes are short, not byte, because they reach 254 and a byte stops at 127. TP2B, TP4B
	 * and TP8B are numbered after their button count.
	 */
	public final static short TP2B = 2;          //!< two button transmitters, max 63
	public final static short TP4B = 4;          //!< four button transmitters, max 63
	public final static short TPLCD = 5;         //!< Newest type of transmitter with LCD and number of transmitters of that type 10
	public final static short ITALY = 6;         //!< Many buttons transmitters
	public final static short TP8B = 8;          //!< 8-button only transmitters
	public final static short DIGINP = 9;        //!< Digital inputs (8 for the 16 pol connector)
	/**
	 * The _I variants directly follow their base codes: DIGINP 9 and DIGINP_I 10, ANAINP 11 and
	 * ANAINP_I 12. Interfaces.ANAINP (11) is not ProgCommands.ANAINP (2).
	 */
	public final static short DIGINP_I = 10;     //!< Digital inputs (8 for the 16 pol connector)
	public final static short ANAINP = 11;       //!< 8 Analog inputs (0-10V)
	public final static short ANAINP_I = 12;     //!< 8 Analog inverted inputs (0-10V)
	public final static short TELTO = 13;         //!< Special screens for TC2000
	public final static short MRX  = 14;         //!< Macro RX, 255 types of 32 commands
	public final static short RC5ESI =15;        //!< Digital inputs (8 for the 16 pol connector)
	public final static short TPLI = 16;         //!< TPLI transmitters
	public final static short INPUTS1 =17;       //!< Digital inputs (8 for the 16 pol connector)
	public final static short INPUTS2 =18;       //!< Digital inputs (2 for the 20 pol connector)
	public final static short INPUTS3 =19;       //!< Digital inputs (8 for the 16 pol connector)
	public final static short INPUTS4 =20;       //!< Digital inputs (8 for the 16 pol connector)
	/**
	 * Several input codes carry the same description. Only the number tells the interfaces apart,
	 * so never merge codes because their comments match.
	 */
	public final static short INPUTSA =21;       //!< Digital inputs 8 for the 16 bits 16 pol connector)
	public final static short BEO = 22;
	public final static short BEOEXT = 23;       //!< Extended Beo4 interface
	public final static short GALAXY = 24;       //!< Samsung galaxy screen
	public final static short CARDREADER = 25;   //!< Digital input
	public final static short TPITVFD = 26;      //!< Digital input
	public final static short BOSE = 27;         //!< Digital input
	public final static short BOSEEXT = 28;      //!< Extended Bose interface
	public final static short SERVUS = 29;      //!< TPIT SERVUS KEYS
	public final static short DIGINP_16A = 30;   //!< 8 Digital inputs for the 12 bits 16 pol connector (8bit)
	public final static short DIGINP_16B = 31;   //!< 8 Digital inputs for the 12 bits 16 pol connector (4bit)
	public final static short ILLUS = 32;        //!< ILLUSTRABUS (16bits)
	public final static short TVINT = 33;        //!< TV Interface
	public final static short DIGINPFB = 34;     //!< Digital inputs (8 for the 16 pol connector)
	public final static short PROXIMITY = 35;    //!< Digital inputs (8 for the 16 pol connector) 
	public final static short LEARNABLE= 36;     //!< Learnable Remote transmitters, max 63
	public final static short XANTECH = 37;      //!< Xantech Audio
	public final static short LATUS1 = 38;       //!< LatusOne remote
	public final static short LATUS2 = 39;       //!< LatusOne remote
	public final static short LIFESTYLE = 40;    //!< Lifestyle remote
	public final static short LIFESTYLE2 = 41;   //!< Lifestyle remote
	public final static short AIRZONE = 42;      //!< Airzone
	public final static short LATUSLCD1 = 43;     //!< LTM LatusOne remote
	public final static short LATUSLCD2 = 44;     //!< LTM LatusOne remote
	public final static short DAIKIN = 45;        //!< Daikin RX

	/**
	 * The micro outputs use 101 to 103, the relay outputs 111 to 151 and the motors 201 and 202,
	 * so a code's hundreds range shows its kind.
	 */
	public final static short MICOUT1 = 101;     //!< Output 8 leds *16 furhter in plug of plus behind the specific 16 bit interfaces.
	public final static short MICOUT2 = 102;     //!< Output 8 RGB
	public final static short MICOUT3 = 103;

	/**Outputs */
	public final static short OUT08R= 111;      //!< Output 8 relays
	public final static short OUT08RCO = 112;   //!< Output 8 relays changeover
	public final static short OUT08SSR = 113;   //!< Output 8 Solid state relays
	public final static short OUT08SSRD = 114;  //!< Output digital 8 Solid state relays
	public final static short DIMMOD = 131;      //!< Deze wordt gebruikt bij het goed instellen van de verschillende dim modules
	public final static short D_TO_R = 140;      //!< 8 relays, digital in onthouden
	public final static short TDS13500 = 151;     //!< Test relay,small,low voltage,temperature sensor

	/**Motors */
	public final static short MOTORMOD = 201;
	public final static short MOTORDC = 202;
	/**Dims */
	public final static short BUSDIM8 = 251;      //!< Buss dimmer zonder buss, maar met stop bit en 1-8
	public final static short MICROSDIM = 252;    //!< Mikrosen dimmers
	public final static short DMXDIM = 253;       //!< DMX Demmers met max 512 adressen
	public final static short ETHERNET = 254;	 //!< EthernetModule,  max 8
	/**
	 * This block is not in numeric order. 244 to 254 are all used and 255 is free, so a new code
	 * here cannot stay below 256.
	 */
	public final static short TLDIM = 250;        //!< Mikrosen dimmers
	public final static short TLREL = 249;        //!< Mikrosen dimmers
	public final static short TDS13501 = 248;   //!< Test relay,changeover,low voltage,temperature sensor
	public final static short TDS12309 = 247;   //!< Test relay,changeover,low voltage,temperature sensor
	public final static short TDS12310 = 246;   //!< Test relay,changeover,low voltage,temperature sensor
	public final static short Cookie = 244;//!< Test
	public final static short Cookie_FB = 245;  //!< Test
}
