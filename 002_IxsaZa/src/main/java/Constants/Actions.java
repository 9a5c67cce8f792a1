package Constants;

/** Deze interface bevat alle actie codes die binnen het Central config programma gebruikt kunnen
 * worden.
 * Vrijwel alle acties die aan programma's worden gegeven zijn overal van toepassing. Alleen bij de
 * DIM acties is soms een speciale code nodig. Hierbij moet de betekenis ook opgezocht worden in
 * de handleiding van de module u gebruikt.
*/
public interface Actions{
	/** Deze acties zijn alom vertegenwoordigd in het hele systeem */
	public final static byte OFF = 0,
				  UNCPLD = 3,	//!< Alleen voor CPLD0.
				  TOGGLE = 103,	//!< Omzchakelen tussen Aan/Uit
				  ON = (byte)-1;	//!< In iedere module mogelijk

	/** dimmer module */
	public final static byte DIM = 2,	//!< Standaard timed dim
				  DIMUPDOWN = 16,//!< LMD wordt omgeschaald daar waar lichtknop down ingeheft wordt
				  DIMUP = 18,	//!< Enkel een opdimmen actie
				  DIMDOWN = 19,	//!< Enkel een dimmen actie
				  DIMSTEP = 17;	//!< De LMD wordt aangestuurd alsof het een OMD is

	/**
	 * Codes are only unique within a group. MTRCONT_STARTSTOP is 17, the same as DIMSTEP, and
	 * MTRSTARTSTOP is 6, the same as TEMPDIR6. A code only means something together with the
	 * module that receives it, so never switch on these values across groups.
	 */
	public final static byte MTRUPDOWN = 55,//!< Bij motor relay, 1 ingang (CPLD 25 )voor Op en Neer
				  MTRSTARTSTOP = 6,	//!< normale open, start en dan stop.
				  MTRUPSTOP = 7,	//!< normale open, start op en dan stop.
				  MTRDOWNSTOP = 8,	//!< normale open, start neer en dan stop.
				  MTRCONT_STARTSTOP = 17,//!< normale open, start samen met einde van input (motor relay)
				  MTRCONT_UPSTOP = 9,//!< normale open, start zodra open tenzij neer en dan stop bij het einde van de input (motor relay).
				  MTRCONT_DOWNSTOP=10;//!< normale open, start zodra neer tenzij op en dan stop bij het einde van de input (motor relay).

	/** Programma codes voor de temperatuur outputs */
	public final static byte TEMPDIR0 = 0,	//!< door aangeven welk programma de temperatuur verwerkt
				  TEMPDIR1 = 1,
				  TEMPDIR2 = 2,
				  TEMPDIR3 = 3,
				  TEMPDIR4 = 4,
				  TEMPDIR5 = 5,
				  TEMPDIR6 = 6,
				  TEMPDIRSWING = (byte)-1;//!< Temperatuur bal module (programma met cycly tijd). Dient enkel in cpld 23 te staan
	/**
	 * 21 to 24 run straight on into the day/night codes 25 to 31, and the audio codes start at 32.
	 */
	public final static byte TEMPUP = 21,	//!< Bij de temperatuur roteerknop kan de richting ook
				  TEMPDOWN = 22,	//!< worden ingesteld in plaats van de normale instelling
				  TEMPDAYNIGHT = 23,//!< waarbij de output de gekozen temperatuur ophaalt
				  TEMPFROST = 24;	//!< Door de temperatuurschakelaar daarop in te stellen
	public final static byte TEMPNACHT = 25,	//!< Nachtbedrijf
				  TEMPDAG = 26,	//!< Dagbedrijf
				  TEMPSETNACHT = 27,//!< Nacht temperatuur instellen
				  SENSLVL = 28,	//!< Centrale verwarming (sensor level)
				  TEMPSETDAG = 29, //!< Dag temperatuur instellen
				  TEMPMODE = 30,	//!< Instellen van een bepaalde bedrijfsmodus
				  TEMPSPEED = 31;	//!< Instellen van een bepaalde ventilator snelheid
	/**
	 * 90 to 93 sit between TEMPSETSTANDBY/TEMPSPAUTO (88, 89) and TEMPAUTO (94), so standby and
	 * cooling together take the block 88 to 99.
	 */
	public final static byte TEMPDAYSTANDBY = 90, //!< Instelling Dag -> Standby -> Dag
				  TEMPSTANDBYNIGHT = 91, //!< Instelling Nacht -> Standby -> Nacht
				  TEMPWINDOWOPEN = 92,   //!< Instelling Dag -> Standby -> Nacht -> Raam open -> Nacht
				  TEMPSTANDBY = 93;      //!< Instelling Standby

	/**
	 * 64 is not taken by any other action in this interface.
	 */
	public final static byte TEMPPRESET = 64;	//!< PRESET, deze instellingen gaan dan op de verwarming plaatsvinden.
	/**
	 * 71 to 73 are also AUDIOSRC6_VID to AUDIOSRC8_AUX. A preset code and an audio source code are
	 * told apart only by the module that receives them.
	 */
	public final static byte TEMPSETPRESET1_UPDOWN = 71,//!< Instelling preset 1 Up/Down (Of up/dag as Down/Nacht)
				  TEMPSETPRESET2_UPDOWN = 72,//!< Instelling preset 2 Up/Down (Of up/dag as Down/Nacht)
				  TEMPSETPRESET3_UPDOWN = 73;//!< Instelling preset 3 Up/Down (Of up/dag as Down/Nacht)

