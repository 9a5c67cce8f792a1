/*
 * Holds shared numeric codes: function codes (FNC_) that the panels pass to SetItem and HashKey,
 * on/off levels, button and sensor-kind codes, and motor directions. It also holds analog signal
 * types, sensor maximums and sensor error values. Some codes share a number with another, so code
 * that matches on the number alone cannot tell them apart.
 */
package lorsalor;

public class NbtConstants
    {
      /**
       * MotorPanel sends these with FNC_MTRUPDOWN for down and up; DimPanel sends 0..100 with
       * FNC_DIM instead.
       */
      public static final int LVL_OFF=0;
      public static final int LVL_ON=255;
      /**
       * Function codes are not contiguous: 13 and 17 have no name here, and the FNC_TEMP entries
       * further down are declared out of numeric order.
       */
      public static final int FNC_NO=0;
      public static final int FNC_REL=1;
      public static final int FNC_DIM=2;
      public static final int FNC_PROCES=3;
      public static final int FNC_IFELSE=4;
      public static final int FNC_TIMED=5;
      public static final int FNC_MTRSTARTSTOP=6;
      public static final int FNC_FAN=7;
      public static final int FNC_LMD=8;
      public static final int FNC_TLM=9;
      public static final int FNC_GMD=10;
      public static final int FNC_TRANS=11;
      public static final int FNC_MOTION=12;
      public static final int FNC_REGIME=14;
      public static final int FNC_FLAG=15;
      public static final int FNC_DIMUPDOWN=16;
      public static final int FNC_DIMUP=18;
      public static final int FNC_DIMDOWN=19;
      public static final int FNC_SENSOR=20;
      /**
       * FNC_LCD (30) and FNC_AUDZONE (31) have the same values as FNC_TEMPMODE and FNC_TEMPSPEED
       * below.
       */
      public static final int FNC_LCD=30;
      public static final int FNC_AUDZONE=31;
      public static final int FNC_AUDIOUP=32;
      public static final int FNC_AUDIODOWN=33;
      public static final int FNC_AUDIOSWITCH=34;
      public static final int FNC_AUDIOLAUX=35;
      public static final int FNC_AUDIOON=36;
      public static final int FNC_AUDIOOFF=37;
      public static final int FNC_AUDIOFM=38;
      public static final int FNC_AUDIOCD=39;
      public static final int FNC_AUDIOTAPE=40;
      public static final int FNC_AUDIOVIDEO=41;
      public static final int FNC_AUDIOAUX=42;
      public static final int FNC_AUDIOLVIDEO=43;
      public static final int FNC_AUDIOKEY=44;
      public static final int FNC_AUDIOLON=45;
      public static final int FNC_AUDIOLOFF=46;
      public static final int FNC_AUDIOLFM=47;
      public static final int FNC_AUDIOLCD=48;
      public static final int FNC_AUDIOLTAPE=49;
      public static final int FNC_TPBEEP=51;
      public static final int FNC_TPKEY=52;
      public static final int FNC_SERVICE=53;
      public static final int FNC_TPDISP=54;
      public static final int FNC_MTRUPDOWN=55;
      public static final int FNC_SPEEDAND=56;
      public static final int FNC_SPEEDOR=57;
      public static final int FNC_AIRZONE=58;
      public static final int FNC_COND=60;
      public static final int FNC_SECZONE1=61;
      public static final int FNC_SENSEXT=65;
      public static final int FNC_AUDEXT=66;
      public static final int FNC_OPTION=67;
      public static final int FNC_TPLCDS=68;
      public static final int FNC_CLKFNC=69;
      public static final int FNC_SERVUS=70;
      public static final int FNC_AUDIOSRC6=71;
      public static final int FNC_AUDIOSRC7=72;
      public static final int FNC_AUDIOSRC8=73;
      public static final int FNC_AUDIOLSRC6=74;
      public static final int FNC_AUDIOLSRC7=75;
      public static final int FNC_AUDIOLSRC8=76;
      public static final int FNC_AUDIOMUTE=77;
      public static final int FNC_AUDIOKEY0=78;
      public static final int FNC_AUDIOKEY1=79;
      public static final int FNC_AUDIOKEY2=80;
      public static final int FNC_AUDIOKEY3=81;
      public static final int FNC_AUDIOKEY4=82;
      public static final int FNC_AUDIOKEY5=83;
      public static final int FNC_AUDIOKEY6=84;
      public static final int FNC_AUDIOKEY7=85;
      public static final int FNC_AUDIOKEY8=86;
      public static final int FNC_AUDIOKEY9=87;
      /**
       * The temperature codes fill 21 to 29 and 88 to 99, with FNC_TEMPPRESET at 64 and further
       * entries at 104 to 107.
       */
      public static final int FNC_TEMPUP=21;
      public static final int FNC_TEMPDOWN=22;
      public static final int FNC_TEMPDAYNIGHT=23;
      public static final int FNC_TEMPFROST=24;
      public static final int FNC_TEMPNACHT=25;
      public static final int FNC_TEMPDAG=26;
      public static final int FNC_TEMPSETNACHT=27;
      public static final int FNC_SENSLVL=28;
      public static final int FNC_TEMPSETDAG=29;
      public static final int FNC_TEMPDAYSTANDBY=90;
      public static final int FNC_TEMPSTANDBYNIGHT=91;
      public static final int FNC_TEMPWINDOWOPEN=92;
      public static final int FNC_TEMPSTANDBY=93;
      public static final int FNC_TEMPPRESET=64;
      public static final int FNC_TEMPMODE=30;
      public static final int FNC_TEMPSPEED=31;
      public static final int FNC_TEMPAUTO=94;
      public static final int FNC_TEMPHEAT=95;
      public static final int FNC_TEMPCOOL=96;
      public static final int FNC_TEMPSPLOW=97;
      public static final int FNC_TEMPSPMED=98;
      public static final int FNC_TEMPSPHIGH=99;
      public static final int FNC_TEMPSPAUTO=89;
      public static final int FNC_TEMPSETSTANDBY=88;
      /**
       * FNC_TEMPONOFF and FNC_TEMPVENT share 104 and 105 with FNC_READERS and FNC_OINTERF below.
       */
      public static final int FNC_TEMPONOFF=104;
      public static final int FNC_TEMPVENT=105;
      public static final int FNC_TEMPSTOP=106;
      public static final int FNC_TEMPHEATP=107;
      public static final int FNC_IINTERF=100;
      public static final int FNC_ROOM=101;
      public static final int FNC_LOAD=102;
      public static final int FNC_MOTORREL=103;
      public static final int FNC_READERS=104;
      public static final int FNC_OINTERF=105;
      /**
       * Codes 1002 to 1005 lie above every other function code here; FNC_RGB, declared among them,
       * is 217.
       */
      public static final int FNC_GUIGOTOPAGE=1002;
      public static final int FNC_CAM=1003;
      public static final int FNC_RGBGUI=1004;
      public static final int FNC_RGB=217;
      public static final int FNC_URL=1005;
      /**
       * Button codes run 1 to 9 and reuse numbers also held by sensor kinds and MTR_ codes, so
       * they only mean something with their context.
       */
      public static final int BTN_UP=1;
      public static final int BTN_DOWN=2;
      public static final int BTN_MENU=3;
      public static final int BTN_ONOFF=4;
      public static final int BTN_MODE=5;
      public static final int BTN_SPEED=6;
      public static final int BTN_DAY=7;
      public static final int BTN_NIGHT=8;
      public static final int BTN_STANDBY=9;
      /**
       * Sensor kinds run 1 to 7, except DAIKIN, which is 101.
       */
      public static final int TEMP=1;
      public static final int VOCHT=2;
      public static final int DARK=3;
      public static final int DIM=4;
      public static final int SUN=5;
      public static final int AIRZ=6;
      public static final int DAIKIN=101;
      public static final int ANALOG=7;
      /**
       * MTR_UP and MTR_DOWN (1, 2) differ from the LVL_ON/LVL_OFF pair MotorPanel sends for the
       * same directions.
       */
      public static final int MTR_UP=1;
      public static final int MTR_DOWN=2;
      /**
       * The four signal types are the bytes 0 to 3.
       */
      public static final byte SIGNAL_0_5V=0;
      public static final byte SIGNAL_0_10V=1;
      public static final byte SIGNAL_0_20mA=2;
      public static final byte SIGNAL_4_20mA=3;
      /**
       * The two maximums are separate upper bounds, and both lie below the error codes that
       * follow.
       */
      public static final int MAX_SENSANA=1023;
      public static final int MAX_SENS=16128;
      /**
       * Error values count down from 0x7fff, the largest short, to 0x7ffa, so they fit the short[]
       * data SetFnc receives.
       */
      public static final int ERROR_NODATA=0x7fff;
      public static final int ERROR_NOSENS=0x7ffe;
      public static final int ERROR_ERROR=0x7ffd;
      public static final int ERROR_NOPOWER=0x7ffc;
      public static final int ERROR_NOMESS=0x7ffb;
      public static final int ERROR_NOLOOP=0x7ffa;
    }
