/*
 * Holds a device location made of a bus number and an address, with an extra central byte.
 * Equality and the hash use only bus and address.
 */
package ZendaTor;

public class BusAddress {
  public byte bus;
  public byte address;
  public byte mCentrale;

  public BusAddress(byte busnr, byte adr, byte cen) {
    bus = busnr;
    address = adr;
    mCentrale = cen;
  }
  
  /**
   * Takes bits 8 to 11 as the bus and the low byte as the address, so code 0x305 gives bus 3 and
   * address 5. Bits above 11 are dropped, and mCentrale stays 0.
   */
  public BusAddress(int code) {
    bus = (byte)((code & 0xF00) / 256);
    address = (byte)(code & 0xFF);
  }

  public int valueOf() {
    // Packs the bus into bits 8 and up and the unsigned address into the low byte, so bus 3 with
    // address 5 gives 0x305.
    return bus << 8 | (address & 0xFF);
  }
  
  public int hashCode() {
    return bus << 8 | (address & 0xFF);
  }

  public int getValue() {
    return bus << 8 | (address & 0xFF);
  }

  /**
   * This overloads equals rather than overriding it. Like the Object version, it ignores
   * mCentrale.
   */
  public boolean equals(BusAddress other) {
    if (other == null) return(false);
    return(this.bus == other.bus && this.address == other.address);
  }

  public boolean equals(Object o) {
    if (o!= null && o instanceof BusAddress) {
      BusAddress busAddress = (BusAddress)o;
      return(this.bus == busAddress.bus && this.address == busAddress.address);
    }
    return(false);
  }

}
