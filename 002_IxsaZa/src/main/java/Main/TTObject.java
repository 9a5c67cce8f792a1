package Main;

/**
 * Base of the devices and interfaces: the links that thread them through TDSUpdateQueue's list.
 */
public class TTObject {
	public TTObject QNxt, QPrv;
}
