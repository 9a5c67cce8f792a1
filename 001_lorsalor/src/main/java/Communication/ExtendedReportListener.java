/*
 * Declares a callback receiving one extended report's decoded fields.
 */
package Communication;

import java.util.EventListener;

public interface ExtendedReportListener extends EventListener {
	void ReportOccurred(byte cen, int functie, int ID, int error, short[] data);
}
