package VelleTec;

import IxsaZa.GuiDev;
import IxsaZa.TTDevice;

import ZendaTor.InterfInfo;
import ZendaTor.Interface;

public class TDSOutputMessage
{
  //the device to send to
  public Interface interf;

  //command to send to the device
  public byte command;

  //extra info
  public byte info;


  public TTDevice reportdev;

  public String logStr = null;

  public InterfInfo adresInfo = null;


  public byte[] msgdata = null;

  /**
   * Shared by all messages and advanced once for each built frame.
   */
  public static int seq=0;

/**
 * @param log the log text
 */
  public TDSOutputMessage(String log){
     logStr = log;
  }


  //the device to send to
  public TDSOutputMessage(Interface dev, byte cmd, byte inf) {
    reportdev = null;
    interf = dev;
    command = cmd;
    info = inf;
  }

  //the device to send to
  public TDSOutputMessage(Interface dev, byte cmd, byte inf, byte[] data) {
    reportdev = null;
    interf = dev;
    command = cmd;
    info = inf;
    msgdata = data;
  }

/**
 * @param cmd the command
 * @param dev the device to report
 * @param inf extra info
 */
  public TDSOutputMessage(byte cmd,TTDevice dev,byte inf){
    interf = null;
    command = cmd;
    reportdev = dev;
    info = inf;
  }

/**
 * @param cmd the command
 * @param ai the address info
 * @param guidev the device to report
 * @param data the data to send
 */
  public TDSOutputMessage(byte cmd, InterfInfo ai, GuiDev guidev,byte[] data){
    interf = null;
    command = cmd;
    info = 0;
    reportdev = guidev;
    adresInfo = ai;
    msgdata = data;
  }


   /**
    * Builds the bytes to send on the bus: address, 0xFF, command with sequence, length, data, checksum.
    *
    * @return the bytes to send
    */
   public byte[] CreateMsg(){
      // The sequence sits in the top 3 bits of the command byte (0, 32, ... 224, then 0 again), so
      // it repeats every 8 frames. Commands must fit in the low 5 bits, which matches the 0x1F
      // masks used on receive.
      seq += 32;
      seq = seq & 0xFF;

      byte[] databfr = null;
      if (msgdata != null){
         databfr = msgdata;
      } else {
         if (interf == null && reportdev != null){
            databfr = reportdev.GetMsgData(command,info);
            // For device reports the command byte sent is 0. The field is overwritten, so a second
            // CreateMsg passes 0 to GetMsgData.
            command = BusCommands.Report;
         } else if (interf != null){
            databfr = interf.GetMsgData(command,info);
         }
      }
      int len;
      byte[] sndbfr;
      if (databfr == null){
         len = 0;
         sndbfr = new byte[5];
      } else {
         len = databfr.length;
         // Capped at 250 so the frame is at most 255 bytes: 4 header bytes, data and the checksum.
         if (len > 250) len = 250;
         sndbfr = new byte[len + 5];
         for (int i = 0; i < len; i++){
            sndbfr[i + 4] = databfr[i];
         }
      }
      // Messages with no interface go to address 0.
      if (interf == null) sndbfr[0] = (byte)0;
      else sndbfr[0] = interf.GetAddress().address;
      sndbfr[1] = (byte)0xFF;
      sndbfr[2] = (byte)(command | seq);
      sndbfr[3] = (byte) len;
      // The checksum covers the address through the last data byte. For example, address 5, 0xFF,
      // command 1 with seq 32 (0x21) and length 0 sum to 5+255+33+0 = 293, which keeps 0x25.
      sndbfr[len + 4] = TDSBus.ChSum(sndbfr,len + 4);
      return sndbfr;
   }


   /**
    * This overload is picked only when the argument is typed TDSOutputMessage. Vector.contains
    * calls equals(Object) instead.
    */
   public boolean equals(TDSOutputMessage m)
   {
      if (m==null) return false;
      if (m.interf == this.interf && m.command==this.command && m.info == this.info && m.reportdev == this.reportdev && m.msgdata == this.msgdata && m.logStr == this.logStr)
         return true;
     else
         return false;
   }

   /**
    * Fields are compared by reference, so msgdata arrays and logStr strings match only when they
    * are the same objects. Vector.contains in TDSBus.send uses this version.
    */
   public boolean equals(Object m)
   {
      if (m==null || !(m instanceof TDSOutputMessage)) return false;

      TDSOutputMessage tempm = (TDSOutputMessage)m;

      if (tempm.interf == this.interf && tempm.command==this.command && tempm.info == this.info && tempm.reportdev == this.reportdev && tempm.msgdata == this.msgdata && tempm.logStr == this.logStr)
         return true;
     else
         return false;
   }


}
