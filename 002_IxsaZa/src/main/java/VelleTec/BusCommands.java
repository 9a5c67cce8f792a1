/*
 * Defines the byte command codes 0 to 25 used in bus messages as constants in an interface, so any
 * class that implements or imports it can use the names. The three negative codes under the
 * fake-commands heading lie below every real code.
 */
package VelleTec;

public interface BusCommands {
	public static final byte Report			    =  0;
	public static final byte SwitchPulse		=  1;
	public static final byte SwitchPressed		=  2;
	public static final byte SwitchReleased		=  3;
	public static final byte SetLedStatus		=  4;
	public static final byte Ready			    =  5;
	public static final byte Acknowledge		=  6;
	public static final byte AcknowledgeBAD		=  7;
	public static final byte LocalMoodStored	=  8;
	public static final byte SwicthVeryLongPressed =  9;
	public static final byte BuzzerActivate		= 10;
	public static final byte Programm			= 11;
	public static final byte StatusKeys			= 12;
	public static final byte TeletouchCode		= 13;
	public static final byte AudioFunction		= 14;
	public static final byte LCDString			= 15;
	/**
	 * Shares the value 15 with LCDString, so a switch on a command byte can hold only one case
	 * label for both.
	 */
	public static final byte AnalogInputChange	= 15;
	public static final byte RelaySet			= 16;
	public static final byte MotorSet			= 17;
	public static final byte NotebookCom		= 18;
	public static final byte FunctionSet		= 19;
	public static final byte DimmerSet			= 20;
	public static final byte DimManual			= 21;
	public static final byte SensTarget			= 22;
	public static final byte SensSetting		= 23;
	public static final byte SYSTEM				= 24;
	public static final byte DispData			= 25;
	// fake commands
	public static final byte EndOfTransmission  = -16;
	public static final byte GuiCommand			= -15;
	public static final byte ExtReport			= -14;
}
