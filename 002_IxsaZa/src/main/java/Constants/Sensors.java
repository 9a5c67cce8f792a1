package Constants;

/** Deze interface bevat de constanten die voor een sensoren gebruikt kunnen worden.
*/
public interface Sensors{
	/**
	 * NO and DIM also exist in TTDevs with other meanings, and DIM here is 4 but 2 in TTDevs and
	 * Actions. Qualify these names when implementing more than one of the interfaces.
	 */
	public final static byte NO= 0,		//!< No sensor at all
				  TEMP= 1,		//!< Temperature
				  VOCHT= 2,		//!< Humidity, absolute, relative and delta
				  DARK= 3,		//!< No light
				  DIM= 4,		//!< Dimm light, works like an OMD.
				  SUN= 5,		//!< Sun light detection (full sun level, controls central heating)
				  AIRZ= 6;		//!< Special airzone range (10 times 0.5m3 input, only 2 bytes in table, 10 times
							//!< pointer table and absolute pointer table, comms only through temperature inputs.
							//!< 0x100 and 0x180 depending on the direction of the outputs.
	public final static byte ANALOG = 7,
							//!< Special type off sensor ranges with analogue and digital values.
							//!< The limit numbers are used to filter the incoming values.
							//!< This means that when moving between different zones, the main one can be ignored
							//!< by settin it's event to Sensor Output.

		Daikin= (byte)101,	//!< Daikin with different interface.
		WIND= (byte)102;	//!< Wind

	/** Setting voor Daikin */
	public final static byte MODE_AUTO = 0,	//!< autprogr
					MODE_COOL = 1,	//!< cool
					MODE_HEAT = 2,  //!< heat
					MODE_HEATP= 3,	//!< heatpump
					MODE_VENT = 4,	//!< Vent
					MODE_STOP = 5;	//!<stop

	/** Settings */
	public final static byte SIGNAL_0_5V=0;		//!< Analog signal range (SIGNAL_0_5V default)
	/**
	 * SIGNAL values run 0 to 3, with 0 as the default.
	 */
	public final static byte SIGNAL_0_10V=1;		//!< Analog signal range
	public final static byte SIGNAL_0_20mA=2;		//!< Analog signal range
	public final static byte SIGNAL_4_20mA=3;		//!< Analog signal range

	/**
	 * The temperature units start at 1, and 0 has no constant.
	 */
	public final static byte TEMP_Celsius=1;		//!< Temperature range
	public final static byte TEMP_Farenheit=2;		//!< Temperature range

	/**
	 * CALC modes run 0 to 3 and UPD rates 0 to 7, so each fits in two and three bits.
	 */
	public final static byte CALC_NORMAL=0;		//!< Normal behaviour with filter
	public final static byte CALC_DIRECT=1;		//!< Analog signal goes directly to the limit events. log(2)delay as option.
	public final static byte CALC_MIN=2;			//!< send direct calculate (2^N average)
	public final static byte CALC_MAX=3;			//!< send direct calculate (2^N,max peak detect)

	public final static byte UPD_DIRECT=0;
	public final static byte UPD_5s_4=1;
	public final static byte UPD_5s_8=2;
	public final static byte UPD_5s_16=3;
	public final static byte UPD_20s_2=4;
	public final static byte UPD_20s_4=5;
	public final static byte UPD_20s_8=6;
	public final static byte UPD_20s_16=7;




	public final static short VAL_TEMP_UP = 5,
				  VAL_SENS_UP = 1;
	public final static short MAX_TDSSENS = 240;	//!< Max temp+sens available
	/**
	 * MAX_TEMP (16127) is one less than MAX_SENS (16128). MAX_SENSANA 1023 is the 10-bit maximum.
	 */
	public final static short MAX_TEMP = 16127;	//!< Max temp available
	public final static short MAX_SENSANA = 1023;	//!< Max temp available
	public final static short MAX_SENS = 16128;	//!< Max sens available
	public final static short NOT_OVER_RULED = 0;	//!< Not overruled value

	/**
	 * The error codes sit at 32762 to 32767, the top of the short range and far above MAX_SENS. A
	 * reading above MAX_SENS can therefore be treated as an error, not a value.
	 */
	public final static short ERROR_NODATA = 32767,	//!< Try again later...
				  ERROR_NOSENS = 32766, //!< If sensor not present and in normal mode, than return errornoSens
				  ERROR_ERROR = 32765,	//!< Wrong PIC code
				  ERROR_NOPOWER = 32764,//!< If sensor present but not powered
				  ERROR_NOMESS = 32763, //!< If sensor is sleeping for unknown reason
				  ERROR_NOLOOP = 32762; //!< If sensor is not added in running loop

	public final static short HIGH_TEMP = 3030;//!< If sensor does not answer, ruturn a value resembling 30.3 degrees celsius

}