	/** ACTIES VOOR DE KOELSENSOR (op CPLD0) */
	public final static byte TEMPNO = 0,	//!< Geen koeling
				  TEMPAUTO = 94,	//!< Automatische keuze heffen en koel
				  TEMPHEAT = 95,	//!< Heating direct aslleen een verwarming aanwezig is
				  TEMPCOOL = 96,	//!< Koeling is aacties
				  TEMPSPLOW = 97,	//!< Snelheid laag
				  TEMPSPMED = 98,	//!< Snelheid middel
				  TEMPSPHIGH = 99,	//!< Snelheid hoog
				  TEMPSPAUTO = 89,	//!< Auto functie aan
				  TEMPSETSTANDBY=88,//!< Standby
				  TEMPONOFF = 104,	//!< Ventilator aan/uit
				  TEMPVENT = 105,	//!< Koeling is vent
				  TEMPSTOP = 106,	//!< Koeling is uitschakelen
				  TEMPHEATP = 107;//!< Koeling is verwarming met 4 standen ventilator en 3 standen warmte

	/** Audio zaken */
	public final static byte AUDIOUP = 32,	//!< Audio geluid sterker sturen
				  AUDIODOWN = 33,	//!< Audio geluid zachter sturen
				  AUDIOSWITCH = 34,	//!< Audio aan of uit sturen
				  AUDIOLSRC5 = 35,	//!< Last source
				  AUDIOON = 36,	//!< Audio aan sturen
				  AUDIOOFF = 37,	//!< Audio uit sturen
				  AUDIOSRC1_FM = 38,//!< Audio source 1 = FM
				  AUDIOSRC2_CD = 39,//!< Audio source 2 = CD
				  AUDIOSRC3_HDD = 40,//!< Audio source 3 = HDD
				  AUDIOSRC4_MP3 = 41,//!< Audio source 4 = MP3
				  AUDIOSRC5_DVD = 42,//!< Audio source 5 = DVD
				  AUDIOLSRC4 = 43,	//!< Last source 4
				  AUDIOKEY = 44,	//!< Direct keypress
				  AUDIOLON = 45,	//!< Audio aan of last source
				  AUDIOLOFF = 46,	//!< Audio uit of laatste source
				  AUDIOLSRC1 = 47,	//!< Last source 1
				  AUDIOLSRC2 = 48,	//!< Last source 2
				  AUDIOLSRC3 = 49;	//!< Last source 3
	/**
	 * AUDIONEXT (88) and AUDIOPREV (89) have the same values as TEMPSETSTANDBY and TEMPSPAUTO.
	 */
	public final static byte AUDIOSRC6_VID = 71,//!< Audio source 6 = Video (Tape)
				  AUDIOSRC7_SAT = 72,//!< Audio source 7 = SAT (VCR)
				  AUDIOSRC8_AUX = 73,//!< Audio source 8 = Aux (PC)
				  AUDIOLSRC6 = 74,	//!< Last source 6
				  AUDIOLSRC7 = 75,	//!< Last source 7
				  AUDIOLSRC8 = 76,	//!< Last source 8
				  AUDIOMUTE = 77,	//!< Muteen
				  AUDIOKEY0 = 78,	//!< 0-9
				  AUDIOKEY1 = 79,
				  AUDIOKEY2 = 80,
				  AUDIOKEY3 = 81,
				  AUDIOKEY4 = 82,
				  AUDIOKEY5 = 83,
				  AUDIOKEY6 = 84,
				  AUDIOKEY7 = 85,
				  AUDIOKEY8 = 86,
				  AUDIOKEY9 = 87,
				  AUDIONEXT = 88,	//!< Next song
				  AUDIOPREV = 89;	//!< Prev song

	/** Special actions for remote and Ipad */
	public final static byte REMOTEESC = 120,//!< Esc
					REMOTEPTV = 121,
					REMOTEF1 = 122,
					REMOTEF2 = 123,
					REMOTEUP = 124,  //!< Same code as for Tabletouch
					REMOTELEFT = 125,
					REMOTEENTER = 126,
					REMOTERIGHT = 127,
					REMOTEDOWN=(byte)-128;


	// Service codes
	public final static byte SERVICE_RESET=(byte)0;
	/**
	 * A Java byte is signed, so codes above 127 need a cast and read back as negative. ON and
	 * TEMPDIRSWING are -1, which is 255 unsigned, and REMOTEDOWN is -128, which is 128 and follows
	 * on from REMOTERIGHT. Compare with b & 0xFF when a value comes in unsigned. SERVICE_RESET and
	 * SERVICE_CONTROL equal OFF and TEMPDIR1.
	 */
	public final static byte SERVICE_CONTROL=(byte)1;

}
