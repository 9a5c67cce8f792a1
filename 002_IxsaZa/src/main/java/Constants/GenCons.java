package Constants;

/** Deze interface bevat de constanten die overal in de applicatie gebruikt kunnen worden. */
public interface GenCons{
	/**
	 * These are int because 55956 to 55958 do not fit in a short, whose maximum is 32767. The
	 * three ports are consecutive.
	 */
	public final static int	SW_PER_TPT=8, //!< Counter value for a transmit of full new layout (control * specified in protocol)
			GUI_PORT=55956,
			LIB_PORT=55957,
			CEN_PORT=55958;


	/**
	 * LVLON and LVLUP are both 0xFF (255 unsigned), and LVLOFF and LVLDOWN are both 0, so a level
	 * cannot be told from a direction by value. ERROR_DEV_NOT_FOUND is 254 unsigned.
	 */
	public final static byte LVLON = (byte)-1,
				  LVLUP = (byte)-1,
				  LVL100 = (byte)100,
				  LVLOFF = (byte)0,
				  LVLDOWN = (byte)0,
				  ERROR_NO = (byte)0,
				  ERROR_DEV_BUSY = (byte)1,
				  ERROR_INT_NOT_FOUND = (byte)111,
				  ERROR_DEV_NOT_FOUND = (byte)-2,
				  ERROR_DEV_ERROR = (byte)-3;

	/// Flags voor layout en andere zaken
	public final static short UPDATE_STATE = 1, //!< Remote layout
					  UPDATE_SENSSETTING = 2, //!< Temp sensor layout
					  UPDATE_SENSTARGET = 4,  //!< Temp sensor layout
					  UPDATE_SENSOUTPUTS = 8, //!< Temp sensor layout
					  UPDATE_SENSDAYSET = 16, //!< Temp sensor layout
					  UPDATE_SENSNIGHTSET = 32,//!< Temp sensor layout
					  UPDATE_SENSSTANDBYSET = 64,//!< Temp sensor layout
					  UPDATE_SENSPRESETSET = 112,//!< Remote layout
					  UPDATE_ETHERNET = 128,//!< Remote layout
					  UPDATE_ERROR = 256,   //!< Remote layout
					  UPDATE_CHILDCHANGED = 512,
					  UPDATE_OFF = 1024;
}
