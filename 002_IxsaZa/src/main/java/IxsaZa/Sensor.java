/*
 * Models a sensor that holds a measured level (niveau), day, night and override targets, a preset,
 * mode, speed mode and power flag, plus lists of heat and cool function sets; the concrete value
 * handling comes from subclasses through getLvlString, getSensMax and CheckOutput. Commands arrive
 * through Do and readings through UpdateValueShort, UpdateValueTDSByte and ProcesEthernetMessage;
 * each path changes state, runs CheckOutput, then calls UpdateParents with a bit mask of what
 * changed. getTarget and getAction cache their results in mPrevTarget and mPrevAction, and callers
 * compare snapshots of those fields with fresh values to choose the update bits. UpdateParents
 * fans the change out to other central units, server connections, screens on Servus interfaces and
 * the update queue. Several encoders pack the state into byte arrays for bus reports, the GUI,
 * backups and ethernet, and ProcesEthernetMessage reads back the 18-byte layout that
 * GetEthernetReport writes.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.Sensors;
import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public abstract class Sensor extends TTDevice
{

  /**
   * Used by getProgramByte only for versions above 205: the timing is multiplied by 32 (bits 5 to
   * 7) and mInterfCalc by 8, above the three type bits.
   */
  public byte mInterfTiming = 4;
  public byte mInterfCalc = 0;

  protected byte mIndex;         ///(index = Sensornummer)
  /// Waarde van de temperatuur/Luxniveau/etc..

  public short mDisplayTarget;
  /**
   * Starts at Short.MAX_VALUE, which ErrorString shows as "data?", so the level reads as an error
   * until the first reading arrives.
   */
  public short niveau=Short.MAX_VALUE;

  public short mDay;
  public short mNight;
  /**
   * Nonzero means an override target is active: getTarget then uses it over the day and night
   * values and clears mActPreset to 0; zero means no override.
   */
  public short mORTarget;
  public byte mCompensation;
  public byte mType;

  public byte mHAction;
  public byte mCAction;
  public byte mStandby;

  public byte mSystem;
  public byte mZone;
  protected boolean mTimed=true;
  public byte mDirection = 0;
  /**
   * The last 18-byte ethernet status that was applied; it starts as a one-byte array so the first
   * 18-byte comparison always differs.
   */
  private byte[] OldEthernetbuff = new byte[] {0};


  public byte mActPreset; //0=override 24=auto 25=night 26=day 93=preset
  public byte mMode;
  public byte mSpeedMode = 0;
  public boolean mPower;
  public boolean mProtection;
  protected Vector mWindowButtons;
  public boolean mCooling;
  /**
   * Last result of getTarget, already forced to 0 when power is off.
   */
  public short mPrevTarget;
  /**
   * Last result of getAction; each call to getAction overwrites it.
   */
  protected byte mPrevAction;
  protected byte mLastCoolHeatAct;
  protected byte speed = 0;
  protected boolean ForceRecal;

  /**
   * Heat and cool function sets filled by AddFncSet; getAction reads only the first heat entry,
   * while IsState and getSensVal16 use the list sizes.
   */
  protected Vector mHeat = new Vector();
  protected Vector mCool = new Vector();


  public Sensor()
  {
    mWindowButtons = new Vector();
  }

  public void AddWindow(Button bb)
  {
    mWindowButtons.add(bb);
  }

  public boolean AddFncSet(TTFncSet fs,char type)
  {
    // Any type character other than 'c' files the set under heat.
    if(type=='c') mCool.add(fs);
    else mHeat.add(fs);
    return true;
  }


  // Get the byte used to enter this sensor in the controller during programming
  public byte getProgramByte(short versie)
  {
    // Example for versie 206, timing 4, calc 0, type 3: 4*32 is 0x80 after the byte cast, ORed
    // with 3 gives 0x83. For versie 205 or lower, compensation*8 ORed with the type is used
    // instead; any type above 7 gives 0 and a log line.
    byte prgByte=0;
    if (mType>7)
    {
      TDSMain.cu.log.Log(2,"Sensor type higher then 7 can not be programmed: "+name);
      prgByte=0;
    }
    else
    {
      if (versie>205) prgByte=(byte)((byte)(mInterfTiming *32) |
                       (byte)(mInterfCalc*8) |
                       (byte)(mType&7));
      else prgByte=(byte)((byte)(mCompensation *8) |
                     (byte)(mType&7));
    }
    return prgByte;
  }

    //first call CheckOutput then UpdateParents
  public void UpdateValueShort(short val)
  {
    // Snapshots of mPrevTarget and mPrevAction are taken before CheckOutput, which may change
    // them, so the comparisons below detect what the new reading changed; UPDATE_STATE is always
    // sent. getAction recomputes and overwrites mPrevAction during the comparison.
    int toUpdate=0;
    short oldTarget=mPrevTarget;
    byte oldAct=mPrevAction;
    niveau=val;
    ForceRecal=false;
   CheckOutput();
    toUpdate |= GenCons.UPDATE_STATE;
    if (oldTarget!=mPrevTarget) toUpdate |= GenCons.UPDATE_SENSTARGET;
    if (oldAct!=getAction()) toUpdate |= GenCons.UPDATE_SENSOUTPUTS;
    UpdateParents((short)toUpdate);
  }

  public void UpdateValueTDSByte(short val)
  {
    // Raw byte values above 240 are error codes moved into the top of the short range: 0xFF
    // becomes MAX_VALUE ("data?"), 0xFE becomes MAX_VALUE-1 ("sens?"), and 241 to 253 become
    // MAX_VALUE-2 ("prog?"). Values of 240 and below pass through unchanged.
    if (val>240)
    {
      if (val==0xFF) val=Short.MAX_VALUE;
      else if (val==0xFE) val=Short.MAX_VALUE-1;
      else val=Short.MAX_VALUE-2;
    }
    UpdateValueShort(val);
  }



  protected String ErrorString(int val)
  {
    String s="error";
    // Each sentinel just below Short.MAX_VALUE has its own five-character label; any other value
    // gives "error".
    if (val==Short.MAX_VALUE) s="data?";
    else if (val==Short.MAX_VALUE-1) s="sens?";
    else if (val==Short.MAX_VALUE-3) s="pow? ";
    else if (val==Short.MAX_VALUE-4) s="wait.";
    else if (val==Short.MAX_VALUE-5) s="loop?";
    else if (val==Short.MAX_VALUE-2) s="prog?";
    return s;
  }

  public int getIntDspVal(short value)
  {
    // Do steps mORTarget one unit at a time until this value changes, so an override that maps
    // several raw values to one display value makes each up or down press move one displayed step.
    return value;
  }

  public String getSensName16()
  {
    String line = "";
    int bytecount=0;
    int charcount=0;
    int lastchar=0;
    line=this.name;
    // Holds the high and low byte of each character; only the high bytes at even indices are
    // checked when counting.
    int[] int_array = new int[line.length()*2];
    for(int i=0;i<line.length();i++)
    {
      //split unicode chars into high and low byte
      char tempc = line.charAt(i);
      int_array[2*i]=(tempc&0xFF00)>>8;
      int_array[2*i+1]=tempc&0xFF;
    }
    // Counts display bytes: a character with a nonzero high byte costs 2 bytes, two neighbouring
    // characters with zero high bytes together cost 2 bytes, and a final lone one costs 1.
    // lastchar keeps the character count at the last point where the total was still 14 or less.
    // Example: 20 ASCII characters pair up at 2 bytes per pair, so lastchar stops at 14 and the
    // name is cut to 14 characters; "Kitchen" totals 7 bytes and gets 7 spaces.
    for(int i=0;i<int_array.length;i=i+2)
    {
      // make sure name is 14 bytes long
      if(int_array[i]!=0)
      {
        bytecount=bytecount+2;
        charcount++;
      }
      else
      {
        if((i+2)<int_array.length)
        {
          if(int_array[i+2]==0){
            i=i+2;
            bytecount=bytecount+2;
            charcount=charcount+2;
          }
          else{
            bytecount=bytecount+2;
            charcount++;
          }
        }
        else{
          bytecount++;
          charcount++;
        }
      }
      if (bytecount<=14) // leave room for endofline char
        lastchar=charcount;
    }



    // Names over budget are cut at lastchar; shorter ones get one space for each missing byte, so
    // an ASCII name ends up as 14 characters.
    if(bytecount>14){
      line=line.substring(0,lastchar);
    }
    else if(bytecount<14){
      for(;bytecount<14;bytecount++){
        line=line+" ";
      }
    }

    // The result is the 14-byte name, the clock's regime character, and one marker character.
    line=line+TDSMain.cu.mClock.getRegimeChar();

    // The preset marker appears only when no override is active; control characters such as tab
    // and backspace are appended as they are.
    if (mORTarget==0)
    {
      switch (mActPreset)
      {
        case Actions.TEMPNACHT:
          line += '\t'; break;
        case Actions.TEMPSTANDBY:
          line += '#'; break;
        case 24:
          line += '*'; break;
        case Actions.TEMPDAG:
          line += '\b'; break;
        default: line += ' ';
      }
    }
    else line += ' ';
    return line;
  }




  public short getTarget()
  {
    // The target is derived in this order: TEMPDAG uses mDay; any other nonzero preset (standby or
    // 24 included) uses mNight and is rewritten to TEMPNACHT; a nonzero override then wins and
    // resets the preset to 0. A preset of 0 with no override gives 0. mDisplayTarget keeps the
    // value even when power is off, while mPrevTarget and the result become 0. Example: preset
    // TEMPDAG, mDay 210, power off gives display 210 and returns 0. mCooling is also reset on
    // every call.
    synchronized(this)
    {
      short target=0;
      mCooling=false;
      if (mActPreset==Actions.TEMPDAG)  target=mDay;
      else if (mActPreset!=(byte)0)
      {
        target=mNight;
        mActPreset=Actions.TEMPNACHT;
      }
      if (mORTarget!=0)
      {
        mActPreset=(byte)0;
        target=mORTarget;
      }
      mDisplayTarget=target;
      if (!mPower) target=0;
      mPrevTarget=target;

      return target;
    }
  }



  public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data)
  {

    // A sensor homed on another central unit is not changed here: the command goes to that
    // Centrale, and the result is true only when toestand is -1.
    if (adr.centrale!=TDSMain.cu.cpu)
    {
      TDSMain.cu.log.Log(5," Activate device "+adr.fnc+":"+adr.number+"  on central unit "+adr.centrale);
      ((Centrale)(TDSMain.cu.centrales.get(new Integer(adr.centrale)))).Do(adr, cmd, act, lvl, opt, data);
      if(toestand==-1)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    int toUpdate=0;
    byte OldAct;

    synchronized(this)
    {
      // With command 2, up and down are taken as choosing the day and night presets, so they never
      // reach the target stepping below.
      if (cmd==2)
      {
        if (act==Actions.TEMPUP) act=Actions.TEMPDAG;
        else if (act==Actions.TEMPDOWN) act=Actions.TEMPNACHT;
      }
      byte OldSetting=getSetting();
      byte OldPres=mActPreset;
      short OldTarg=mPrevTarget;
      OldAct=mPrevAction;
      // The first switch handles preset and power actions according to the command group; the mode
      // and speed actions listed here change no state in this method.
      switch (act)
      {
        case(Actions.TEMPDAYNIGHT)://preset
        case(Actions.TEMPSPAUTO)://speedmode
        case(Actions.TEMPDAYSTANDBY):
        case(Actions.TEMPSTANDBYNIGHT):
        case(Actions.TEMPAUTO)://modes
        case(Actions.TEMPHEAT)://modes
        case(Actions.TEMPCOOL)://modes
        case(Actions.TEMPSPLOW):
        case(Actions.TEMPSPMED):
        case(Actions.TEMPSPHIGH):
        case(Actions.TEMPONOFF):
        case(Actions.TEMPVENT):
        case(Actions.TEMPSTOP):
        case(Actions.TEMPHEATP):
        switch(cmd)
        {
          // Commands 0, 3 and 6: the preset action goes to night and clears any override, and
          // on/off always switches power off.
          case(0):
          case(3):
          case(6):
          switch(act)
          {

            case Actions.TEMPDAYNIGHT://preset (ongedefineerd)
              mActPreset=Actions.TEMPNACHT; //als er op een preset geklikt wordt dan wordt automatisch naar nacht gegaan.
              if(mORTarget!=0) mORTarget=0;
            break;
            case Actions.TEMPONOFF:
              mPower=false;
            break;
          }
          break;
          case(1):
          switch(act)
          {
            case Actions.TEMPSTANDBYNIGHT:
            break;
            // Command 1 toggles: night only when there is no override and the preset is day,
            // otherwise day; mORTarget is cleared on both branches because the assignment follows
            // the if/else.
            case Actions.TEMPDAYNIGHT://preset
              if(mORTarget==0 && mActPreset==Actions.TEMPDAG){
                mActPreset=Actions.TEMPNACHT;
              }
              else
                mActPreset=Actions.TEMPDAG;
                mORTarget=0;
            break;
            case Actions.TEMPONOFF:
              mPower=!mPower;
            break;
          }
          break;
          case(2):
          case(5):
          case(7):
          case(255):
          switch(act)
          {
            case Actions.TEMPDAYSTANDBY:
            break;
            case Actions.TEMPDAYNIGHT://preset
              mActPreset=Actions.TEMPDAG;
              mORTarget=0;
            break;
            case Actions.TEMPONOFF:
              // Commands 2, 5, 7 and 255 set power from the level: 0 is off, anything else is on.
              if (lvl==0) mPower=false;
              else mPower=true;
            break;
          }
          break;
        }
        break;
        default:
        break;
      }
      switch (cmd)
      {
        case(1):
        case(2):
        case(5):
        case(7):
        case(255):
        switch(act)
        {
          //target omhoog en omlaag
          case Actions.TEMPUP:
          case Actions.TEMPDOWN:
          {
            // getTarget also normalises the preset (for example standby becomes night) and gives 0
            // when power is off, so a down press does nothing then. Stepping happens only while
            // the target is above 0 for down or below getSensMax for up.
            short CurTarg = getTarget();
            if((CurTarg>0 && act==Actions.TEMPDOWN) || (CurTarg<this.getSensMax() && act==Actions.TEMPUP))
            {
              // With no override yet, the override starts from the preset's value, so the first
              // press moves relative to what the user sees. Example: preset day, mDay 200,
              // identity getIntDspVal: up makes mORTarget 200 then 201, and the loop stops after
              // one step.
              if(mORTarget==0)
              {
                if(mActPreset==Actions.TEMPDAG)
                 mORTarget=mDay;
                else if(mActPreset==Actions.TEMPNACHT)
                  mORTarget=mNight;
              }
              if(act==Actions.TEMPUP) //dayup
              {
                //dayup
                int oldTrg = getIntDspVal(mORTarget);
                // At most 100 single steps, clamped to getSensMax; the loop ends as soon as the
                // display value differs.
                for(byte i=0;i<100;i++)
                {
                  mORTarget++;
                  if(mORTarget>getSensMax()) {
                    mORTarget=(short)getSensMax();
                    break;
                  }
                  if(oldTrg!=getIntDspVal(mORTarget))
                    break;
                }
              }
              else
              {//daydown
                int oldTrg = getIntDspVal(mORTarget);
                for(byte i=0;i<100;i++)
                {
                  mORTarget--;
                  // Clamped at 0.
                  if(mORTarget<0) {
                    mORTarget=0;
                    break;
                  }
                  if(oldTrg!=getIntDspVal(mORTarget))
                    break;
                }

              }
            }
          }
          break;
          case(24)://auto
          case(Actions.TEMPNACHT):
          case(Actions.TEMPDAG):
            // Selecting a preset drops any override; a preset of 24 is turned into TEMPNACHT by
            // the getTarget call below.
            mORTarget=0;
            mActPreset=act;
          break;
          case Actions.TEMPSETNACHT://night
            toUpdate |= GenCons.UPDATE_SENSNIGHTSET;
            // Changing a preset value sets its own update bit so that screens get the matching
            // preset report.
            mNight = UByte.ByteToShort(lvl);
          break;
          case Actions.TEMPSETDAG://day
            toUpdate |= GenCons.UPDATE_SENSDAYSET;
            mDay = UByte.ByteToShort(lvl);
          break;
          }//end switch(act)
        break;
        default:
        break;
      }
      //set new target
      getTarget();
      if (mPrevTarget != OldTarg) toUpdate |= GenCons.UPDATE_SENSTARGET;
      if ((OldSetting!=getSetting()) || (OldPres!=mActPreset))
      {
        toUpdate |= GenCons.UPDATE_SENSSETTING;
      }
    }/**end syncronised(this)**/
    // The backup push, CheckOutput and UpdateParents run outside the lock, and a locally homed
    // sensor always returns true.
    TDSMain.cu.mBackUp.push(this);
    CheckOutput();
    if (OldAct!=getAction())
    {
      toUpdate |= GenCons.UPDATE_SENSOUTPUTS;
    }
    UpdateParents((short)toUpdate);
    return true;
  }


  /**
   * Callers must keep start plus the text length within the array, or the write throws an index
   * exception.
   */
  public void addString(char[] line,String text,int start)       //zet de tekst in de regel vanaf start
  {
    for (int i=0; i<text.length();i++)
      line[i+start]=text.charAt(i);
  }

  public boolean IsState(TTFncSet fs,boolean FromButton)
  {
    synchronized(this)
    {
      switch(fs.mAct)
      {
        case(Actions.TEMPUP):
        case(Actions.TEMPDOWN):
        {
          // Conditions (FromButton false) always count up and down as true; a button checks the
          // heat list with mHAction for up and the cool list with mCAction for down.
          if (!FromButton) return true;
          int act=0;
          Vector acts=null;
          if (fs.mAct==Actions.TEMPUP)
          {
            act=mHAction;
            acts=mHeat;
          }
          else
          {
            act=mCAction;
            acts=mCool;
          }
          if (acts.size()==0) return false;
          switch(act)
          {
            // Relay, LMD and flag types look only at the output of the function set passed in.
            case(TTDevs.REL):
            case(TTDevs.LMD):
            case(TTDevs.FLAG):
            if (fs.mOutp.toestand!=0) return true;
            else return false;
            case(TTDevs.DIM):
            {
              // Dimmer type is true only when every entry in the list has a nonzero toestand; the
              // speed types below are true when any entry does.
              for(int i=0;i<acts.size();i++)
              {
                if (((TTDevice)acts.get(i)).toestand==0) return false;
              }
              return true;
            }
            case(TTDevs.SPEEDAND):
            case(TTDevs.SPEEDOR):
            {
              for(int i=0;i<acts.size();i++)
              {
                if (((TTDevice)acts.get(i)).toestand!=0) return true;
              }
              return false;
            }
            default:
            return false;
          }
        }
        case(Actions.TEMPSPHIGH):
        case(Actions.TEMPSPMED):
        case(Actions.TEMPSPLOW):
        case(Actions.TEMPSPAUTO):
          return (mSpeedMode==fs.mAct);
        case (Actions.TEMPDAG):
        case (Actions.TEMPDAYNIGHT):
        case (Actions.TEMPDAYSTANDBY):
          return mActPreset==Actions.TEMPDAG;
        case (Actions.TEMPNACHT):
          return mActPreset==Actions.TEMPNACHT;
        case (Actions.TEMPSTANDBY):
        case (Actions.TEMPSTANDBYNIGHT):
          return mActPreset==Actions.TEMPSTANDBY;
        case(Actions.TEMPAUTO):
        case(Actions.TEMPHEAT):
        case(Actions.TEMPCOOL):
        case(Actions.TEMPVENT):
        case(Actions.TEMPSTOP):
        case(Actions.TEMPHEATP):
        return mMode==fs.mAct;
        case(Actions.TEMPONOFF):
        // A level of 0 asks whether power is off, any other level whether it is on.
        if (fs.mLvl==0) return !mPower;
        else return mPower;
      }
      return false;
    }
  }

  public boolean IsNotState(TTFncSet fs)
  {
    synchronized(this)
    {
      switch(fs.mAct)
      {
        case(Actions.TEMPAUTO):
        case(Actions.TEMPSTOP):
        return mMode==fs.mAct;
        case (Actions.TEMPSTANDBYNIGHT):
        // Both night-related pairs report "not" when the preset is night.
        case (Actions.TEMPDAYNIGHT):
        return mActPreset==Actions.TEMPNACHT;
        case (Actions.TEMPNACHT):
        return !(mActPreset==Actions.TEMPNACHT);
        case (Actions.TEMPDAG):
        return !(mActPreset==Actions.TEMPDAG);
        case (Actions.TEMPDAYSTANDBY):
        return mActPreset==Actions.TEMPSTANDBY;
        case(Actions.TEMPONOFF):
        return !mPower;
        case (Actions.TEMPSTANDBY)://preset
        return !(mActPreset==Actions.TEMPSTANDBY);
        case (Actions.TEMPUP):
        case (Actions.TEMPDOWN):
        return false;
        case(Actions.TEMPHEAT):
        case(Actions.TEMPCOOL):
        case(Actions.TEMPVENT):
        case(Actions.TEMPHEATP):
        // For AIRZ sensors the mode actions count as "not" when the mode is TEMPSTOP; for other
        // types when it is TEMPAUTO.
        if (mType==Sensors.AIRZ)
        {
          if (mMode==Actions.TEMPSTOP) return true;
          else return false;
        }
        else
        {
          if(mMode==Actions.TEMPAUTO) return true;
          else return false;
        }
        case(Actions.TEMPSPAUTO):
        case(Actions.TEMPSPLOW):
        case(Actions.TEMPSPMED):
        case(Actions.TEMPSPHIGH):
        // Every speed action reports "not" while the speed mode is automatic.
        return mSpeedMode==Actions.TEMPSPAUTO;

      }
      return false;
    }
  }

  public String getSensVal16()
  {
    synchronized(this)
    {
      // Sixteen columns: when heat sets exist, columns 0 to 8 show the last target (from
      // mPrevTarget, not recomputed) or OFF, and the level starts at column 10. getLvlString
      // results must fit the remaining six columns or addString throws.
      char line[] = new char[16];
      for(int i=0; i<16; i++)
      {
        line[i]=' ';
      }
      //for 16 karaters nood niveau en target
      if (mHeat.size()>0)
      {
        if (!mPower)
        {
          line[0]=' ';line[1]='O';line[2]='F';line[3]='F';line[4]=' ';
        }
        else
        {
          addString(line,getLvlString(mPrevTarget),1);
          // The marker characters are written after the target text, so the target's seventh
          // character is overwritten by character 127.
          line[0]='~';
          line[7]=(char)(127);
        };
      }
      addString(line,getLvlString(niveau),10);
      return new String(line);
    }
  }

  public abstract String getLvlString(short value);
  public abstract int getSensMax();

  public String getSettingString()
  {
    return (adr.centrale*256+adr.number)+";"+mDay+";"+mNight; //centrale*256+sensor nummer ; dag ; nacht
  }

  public byte[] getBackUpBytes()
  {
    // Ten bytes: type, preset, mode, speed mode, power as 1 or 0, the override high and low byte,
    // direction, and two zero bytes. Example: override 530 (0x0212) is stored as 2 and 0x12.
    byte[] result=new byte[10];
    result[0]=mType;
    result[1]=mActPreset;
    result[2]=mMode;
    result[3]=mSpeedMode;
    if (mPower) result[4]=(byte)(1);
    else result[4]=(byte)(0);
    result[5]=(byte)((mORTarget&0xFF00)/256);
    result[6]=(byte)(mORTarget&0xFF);
    result[7]=mDirection;
    result[8]=0;
    result[9]=0;

    return result;
  }


  public void Initialize()
  {
    // Only the home central unit runs this; -1 sets every update bit, so every report kind goes
    // out once.
    if (TDSMain.cu.cpu==adr.centrale)
    {
      CheckOutput();
      UpdateParents((short)-1);
    }
  }

  abstract protected boolean CheckOutput();


  public byte[] GetMsgData(byte cmd,byte info)
  {
    byte[] mess;
    // Extended reports pack the central unit into the upper nibble of byte 1 and the address
    // number's high byte into its lower nibble. Example: central 2, number 300 (0x012C) gives 0x21
    // and 0x2C. Info 64 carries error, day, night and standby, and any other info value carries
    // the 12-byte full status.
    if (cmd==BusCommands.ExtReport)
    {
      if(info==64)
      {
        mess=new byte[9];
        mess[0]=64;
        mess[1]=(byte)((adr.centrale<<4) | ((adr.number&0xFF00)>>8));
        mess[2]=(byte)(adr.number&0xFF);
        mess[3]=mError;
        mess[4]=(byte)((mDay&0xFF00)>>8);
        mess[5]=(byte)(mDay&0xFF);
        mess[6]=(byte)((mNight&0xFF00)>>8);
        mess[7]=(byte)(mNight&0xFF);
        mess[8]=mStandby;
      }
      else
      {
        mess=new byte[12];
        mess[0]=TTDevs.SENSOR;
        mess[1]=(byte)((adr.centrale<<4) | ((adr.number&0xFF00)>>8));
        mess[2]=(byte)(adr.number&0xFF);
        mess[3]=mError;
        mess[4]=(byte)((niveau&0xFF00)>>8);
        mess[5]=(byte)(niveau&0xFF);
        mess[6]=(byte)((mPrevTarget&0xFF00)>>8);
        mess[7]=(byte)(mPrevTarget&0xFF);
        mess[8]=mActPreset;
        mess[9]=getSetting();
        mess[10]=mPrevAction;
        mess[11]=mDirection;
      }
    }
    else
    {
      // Short reports send the number minus 1 and one field chosen by the info code that
      // UpdateParents uses; only the low byte of short values is sent, and an unlisted code leaves
      // byte 2 at 0.
      if (info==64) mess=new byte[5];
      else mess=new byte[3];
      mess[0]=info;
      mess[1]=(byte)(adr.number-1);
      if (info==20) mess[2]=(byte)niveau; // [2]=niv_rt20 (RT20)
      else if (info==21) mess[2]=(byte)mPrevTarget; // [2]=tar_rt20
      else if (info==64)
      {
        mess[2]=mActPreset; // [2]=operating mode
        mess[3]=getSetting();  //power
        mess[4]=mPrevAction;
      }
      else if (info==29) mess[2]=(byte)mDay; // [2]=dagpreset
      else if (info==27) mess[2]=(byte)mNight; // [2]=nachtpreset
      else if (info==88) mess[2]=mStandby; // [2]= standby preset
    }
    return mess;
  }

  public byte[] GetCCTOutputReport(byte info)
  {
    // A fixed 22-byte GUI layout with the central unit and the full address number in separate
    // bytes; booleans are sent as 0xFF or 0, unlike the 1 or 0 used in the ethernet and backup
    // layouts.
    byte[] mess = new byte[22];
    mess[0]=GuiConnection.CCTEOR;
    mess[1] = adr.centrale;
    mess[2] = TTDevs.SENSOR;
    mess[3] = (byte)((adr.number&0xff00)>>8);
    mess[4] = (byte)(adr.number&0xFF);
    mess[5] = mError;
    mess[6] = (byte)((niveau&0xFF00)>>8);
    mess[7] = (byte)(niveau&0xFF);
    mess[8] = (byte)((mPrevTarget&0xFF00)>>8);
    mess[9] = (byte)(mPrevTarget&0xFF);
    mess[10] = (byte)((mDay&0xFF00)>>8);
    mess[11] = (byte)(mDay&0xFF);
    mess[12] = (byte)((mNight&0xFF00)>>8);
    mess[13] = (byte)(mNight&0xFF);
    mess[14] = mStandby;
    mess[15] = mActPreset;
    mess[16] = mMode;
    mess[17] = mSpeedMode;
    if (mPower) mess[18] = (byte)(0xFF);
    else mess[18] = (byte)(0);
    if (mProtection) mess[19] = (byte)(0xFF);
    else mess[19] = (byte)(0);
    mess[20] = mPrevAction;
    mess[21] = mDirection;
    return mess;
  }

  public byte getAction()
  {

    int action=0;
    // Only the first heat function set decides: 1 if its output is on, else 0. The cool list is
    // not consulted, and the result is cached in mPrevAction.
    if (mHeat.size()>0 && ((TTFncSet)mHeat.get(0)).mOutp.toestand!=0) action=1;
    mPrevAction=(byte)action;
    return (byte)action;
  }

  public byte getSetting()
  {
    int setting=0;
    // Bit 7 marks power off, so the byte reads -128 when off and 0 when on; no other bits are set.
    if (!mPower) setting |= 128;
    return (byte)setting;
  }

  public void UpdateParents(short oorzaak)
  {
    //sensor type number target actie set.
    if ((oorzaak & GenCons.UPDATE_SENSTARGET)==GenCons.UPDATE_SENSTARGET || (oorzaak & GenCons.UPDATE_SENSSETTING)==GenCons.UPDATE_SENSSETTING)
    {
      TDSMain.cu.log.Log(5,"Set "+this.getClass().getSimpleName()+" "+adr.number+" ("+name+")"+"  target: "+mPrevTarget+" preset="+mActPreset+" actie="+mPrevAction+" mode="+mMode);
    }
    if ((oorzaak & GenCons.UPDATE_STATE)==GenCons.UPDATE_STATE)
    {
      TDSMain.cu.log.Log(5,"Value "+this.getClass().getSimpleName()+" "+adr.number+" ("+name+") "+"val="+niveau);
    }

    if ((oorzaak & GenCons.UPDATE_SENSDAYSET)==GenCons.UPDATE_SENSDAYSET)
    {
      TDSMain.cu.log.Log(5,"Set PRESET "+this.getClass().getSimpleName()+" "+adr.number+" ("+name+") "+"daypreset = "+mDay);
    }
    if ((oorzaak & GenCons.UPDATE_SENSNIGHTSET)==GenCons.UPDATE_SENSNIGHTSET)
    {
      TDSMain.cu.log.Log(5,"Set PRESET "+this.getClass().getSimpleName()+" "+adr.number+" ("+name+") "+"nightpreset = "+mNight);
    }
    if((oorzaak & GenCons.UPDATE_SENSSTANDBYSET)==GenCons.UPDATE_SENSSTANDBYSET)
    {
      TDSMain.cu.log.Log(5,"Set PRESET "+this.getClass().getSimpleName()+" "+adr.number+" ("+name+") "+"standbypreset = "+mStandby);
    }
    // An ethernet cause widens to -1, so every report kind goes to the screens.
    if((oorzaak & GenCons.UPDATE_ETHERNET)==GenCons.UPDATE_ETHERNET)
    {oorzaak=-1;} // alles bijwerken

    // Other central units and server connections are notified whatever the mask, even 0.
    UpdateCentralUnits();
    if (TDSMain.cu.mServerMan!=null)
    {
      if (TDSMain.cu.mServerMan.mConnections.size()>0)
      {
        TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)20));
      }

    }
    // Each entry in Servus is a bus address that is looked up in the interface table; a screen
    // gets reports only if it lists this sensor, and they go out on the bus numbered by the
    // interface's bus address.
    for(int i=0; i<TDSMain.cu.Servussen.size();i++)
    {
      BusAddress servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
      if (servaddr!=null)
      {
        Interface serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
        if (serv!=null)
        {
          int busadrserv=serv.GetAddress().bus;
          Screen scr = serv.mScreen;
          if (scr!=null)
          {
            if (scr.DevicesToUpdate.contains(this))
            {
	            if(scr.mNewProtocol)
	            {
	              // Any preset bit sends the 64 preset message. So for -1 (all bits),
	              // new-protocol screens get both messages.
	              if((oorzaak & (GenCons.UPDATE_SENSNIGHTSET | GenCons.UPDATE_SENSSTANDBYSET | GenCons.UPDATE_SENSDAYSET))!=0)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.ExtReport,this,(byte)64);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	              // With -128 from ProcesEthernetMessage, sign extension keeps bits 7 to 15 set,
	              // so this test passes and the status report is sent.
	              if((oorzaak & 0xFF8F)!=0)//alle wijzigingen behalve dag, nacht en standby preset
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.ExtReport,this,(byte)20);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	            }
	            else
	            {
                // Old-protocol screens get one short report per cause; a settings change or an
                // output change both produce the info 64 report.
                if((oorzaak & GenCons.UPDATE_STATE)==GenCons.UPDATE_STATE)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)20);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	              if ((oorzaak & GenCons.UPDATE_SENSTARGET)==GenCons.UPDATE_SENSTARGET)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)21);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	              if ((((oorzaak & GenCons.UPDATE_SENSSETTING)==GenCons.UPDATE_SENSSETTING)) || (((oorzaak & GenCons.UPDATE_SENSOUTPUTS) == GenCons.UPDATE_SENSOUTPUTS)))
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)64);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	              if ((oorzaak & GenCons.UPDATE_SENSDAYSET)==GenCons.UPDATE_SENSDAYSET)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)29);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
                if ((oorzaak & GenCons.UPDATE_SENSSTANDBYSET)==GenCons.UPDATE_SENSSTANDBYSET)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)88);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	              if ((oorzaak & GenCons.UPDATE_SENSNIGHTSET)==GenCons.UPDATE_SENSNIGHTSET)
	              {
	                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)27);
	                TDSMain.cu.busses[busadrserv].send(omsg);
	              }
	            }
            }
          }
          else
          {
            TDSMain.cu.log.Log(2,"Servus interface no screen found");
          }
        }
        else
        {
          TDSMain.cu.log.Log(2,"Servus interface not found");
        }
      }
      else
      {
        TDSMain.cu.log.Log(2,"Interface not defined as Servus");
      }
    }

    // The update queue is fed only when some cause bit is set.
    if (oorzaak!=0)
    {
      TDSMain.cu.updateQueue.push(this);
    }
  }

  public boolean getCondition(TTFncSet fs,byte con)
  {
    // For anything but a level test, a nonzero level asks for the state to hold and 0 asks for it
    // not to.
    boolean blvl=false;
    if (fs.mLvl!=0) blvl=true;
    synchronized(this)
    {
      switch(fs.mAct)
      {
        case(Actions.SENSLVL):
        {
          short lvl=UByte.ByteToShort(fs.mLvl);
          // Conditions 0 to 4 compare the level with the unsigned threshold using ==, >, <, >= and
          // <=; any other code gives false.
          switch(con)
          {
            case(0):
            if (niveau==lvl) return true;
            break;
            case(1):
            if (niveau>lvl) return true;
            break;
            case(2):
            if (niveau<lvl) return true;
            break;
            case(3):
            if (niveau>=lvl) return true;
            break;
            case(4):
            if (niveau<=lvl) return true;
            break;
          }
          return false;
        }
        default:
        // IsState is called with FromButton false, so up and down conditions are true whenever the
        // level is nonzero.
        if (IsState(fs,false)==blvl) return true;
      }
      return false;
    }
  }

  protected void UpdateCentralUnits()
  {
    // Only the home central unit reports this address to every Centrale in the table.
    if (adr.centrale==TDSMain.cu.cpu)//this is the central unit of the device
    {
      Enumeration e=TDSMain.cu.centrales.elements();
      while (e.hasMoreElements())
      {
        Centrale c=(Centrale)(e.nextElement());
        c.Report(adr);
      }
    }
  }

  public byte[] GetEthernetReport()
  {


    // Eighteen bytes, with short values in big-endian order; ProcesEthernetMessage reads exactly
    // these offsets.
    byte[] data = new byte[18];
    data[0]=(byte)((niveau&0xFF00)>>8);
    data[1]=(byte)(niveau&0xFF);
    data[2]=(byte)((mDay&0xFF00)>>8);
    data[3]=(byte)(mDay&0xFF);
    data[4]=(byte)((mNight&0xFF00)>>8);
    data[5]=(byte)(mNight&0xFF);
    data[6]=(byte)((mORTarget&0xFF00)>>8);
    data[7]=(byte)(mORTarget&0xFF);
    data[8]=mStandby;
    data[9]=mActPreset;
    data[10]=mMode;
    data[11]=mSpeedMode;
    if (mPower) data[12]=(byte)1;
    else data[12]=0;
    if (mProtection) data[13]=(byte)1;
    else data[13]=0;
    data[14]=(byte)((mPrevTarget&0xFF00)>>8);
    data[15]=(byte)(mPrevTarget&0xFF);
    data[16]=mPrevAction;
    data[17]=mDirection;
    return data;

  }

  public int ProcesEthernetMessage(byte[] buff,int start,byte report)
  {
    byte[] current = new byte[18];
    // buff must hold at least start plus 18 bytes, or arraycopy throws.
    System.arraycopy(buff, start, current, 0, 18);
    // A record is applied only if it differs from the last one applied, or if mError is -1, which
    // forces a refresh and is cleared here.
    if (!Arrays.equals(current, OldEthernetbuff)||(mError==-1))
    {
      mError=0;
      // Each short is rebuilt big-endian from two unsigned bytes. Example: 0x00 and 0xD2 give 210.
      niveau=(short)((UByte.ByteToShort(buff[start])<<8)+UByte.ByteToShort(buff[start+1]));
      mDay=(short)((UByte.ByteToShort(buff[start+2])<<8)+UByte.ByteToShort(buff[start+3]));
      mNight=(short)((UByte.ByteToShort(buff[start+4])<<8)+UByte.ByteToShort(buff[start+5]));
      mORTarget=(short)((UByte.ByteToShort(buff[start+6])<<8)+UByte.ByteToShort(buff[start+7]));
      mStandby=buff[start+8];
      mActPreset=buff[start+9];
      mMode=buff[start+10];
      mSpeedMode=buff[start+11];
      if (buff[start+12]==0) mPower=false;
      else mPower=true;
      if (buff[start+13]==0) mProtection=false;
      else mProtection=true;
      mPrevTarget=(short)((UByte.ByteToShort(buff[start+14])<<8)+UByte.ByteToShort(buff[start+15]));
      mPrevAction=buff[start+16];
      mDirection=buff[start+17];
      // -128 sets every bit from bit 7 up in the short mask; the buffer is stored only after the
      // update has gone out.
      UpdateParents((short)(-128));
      OldEthernetbuff=current; //an unchanged status is ignored next time
    }
    // The offset always moves forward by 18, whether or not the record was applied, so callers can
    // walk consecutive records.
    return start+18;
  }


}
