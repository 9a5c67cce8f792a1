package VelleTec;

import Main.TDSMain;
import lorsalor.UByte;

import ZendaTor.BusAddress;

public class TDSInputMessage {
  //busaddress of the message: (busextra+address)
  public BusAddress busaddress;

  //command requested or reported: (from/to interface)
  public byte command;

  //group of the data received
  public byte group;

  //the data itself, if present
  public byte[] data;

  /**
   * @param busnbr the number of the bus the message came from
   * @param msg the received bytes
   * @param cnt number of received bytes
   */
  TDSInputMessage(byte busnbr, byte[] msg, int cnt) {
    int len;
    busaddress = new BusAddress(busnbr, msg[1], TDSMain.cu.cpu) ;
    command = (byte)(msg[2] & 0x1F);
    // Same length rule as the listener. With bit 7 set, bits 6-7 stay in place as the group.
    // Otherwise bits 3-6 (0x78) are the group. For example, 0x8A gives len 14 and group 0x80. len
    // is not used, and the data size comes from cnt.
    if ((UByte.ByteToShort(msg[3]) & 0x80) == 0x80){
      len = (msg[3]& 0x3F) + 4;
      group = (byte)(UByte.ByteToShort(msg[3])& 0xC0);
    } else {
      len = (msg[3]& 0x07) + 4;
      group = (byte)(UByte.ByteToShort(msg[3])& 0x78);
    }
    // Holds every byte after the 4 header bytes up to cnt.
    data = new byte[cnt - 4];
    for (int i = 4;i < cnt; i++){
      data[i-4] = msg[i];
    }
  }

  /**
   * @param b the busaddress
   * @param cmd the command
   * @param d the data
   */
  public TDSInputMessage(BusAddress b, byte cmd, byte[] d) {
    // group stays 0 for messages built this way.
    busaddress = b;
    command = cmd;
    
    //the data itself, if present
    data = d;

  }

}
