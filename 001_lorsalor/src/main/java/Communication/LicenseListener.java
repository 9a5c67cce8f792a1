/*
 * Declares a callback notified with a received license type byte.
 */
package Communication;

import java.util.EventListener;

public interface LicenseListener extends EventListener {
	void LicReceived(byte licenseType);
}
