package Constants;

/** Deze interface bevat alle interface codes die binnen het Central config programma gebruikt
 * kunnen worden.
 * Als ingang van een programma gebruikt u in CTT één van de onderstaande codes. Wat u exact moet
 * kiezen is afhankelijk van wat u wilt bereiken. In sommige gevallen kan een optie namelijk
 * met twee codes bereikt worden. De interfaces werken grof verdeeld in de volgende categorieën:
 * \li Enkel versturen van de eigen actie.
 * \li Automatisch versturen van de input actie die binnen gekomen is.
 * \li Invoegen van extra informatie zoals het level of een specifieke geadresseerde module
 * \li Negatie van de input
*/
public interface ProgCommands{

	/**
	 * ANAINP and DIM also exist in other interfaces here with different values. A class that
	 * implements two of them gets a compile error on an unqualified ambiguous name, so qualify it,
	 * as in ProgCommands.ANAINP.
	 */
	public final static byte DIRECT = 1,	//!< Directe verbinding, er wordt enkel één outputprogramma aangestuurd
				  ANAINP = 2,	//!< Analoge dimming. Er worden twee outputprogramma's aangestuurd (steeds in sequentie)
				  SECINT = 3,	//!< Maximaal vier secundaire programma's
				  INVERT = 4,	//!< Inversie van ingang
				  OPTION = 5,	//!< De binnen komende actie levert information over de opties (ook de actie)
				  DIMRMP1 = 6,	//!< Dimmen door middel van ramp, dim niveau wordt direct meegegeven
					DIMRMP2 = 7,	//!< Dimmen door middel van ramp, dim niveau wordt direct meegegeven
					DIMSET = 8,		//!< Dimmen, daarbij wordt de oude actie (aan) als level waarde meegegeven
					SENSINP = 9,	//!< Sensor input moet worden verwerkt, er wordt geen actie gestuurd
					ADRESCNT = 10,   //!< Adres is en pointer.

					ANAINP2 = 20,//!< Analoge dimming. Er worden twee outputprogramma's aangestuurd (voor normaal of geinverteerd)
					PROGZERO=50;


}
