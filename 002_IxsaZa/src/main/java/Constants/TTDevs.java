package Constants;

/** Deze interface bevat alle execute codes die binnen het Central config programma gebruikt kunnen
 * worden.
*/
public interface TTDevs{

	/**
	 * Values above 127 read back negative: Screen is 215, GUI 216, RGB 217, CENTRALE 250 and LOGS
	 * 255 unsigned. The block is not in numeric order, so check for a clash before adding a code.
	 */
	public final static byte NO = 0,//!< Geen module
				  REL = 1,	//!< Relais module 0-15
				  DIM = 2,	//!< Dimmer module 0-15
				  PROCES = 3,	//!< Processor module 0-15
				  IFELSE = 4,	//!< Conditionele module 0-7
				  TIMED = 5,	//!< Timer module 0-3
				  MTRFNC = 6,	//!< Motor module 0-3
				  FAN = 7,	//!< Ventilator module 0-7
				  LMD = 8,	//!< Analoog te dimmen module 0-3
				  TLM = 9,	//!< Toggle level module
				  GMD = 10,	//!< Gray code module (8 ingangen en 4 uitgangen (AteljeII!)
				  TRANS = 11,	//!< Transmissie module
				  MOTION = 12,  //!< Motion Control (voor dmx),max 10
				  REGIME= 14,	//!< Regime module
				  FLAG = 15,	//!< FLAG module
				  SPEEDAND=56,	//!< SPEED WITH AND CONDITION module
				  SPEEDOR=57, //!< SPEED WITH OR CONDITION module

				  SENSOR = 20,	//!< Sensor module op de ATE databus
				  LCD = 30,	//!< LCD module (TDS13509), de extra info is een max master number
				  AUDZONE = 31, //!< Audio cobination module, increases XANTECH audio interface


				  SENSEXT = 65,	//!< SENSOR module op externe sensoren,de extra info = sensor nummer
				  AUDEXT = 66,	//!< Audio extra module


				  TPBEEP = 51,	//!< Beep means output command
				  TPKEY = 52,	//!< Key means output some digital interface code
				  SERVICE = 53,	//!< Service command to operate in the central unit
				  TPDISP = 54,  //!< Display command to operate in the central unit

				  COND = 60,   //!< EXEC COND MODULE,max 10
				  SECZONE1 = 61, //!< Secondary zone exec module 1

				  BUSMOTOR = 103,//!< BUS Motor module,max 10

				  STEP= 118,	//!< Voor demo's

			Screen   = (byte)-41,//!< Screens
			GUI = (byte)-40,
			RGB = (byte)-39,

			CENTRALE = (byte)-6,//!< Programma primary zone
			LOGS = (byte)-1;//!< Programma logs
}
