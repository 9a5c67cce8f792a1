/*
 * A checked exception of the Main package; it adds nothing of its own.
 */
package Main;

public class TDSException extends Exception {
}
