package ZendaTor;

/**
 * The address of an interface on the Ethernet bus (bus 5), with the IP address and port that
 * local.ini gives it ('o;ip;port'). Equality stays that of BusAddress.
 */
public class EthernetBusAddress extends BusAddress {

	public String mIpAdres;
	public int mPortNr;

	public EthernetBusAddress(byte bus, byte adr, byte cen) {
		super(bus, adr, cen);
	}
}
