/*
 * Loads a building controller's configuration and routes its bus traffic. StartUp runs first: it
 * creates the clock, service device and logger, reads the hardware identity, and starts the helper
 * and server threads. Initialize then fills the shared devices, interfaces, centrales, cards and
 * AudZones tables through readFile and starts bus-facing work, and Run hands each queued input
 * message to the interface at its bus address. Run returns once setReloadNBT or setServusNBT sets
 * its flag, and Initialize is written to run again after that: with mStarting false it first stops
 * threads and devices and empties the tables. readFile reads local.ini twice, because the second
 * pass links function sets and options to objects the first pass created.
 */
package Main;

import Constants.Actions;
import Constants.GenCons;
import Constants.Interfaces;
import Constants.Sensors;
import Constants.TTDevs;

import Dranelia.LicentieManager;

import IxsaZa.AnalogSensor;
import IxsaZa.AudZone;
import IxsaZa.Button;
import IxsaZa.Card;
import IxsaZa.Clock;
import IxsaZa.ClockLine;
import IxsaZa.Condition;
import IxsaZa.Dimmer;
import IxsaZa.ExtFncSet;
import IxsaZa.FanFnc;
import IxsaZa.FbButton;
import IxsaZa.Flag;
import IxsaZa.GMD;
import IxsaZa.GlobalMood;
import IxsaZa.IfElseFnc;
import IxsaZa.LCD;
import IxsaZa.LMD;
import IxsaZa.LichtSensor;
import IxsaZa.Message;
import IxsaZa.Motor;
import IxsaZa.MotorController;
import IxsaZa.MotorFnc;
import IxsaZa.OptFncSet;
import IxsaZa.ProcesFnc;
import IxsaZa.RGBFnc;
import IxsaZa.Relay;
import IxsaZa.Screen;
import IxsaZa.SecurityButton;
import IxsaZa.Sensor;
import IxsaZa.ServiceDev;
import IxsaZa.StepFunctie;
import IxsaZa.TLM;
import IxsaZa.TPBuzzer;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;
import IxsaZa.TTFncSet;
import IxsaZa.TTLogger;
import IxsaZa.TempSensor;
import IxsaZa.TimedFnc;
import IxsaZa.TransFnc;
import IxsaZa.VochtSensor;

import TaltaTo.CentraleConnector;
import TaltaTo.CentraleManager;
import TaltaTo.CentraleServer;
import TaltaTo.Server;
import TaltaTo.ServerManager;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.DaikinInterface;
import ZendaTor.EthernetBusAddress;
import ZendaTor.Interface;
import ZendaTor.InterfaceSearcher;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSBus;
import VelleTec.TDSIOCommands;
import VelleTec.TDSIOQueue;
import VelleTec.TDSInputMessage;
import VelleTec.TDSInputQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSRelaisQueue;
import VelleTec.TDSUpdateQueue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//central unit for all telegrams & devices

public class TDSCentrale{

	/**
	 * Written as the only line of jprosoft.run by writeVersion on every Initialize.
	 */
	private final String version = "3.00.88";
	public boolean DEBUG = false;
	public boolean PCDebug = false;
	/**
	 * Highest bus number that config.ini may start; busses and busthreads get maxAutobus+1 slots
	 * so a bus number is its own index, giving valid numbers 0 to 4.
	 */
	private int maxAutobus = 4;
	
	//variables
	public byte cpu; //eigen CPU nr
	/**
	 * Second line of local.ini; the next three fields hold the third to fifth lines, and the sixth
	 * line is read and discarded.
	 */
	private String mFilename; //filename from wich NBT is loaded
	private String mProsoftVersion; //prosoft version generating nbt
	private String mFileVersion; //version of nbt fileformat
	private String mTableVersion; //version of Autobus, soft & combitable
	/**
	 * Second line of clocks.ini; mSensFileVersion first gets the second line of sensors.ini and is
	 * then overwritten by the second line of cards.ini.
	 */
	private String mClockFileVersion;
	private String mSensFileVersion;
	
	//bussen
	public TDSBus[] busses; //busarray depending on max number of busses
	
	//devices in NBT
	public Hashtable devices; //all devices in central
	/**
	 * Keyed by BusAddress and holding only interfaces whose centrale number equals cpu; Run looks
	 * up each incoming message's busaddress here.
	 */
	public Hashtable interfaces; //all bus-interfaces
	/**
	 * Keyed by the Integer number from config.ini 'M' lines, so a repeated number replaces the
	 * earlier entry; handed by reference to the centrale manager and connector, and walked when a
	 * global mood creates one GMD per centrale.
	 */
	public Hashtable centrales;
	public ArrayList cards; //all cards
	/**
	 * Bus addresses of interfaces that have an mScreen, rebuilt at the end of every readFile.
	 */
	public ArrayList Servussen; //all servussen TDSBusAddress 
	/**
	 * Filled by the first local.ini pass with every audio zone device it creates, including those
	 * on interfaces of other centrales.
	 */
	public ArrayList AudZones; //all AudZones defined in local.ini
	
	/**
	 * Run pops from this queue; readFile empties it after loading so input that arrived during
	 * parsing is dropped.
	 */
	public TDSInputQueue inputQueue; //TDSInputMessages from autobusses
	public TDSUpdateQueue updateQueue;
	public SettingWriter mSettingWriter;
	public TDSBackupQueue mBackUp;
	public TDSIOQueue mIOQueue;
	public TDSIOCommands mIOCommands;
	public ServerManager mServerMan;
	public CentraleManager mCentraleMan;
	public CentraleServer mCentraleServer;
	public CentraleConnector mCentraleConnector;
	public Server mTeletaskServer;
	public Server mOpenServer;
	public Clock mClock;
	public ServiceDev mService;
	public MotorController mMotorController;
	/**
	 * Either flag ends Run's loop; both are cleared at the end of Initialize, and either one makes
	 * Initialize call TransmitServus before the buses are told they are ready.
	 */
	public boolean mReloadNBT = false;
	public boolean mServusNBT = false;
	/**
	 * True until the first Initialize completes; it decides whether Initialize tears down before
	 * loading and whether readFile waits for the buses to start.
	 */
	public boolean mStarting = true;
	public String mMacAddress;
	public String mSerieNummer;
	public String mType;
	public TDSRelaisQueue relaisqueue;
	
	
	//threads
	private Thread mainThread;
	/**
	 * Cleared at the start of every readFile and refilled from lics.ini 'L' lines;
	 * CheckOutLicentie and CheckInLicentie lock on this object.
	 */
	private LicentieManager mLicManager = new LicentieManager();
	private Thread updater = null;
	private Thread backup = null;
	private Thread ServerManThread = null;
	private Thread TeletaskServerThread;
	private Thread OpenServerThread;
	private Thread CentraleManThread;
	private Thread CentraleThread;
	private Thread CentraleConnectionThread;
	private Thread[] busthreads;
	private InterfaceSearcher mInterfSearcher;
	private Thread InterfUpdateThread;
	/**
	 * Holds the time at which config.ini finished starting the buses, and is then overwritten in
	 * readFile with the number of milliseconds still to wait.
	 */
	private long mBusStartTimeOut;
	
	//logger & error handeling
	public TTLogger log;

	/**
	 * Only allocates the tables, queues and arrays; no thread starts here, and StartUp must run
	 * before Initialize because Initialize uses mClock, mService, mCentraleMan and log, which are
	 * created there.
	 */
	public TDSCentrale() {
		//initialisation main variables
		busses = new TDSBus[maxAutobus+1];
		devices = new Hashtable();
		interfaces = new Hashtable();
		centrales = new Hashtable();
		cards = new ArrayList();
		Servussen = new ArrayList();
		AudZones = new ArrayList();
		inputQueue = new TDSInputQueue();
		updateQueue = new TDSUpdateQueue();
		mSettingWriter = new SettingWriter();
		busthreads = new Thread[maxAutobus+1];
		mInterfSearcher = new InterfaceSearcher();
		mBusStartTimeOut = 0;
		
	}
	
	/**
	 * Records the calling thread as mainThread, which Initialize later sleeps on, raises it to the
	 * highest priority, and builds the objects that every later step logs through or registers
	 * with.
	 */
	public void StartUp() {
	    mainThread = Thread.currentThread();
	    mainThread.setPriority(Thread.MAX_PRIORITY);
		mBackUp = new TDSBackupQueue();
		mClock = new Clock();
		
		//logger start
		log = new TTLogger();
		
		mService = new ServiceDev();
		
		// With PCDebug set, none of the hardware threads start and relaisqueue, mIOCommands and
		// mIOQueue stay null; only fixed identity values are filled in.
		if(!PCDebug){
			//check if logger is stopped
			if(TDSMain.cu.log.mythread != null && TDSMain.cu.log.mythread.isAlive()){
				try {
					// Waits up to two seconds for a previous logger thread to end; if it is still
					// alive only a log entry is written and start-up goes on.
					TDSMain.cu.log.mythread.join(2000);
					if(TDSMain.cu.log.mythread.isAlive())
						TDSMain.cu.log.Log(3, "Logger isn't stopped");
				} catch (Exception e1) {
					TDSMain.cu.log.Log(1, "Problem stopping logger");
				}
			}
			TDSMain.cu.log.Log(4, "Teletask MICROS+ Start at:"+mClock.FullDateTime());
			
			//start heartbeat process
			mIOCommands = new TDSIOCommands();
			// The heartbeat thread runs at priority NORM_PRIORITY+2, which is 7.
			mIOCommands.myThread = new Thread(mIOCommands,"Hearbeat (set leds, buzzer)");
			mIOCommands.myThread.setPriority(Thread.NORM_PRIORITY+2);
			mIOCommands.myThread.start();

			//check mac and serienummer
			try{	
				// Each line of the driver file is read as key=value; the keys mac, sn and type are
				// used and any other key is ignored.
				FileInputStream rx = new FileInputStream("/proc/driver/iocmd");
				BufferedReader buff = new BufferedReader(new InputStreamReader(rx));
				String line;
				String test;
				int type = 0;
				
				while ((line = buff.readLine()) != null) {
					if (line.length() > 0) {
						
						StringTokenizer toktok = new StringTokenizer(line, "=");
						
						// Only lines that split into exactly two tokens on '=' are used: "sn= 42 "
						// gives serial "42" after trim, while "a=b=c" (three tokens) or "mac="
						// (one token) is skipped.
						if(toktok.countTokens() == 2){
							test = toktok.nextToken();
							if(test.compareTo("mac") == 0){
								mMacAddress = toktok.nextToken().toLowerCase();
								TDSMain.cu.log.Log(4, " -> Mac-nummer is "+mMacAddress);
							} else if(test.compareTo("sn") == 0){
								mSerieNummer = toktok.nextToken().trim();
								TDSMain.cu.log.Log(4, " -> Sn-nummer is "+mSerieNummer);
							} else if(test.compareTo("type") == 0){
								type = Integer.parseInt(toktok.nextToken().trim());
							}
							toktok = null;
						}
					}
				}
							
				buff.close();
				rx.close();
				
				// Type 10200 selects TDS10200; 0, which is also the value when no type line was
				// read, or 10012 selects TDS10012; any other value leaves mType unchanged, which
				// is null on a first start.
				if(type == 10200){
					mType = "TDS10200";
				} else if (type == 0 || type == 10012){
					mType = "TDS10012";
				} 
			} catch(IOException e){
				TDSMain.cu.log.Log(2, "Problem reading iocmd module");
			}
			
			//start iocmd reader
			mIOQueue = new TDSIOQueue();
			// The iocmd reader runs at priority NORM_PRIORITY-2, which is 3.
			Thread iothread = new Thread(mIOQueue,"iocmd reader");
			iothread.setPriority(Thread.NORM_PRIORITY-2);
			iothread.start();
			
			relaisqueue = new TDSRelaisQueue();
			Thread relaisthread = new Thread(relaisqueue,"relais delay");
			relaisthread.start();
			
		} else {
			//for pc
			mSerieNummer = "290480110";
			// Fixed identity used when no hardware is present.
			mType = "TDS10200";
		}
		
		//start server
		mServerMan = new ServerManager();
		// Both servers share one ServerManager and differ in port and the boolean flag; they, and
		// the CentraleServer below, start once here and are not stopped by the teardown in
		// Initialize.
		mTeletaskServer = new Server(mServerMan, GenCons.GUI_PORT, true);
		mOpenServer = new Server(mServerMan, GenCons.LIB_PORT, false);
		TeletaskServerThread = new Thread(mTeletaskServer,"TELETASK server thread");
		TeletaskServerThread.start();
		OpenServerThread = new Thread(mOpenServer,"Open server thread");
		OpenServerThread.start();
		
		// The same CentraleManager later receives the centrales table from Initialize and gets its
		// own thread there when centrales exist.
		mCentraleMan = new CentraleManager();
		mCentraleServer = new CentraleServer(mCentraleMan,GenCons.CEN_PORT);
		CentraleThread = new Thread(mCentraleServer,"CentraleThread");
		CentraleThread.start();
		
	}
	
	/**
	 * Reloads everything in a fixed order: teardown on reloads, parse files, optional servus
	 * transfer, bus ready broadcast, clock and service start, program interfaces, activate global
	 * functions, initialise output devices, start interfaces, then the server manager and
	 * interface searcher.
	 */
	public void Initialize(){
		if(!PCDebug)
			TDSMain.cu.mIOCommands.DoCmd("3T0");
		else
			System.out.println("OPGELET PC DEBUG, werkt niet op een echte centrale");
	
		// Teardown happens only on reloads; the first call skips straight to building the tables.
		if(!mStarting){
			TDSMain.cu.log.Log(4, "Teletask Micros+ booting at "+mClock.FullDateTime());
			//stop service
			mClock.Stop();
			mService.Stop();
			
			//stop server manager
			if(ServerManThread != null && ServerManThread.isAlive()){
				// Every stop below follows the same pattern: set the object's stop flag, interrupt
				// the thread, then join with a timeout; a thread still alive after the timeout is
				// only logged, and a new thread is created further down regardless.
				try {
					mServerMan.NeedToStop = true;
					ServerManThread.interrupt();
					ServerManThread.join(2000);
					if(ServerManThread.isAlive())
						TDSMain.cu.log.Log(3, "Server isn't stopped");
				} catch (InterruptedException e) {
					log.Log(3, "Problem to stop server thread");
				}
			}
			
			if(CentraleConnectionThread != null && CentraleConnectionThread.isAlive()){
				try {
					mCentraleConnector.NeedToStop = true;
					CentraleConnectionThread.interrupt();
					CentraleConnectionThread.join(3000);
					if(CentraleConnectionThread.isAlive())
						log.Log(3, "Centrale Connection Thread isn't stopped");
					mCentraleConnector = null;
					CentraleConnectionThread = null;
				} catch (InterruptedException e) {
					log.Log(3, "Problem to stop Connection Thread");
				}					
			}
			
			if(CentraleManThread != null && CentraleManThread.isAlive()){
				try {
					mCentraleMan.NeedToStop = true;
					CentraleManThread.interrupt();
					// The centrale manager is given up to ten seconds, longer than the two or
					// three seconds the other threads get.
					CentraleManThread.join(10000);
					if(CentraleManThread.isAlive())
						log.Log(3, "Centrale Server isn't stopped");
				} catch (InterruptedException e) {
					log.Log(3, "Problem to stop centrale server thread");
				}
			}
			
			//check if updater is stopped
			if(updater != null && updater.isAlive()){
				try {
					updateQueue.NeedToStop = true;
					updater.interrupt();
					updater.join(2000);
					if(updater.isAlive())
						TDSMain.cu.log.Log(3, "Updater isn't stopped");
				} catch (InterruptedException e) {
					TDSMain.cu.log.Log(3, "Problem to stop update thread");
				}
			}
			
			//check if back-up is stopped
			if(backup != null && backup.isAlive()){
				try {
					mBackUp.NeedToStop = true;
					backup.interrupt();
					backup.join(2000);
					if(backup.isAlive())
						TDSMain.cu.log.Log(3, "Backup isn't stopped");
				} catch (InterruptedException e) {
					TDSMain.cu.log.Log(3, "Problem to stop backup thread");
				}
			}
			
			if(InterfUpdateThread != null && InterfUpdateThread.isAlive()){
				try {
					mInterfSearcher.mNeedToStop = true;
					InterfUpdateThread.interrupt();
					InterfUpdateThread.join(2000);
					if(InterfUpdateThread.isAlive())
						TDSMain.cu.log.Log(3, "Interface updater isn't stopped");
					// The searcher's list is dropped here and rebuilt near the end of Initialize;
					// Run, which reorders this list, is not running while Initialize runs.
					mInterfSearcher.mInterfaces = null;
				} catch (InterruptedException e) {
					TDSMain.cu.log.Log(3, "Problem to stop Interface updater thread");
				}
			}
			
			//tell all devices to stop allready running tasks
			Enumeration e = interfaces.elements();
			// Interfaces are stopped before devices, and both before the tables they live in are
			// cleared below.
			while(e.hasMoreElements()){
				Interface tdsdev = (Interface) e.nextElement();
				tdsdev.Stop();
			} 
			e = null;
				
			e = devices.elements();
			while(e.hasMoreElements()){
				TTDevice dev = (TTDevice) e.nextElement();
				dev.Stop();
			}
			e = null;

			//clear all buffers
			for(int i=0;i<busses.length;i++){
				// Every bus queue is emptied, including slot 0, unlike the ready broadcast further
				// down which starts at slot 1.
				if(busses[i] != null)
					busses[i].ClearQueue();
			}
			AudZones.clear();
			devices.clear();
			interfaces.clear();
			cards.clear();
			centrales.clear();
			relaisqueue.emptyqueue();
			// Cleared so that only an 'a' line in the new local.ini can set a global function set
			// for this load.
			Globals.mFncSet = null;
			System.gc();
		}
		
		//add clock & service
		mMotorController = new MotorController();
		// Clock and service are registered before parsing so address lookups in clocks.ini find
		// them, and so the device loops below initialise and on reload stop them like any other
		// device.
		devices.put(mClock.GetAddress() ,mClock);
		devices.put(mService.GetAddress() ,mService);		

		//parse data
		readFile();
		
		// The version file is written after parsing, so a failure while reading files does not
		// prevent it.
		writeVersion();
		
		System.gc();
		//transmit servus.ini files
		if(mServusNBT || mReloadNBT)
			TransmitServus();

		// The ready message is built once and sent directly to buses 1 to 4; slot 0 is skipped.
		if(!PCDebug){
			//notify all busses
			TDSOutputMessage m = new TDSOutputMessage(null, BusCommands.Ready, (byte)0x00);
			// On the first start both servus flags are false, so TransmitServus has already run
			// only when this load was requested through setReloadNBT or setServusNBT.
			byte[] sendbfr = m.CreateMsg();	
			
			for(int i=1;i<busses.length;i++){
				if(busses[i] != null)
					busses[i].DirectSend(sendbfr);
			}
		}
		
		//recalc all clock-lines
		mClock.RecalClocks();
		
		//start updater & backup 
		mClock.Start();
		// The clock lines from clocks.ini have already been recalculated by this point, so the
		// clock starts with the new list.
		mService.Start();
		// Priorities for the updater and backup threads are lowered to MIN_PRIORITY, which is 1,
		// only after they have started.
		updater = new Thread(updateQueue,"updater");
		updater.start();
		updater.setPriority(Thread.MIN_PRIORITY);
		backup = new Thread(mBackUp,"backup");
		backup.start();
		backup.setPriority(Thread.MIN_PRIORITY);
		// The table is shared by reference, not copied; the manager thread and the connector only
		// start when config.ini contained at least one 'M' line.
		mCentraleMan.mCentrales = centrales;
		if(centrales.size() > 0){
			mCentraleMan.NeedToStop = false;
			CentraleManThread = new Thread(mCentraleMan,"CentraleThread");
			CentraleManThread.start();
			mCentraleConnector = new CentraleConnector(centrales,mCentraleMan);
			CentraleConnectionThread = new Thread(mCentraleConnector,"Centrale Connection Thread");
			CentraleConnectionThread.start();
		}
		
		//program all interfaces
		Enumeration e = interfaces.elements();
		// Interfaces are programmed before the global function set is activated and before devices
		// are initialised, with a 200 ms pause in between.
		while(e.hasMoreElements()){
			Interface tdsdev = (Interface) e.nextElement();
			tdsdev.ProgramInterface();
		}
		e = null;
		
		// Thread.sleep is static, so this pauses whichever thread is running Initialize.
		try {mainThread.sleep(200);} catch (InterruptedException e1) {}
		
		//load functionset & let all devices know what to do
		
		if(Globals.mFncSet != null){
			// Only set when the second local.ini pass met an 'a' line with no current device.
			Globals.mFncSet.Activate(0xff);
		}
		
		
		// Output kinds are initialised after the global function set, so any state it set is in
		// place before they start.
		e = devices.elements();
		while(e.hasMoreElements()){
			TTDevice dev = (TTDevice) e.nextElement();
			// Only these eight kinds receive Initialize; functions such as PROCES or TIMED and
			// input devices such as buttons do not.
			switch(dev.GetAddress().fnc){
			case TTDevs.REL:
			case TTDevs.DIM:
			case TTDevs.FLAG:
			case TTDevs.SENSOR:
			case TTDevs.LCD:
			case TTDevs.AUDZONE:
			case TTDevs.TPDISP:
			case TTDevs.BUSMOTOR:
				dev.Initialize();
				break;
			}
		}
		e = null;
		
		//let all buses read inputbuffer now
		try {mainThread.sleep(200);} catch (InterruptedException e1) {}
		
		//start all interfaces
		e = interfaces.elements();
		while(e.hasMoreElements()){
			Interface tdsdev = (Interface) e.nextElement();
			
			tdsdev.Start();
		}
			
		//start serverman
		ServerManThread = new Thread(mServerMan,"ServerManager Thread");
		ServerManThread.start();
		
		//start updater for inteface testing
		mInterfSearcher.mInterfaces = new Vector<Interface>(interfaces.size());
		// The searcher's list starts in Hashtable order; Run later moves each interface that sends
		// a message to the end, so the front holds those heard from least recently.
		Enumeration i = interfaces.elements();
		while(i.hasMoreElements()){
			mInterfSearcher.mInterfaces.add((Interface)i.nextElement());
		}
		// The searcher thread is created without a name and with default priority.
		InterfUpdateThread = new Thread(mInterfSearcher);
		InterfUpdateThread.start();

		if(mStarting)
			TDSMain.cu.log.Log(4, "Teletask Micros+ running");
		else
			TDSMain.cu.log.Log(4, "Teletask Micros+ running again");
		

		// The flags are cleared last, so a reload request that arrives while Initialize runs is
		// lost and Run's loop starts with both flags false.
		mStarting = false;
		mServusNBT = false;
		mReloadNBT = false;
	}
	
	/**
	 * Runs on the calling thread until mReloadNBT or mServusNBT is set; a null result from pop is
	 * skipped and the loop tries again.
	 */
	public void Run(){
		//constant loop to process all inputobjects & messages
		while(!mReloadNBT && !mServusNBT){
			TDSInputMessage m = inputQueue.pop();
			if(m != null){
				
				// data[0] is a signed byte, so first bytes 0x80 to 0xFF are negative and also meet
				// this test; matching messages are routed to the interface at bus 0, address 0 on
				// this cpu.
				if(m.group == 24 && m.data[0] <= 0x08){
				//beantwoord altijd screenmessages
					m.busaddress = new BusAddress((byte)0x00,(byte)0x00,cpu);
				}
				
				if(m.busaddress != null){
					// A message from an address not in the table is logged at level 1 and dropped.
					if(!interfaces.containsKey(m.busaddress)){
						TDSMain.cu.log.Log(1, "Interface not defined in nbt: "+m.busaddress.address+" (bus = "+m.busaddress.bus+")");
					} else {
						Interface intf = (Interface)interfaces.get(m.busaddress);
						if(intf != null){
							// After processing, the interface is removed from the searcher's list
							// and appended, keeping the order by most recent traffic.
							intf.ProcessInput(m);
							//move this interface to the end of the list
							mInterfSearcher.mInterfaces.remove(intf);
							mInterfSearcher.mInterfaces.add(intf);
						}
					}
				} else {
					log.Log(1, "Received Message from invalid busaddres");
				}
			}
		}
	
	}
	
	/**
	 * Overwrites the version file with the version string and a newline; on failure it logs only
	 * when PCDebug is off.
	 */
	private void writeVersion(){
    	try{
    		FileOutputStream fo = new FileOutputStream("/teletask/jprosoft/jprosoft.run");
    		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fo));
    		bw.write(version);
    		bw.newLine();
    		bw.flush();
    		bw.close();
    		bw = null;
    		fo.close();
    		fo = null;
    		
    	} catch (Exception ef) {
    		if(!PCDebug)
    			TDSMain.cu.log.Log(2, "Unable to create version file");
    	}

    }
	
	/**
	 * Reads the configuration files in a fixed order: lics.ini, config.ini, local.ini twice,
	 * clocks.ini, sensors.ini, cards.ini. Each file has its own try, so a failed file is logged
	 * and the next one is still read; the outer catch covers the final bus wait and the queue
	 * clearing.
	 */
	private void readFile(){
		boolean endofFile;
	    StringTokenizer toktok;
	    String line;
	    FileInputStream fr;
	    TTBufferedReader df;
	    File f;
	    int linenr = 0;
	    // The logger's error count is reset so it reflects only this load.
	    log.mErrorCnt = 0;
	    
	    if(!PCDebug)
	    	mIOCommands.mBeep = true;
	    
	    // Licences from a previous load are dropped before lics.ini is read again.
	    mLicManager.ClearDranelia();
	    
    	TDSMain.cu.log.Log(4, "MICROS Loading nbt files ...");

	    try {
	    	//DRANELIA lezen
		    f = null;
		    fr = null;
		    df = null;
		    endofFile = false;
		    TTObject firstDev = null;
		    TTObject CurrentDev = null;
		    f = new File("lics.ini");
		    
		    // lics.ini is optional; a missing TTHIF header is only logged and the lines are parsed
		    // anyway.
		    if(f.exists()){
			    try {
			    	endofFile = false;
				    fr = new FileInputStream("lics.ini");
				    df = new TTBufferedReader(fr, false);
				    line = df.readLine();
				    if (line.equals("TTHIF"))
				    	TDSMain.cu.log.Log(4, "Parsing nbt-file: lics.ini ...");
				    else
				    	TDSMain.cu.log.Log(2, "No nbt-file: lics.ini!");
				    while ((line = df.readLine()) != null) {
				    	if (line.length() > 0) {
						    // A second TTHIF line ends the file; without it a format error is
						    // logged, but licences already added are kept.
						    if (line.equals("TTHIF")) {
						        endofFile = true;
						        break;
						    }
						    // Only 'L' lines count: "L;t;code;sig" skips the type token and calls
						    // AddLicentie("code", "sig").
						    switch (line.charAt(0)) {
						    case 'L':
						    	toktok = new StringTokenizer(line, ";");
	
								toktok.nextToken(); //type
								String liccode = toktok.nextToken();
								String signature = toktok.nextToken();
								mLicManager.AddLicentie(liccode, signature);
							break;
						    }
						}
				    }

				    if (!endofFile)
				      TDSMain.cu.log.Log(2, "No lics.ini file format");
			    } catch (Exception e7) {
			    	TDSMain.cu.log.Log(2, "lics.ini could not be read");
			    }
			    if(df != null){
			    	df.close();
			    	fr.close();
			    }
		    }
		    
		    
	    	//CONFIG.INI lezen
		    try {
		    	// config.ini must start with TTCIF; lines are split on spaces, not semicolons like
		    	// the other files.
		    	fr = new FileInputStream("config.ini");
			    df = new TTBufferedReader(fr, false);
			    line = df.readLine();
			    if(line == null){
			    	TDSMain.cu.log.Log(2, "Empty config file: \'config.ini\'");
			    } else if (line.equals("TTCIF")) {
			    	TDSMain.cu.log.Log(4, "Parsing centrale-config-file \'config.ini\' ...");
					while ((line = df.readLine()) != null) {
					    if(line.length() > 0 && line.charAt(0) == 'C'){
					    	toktok = new StringTokenizer(line, " ");
							toktok.nextToken();
							// The second token of the 'C' line becomes cpu as a byte, so "C 3 a b"
							// gives 3, while 300 would be stored as 300 & 0xff = 44; two more
							// tokens must follow or the rest of config.ini is abandoned.
							cpu = (byte) Integer.parseInt(toktok.nextToken());
							TDSMain.cu.log.Log(4, " -> Centrale-nummer is "+cpu);
							toktok.nextToken();
							toktok.nextToken();
							toktok= null;
					    } else if(line.length() > 0 && line.charAt(0) == 'M'){
					    	// An 'M' line "M nr mac sn ip port" creates a Centrale keyed by nr; a
					    	// non-numeric nr or port ends the config.ini read through the catch
					    	// below.
					    	StringTokenizer toktok1 = new StringTokenizer(line, " ");
					    	toktok1.nextToken();
					    	int nr = Integer.parseInt(toktok1.nextToken());
					    	String mac = toktok1.nextToken();
					    	String sn = toktok1.nextToken();
					    	String ipa = toktok1.nextToken();
					    	int port = Integer.parseInt(toktok1.nextToken());
					    	centrales.put(new Integer(nr), new Centrale(nr,mac,sn,ipa,port));
					    	toktok1 = null;
					    } else if(line.length() > 0 && line.charAt(0) == '+'){
					    	StringTokenizer toktok1 = new StringTokenizer(line, " ");
					    	// A bus line needs more than three tokens: "+ 2 type name" starts bus
					    	// 2 with that name; a bus number outside 0..maxAutobus or one already
					    	// started is ignored.
					    	if(toktok1.countTokens() > 3){
					    		toktok1.nextToken(); //line type
								int busno = Integer.parseInt(toktok1.nextToken());
								String bustype = toktok1.nextToken();
								String busname = toktok1.nextToken();
		
								if (busno >= 0 && busno <= maxAutobus && busses[busno] == null) {
							    	TDSMain.cu.log.Log(4, " -> Adding "+bustype+" "+busno+" "+busname);
									// Each bus start is preceded by a 100 ms pause and followed by
									// a 200 ms pause, so every configured bus adds at least 300 ms
									// to loading.
									Thread.sleep(100L);
									TDSBus abus = new TDSBus(busname, (byte) busno);
									if (busno >= 0 && busno <= maxAutobus) {
									    busses[busno] = abus;
									    busthreads[busno] = new Thread(abus, "busthread"+busno);
									    busthreads[busno].start();
									}
									Thread.sleep(200L);
								}
					    	}
					    	toktok1 = null;
					    }
					}
					// Start of the twenty-second settling window that readFile waits out at the
					// end of the first load.
					mBusStartTimeOut = System.currentTimeMillis();
					TDSMain.cu.log.Log(0, "AUTOBUSSEN gestart");
			    } else {
			    	TDSMain.cu.log.Log(2, "Parsing centrale-config-file \'config.ini\' Wrong FORMAT!");
			    }
		    } catch (Exception eee) {
		    	TDSMain.cu.log.Log(2, "config.ini kon niet gelezen worden");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
		    	
		    //LOCAL.INI lezen
		    try {
		    	// First local.ini pass creates objects. The header lines are TTHIF, file name,
		    	// three version lines and an upload timer; a wrong header is only logged.
		    	fr = new FileInputStream("local.ini");
			    df = new TTBufferedReader(fr,true);
			    line = df.readLine();
			    linenr++;
			    if (line.trim().equals("TTHIF"))
			    	TDSMain.cu.log.Log(4, "Parsing nbt-file: local.ini ...");
			    else
			    	TDSMain.cu.log.Log(2, "No nbt-file: local.ini!");
			    mFilename = df.readLine();
			    linenr++;
		    	TDSMain.cu.log.Log(4, "Parsing nbt-file: file = " + mFilename);
			    mProsoftVersion = df.readLine();
			    linenr++;
			    mFileVersion = df.readLine();
			    linenr++;
			    mTableVersion = df.readLine();
			    linenr++;
			    df.readLine(); // Uploadtimer 
			    linenr++;
			    
			    TTDevice newdev = null;
			    Interface newinterf = null;
			    
				while ((line = df.readLine()) != null) {
					linenr++;
				    // An empty line clears the current interface and device, so a following '+'
				    // line is rejected as unexpected until a new 'I' line appears.
				    if(line.length() > 0){
				    	
						// Both an exact and a trimmed TTHIF end this pass; the second pass only
						// checks the exact form.
						if (line.equals("TTHIF")) {
						    endofFile = true;
						    break;
						}
						 
						else if (line.trim().equals("TTHIF")) {
						    endofFile = true;
						    break;
						}
						
						switch (line.charAt(0)) {
							case '+':
							    // A '+' line adds a device to the current interface: tokens are
							    // slot index, device kind, number, name, then kind-specific
							    // fields.
							    if (newinterf == null) {
									TDSMain.cu.log.Log(2,
										   "local.ini: unexpected add line("+linenr+") : "
										   + line);
								} else {
								    
								    toktok = new StringTokenizer(line, ";");
								    //+;4;1;17;-1;Lichtsensor1;
	
								    toktok.nextToken();
								    byte iindex = (byte) Integer.parseInt(toktok.nextToken());
								    byte dstyle = (byte) Integer.parseInt(toktok.nextToken());
								    String dname = "";
								    short dnumber = 0;
								    
								    // A missing number or name is logged and the device is still
								    // created with number 0 or an empty name.
								    try{
									    dnumber = (short) Integer.parseInt(toktok.nextToken());
									    dname = toktok.nextToken();
								    }catch (Exception err){
								    	TDSMain.cu.log.Log(2, "Problem reading(1) local.ini ("+err.getMessage()+") line ("+linenr+") : "+line);
								    }

								    newdev = null;
								    switch (dstyle) { // type device
								    
								    case TTDevs.Screen:
								    	// A screen's number must equal the hash code of its
								    	// interface address; a mismatch is only logged and the
								    	// device is still created.
								    	if(dnumber != newinterf.GetAddress().hashCode())
								    		TDSMain.cu.log.Log(2, "Local.ini: GUI/SCREEN with wrong address");
									newdev = new Screen(newinterf.GetAddress().mCentrale,dname,dnumber);
									break;
					
								    case TTDevs.REL:
									newdev = new Relay(newinterf.GetAddress().mCentrale,dname,dnumber);
									break;
					
								    case TTDevs.DIM:
								    	newdev = new Dimmer(newinterf.GetAddress().mCentrale,dname,dnumber,iindex);
									break;
					
								    case TTDevs.SENSOR:
									// Sensors are numbered by the low byte only, so 785 (0x0311)
									// becomes 17; the subtype token after the name picks the
									// class, and any subtype not listed becomes an AnalogSensor.
									byte type = (byte) Integer.parseInt(toktok.nextToken());
									switch(type){
									case Sensors.TEMP:
									case Sensors.AIRZ:
									case Sensors.Daikin:
										newdev = new TempSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xff),type,iindex);
										break;
									case Sensors.VOCHT:
										newdev = new VochtSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xff));
										break;
									case Sensors.DARK:
									case Sensors.DIM:
									case Sensors.SUN:
										newdev = new LichtSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xff), type);
										break;
									default:
										newdev = new AnalogSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xff), type);
										break;
									}
									break;
					
								    case TTDevs.LCD:
								    	if(dnumber != newinterf.GetAddress().hashCode())
								    		TDSMain.cu.log.Log(2, "Local.ini: LCD with wrong address");
									newdev = new LCD(newinterf.GetAddress().mCentrale,dname,dnumber);
									break;
					
								    case TTDevs.AUDZONE:
									// Audio zones read two extra tokens, use the low-byte number
									// like sensors, and are also kept in AudZones.
									byte kind = (byte) Integer.parseInt(toktok.nextToken());
									byte param = (byte) Integer.parseInt(toktok.nextToken());
									newdev = new AudZone(newinterf.GetAddress().mCentrale,dname, (short)(dnumber & 0xff), kind, param);
									AudZones.add(newdev);
									break;
					
								    case TTDevs.TPBEEP:
									newdev = new TPBuzzer(newinterf.GetAddress().mCentrale,dname,dnumber);
									break;
	
								    case TTDevs.TPKEY:
								    	// Four flags are read, two tokens are skipped, then an
								    	// optional seventh flag picks the class.
								    	boolean key = Boolean.parseBoolean(toktok.nextToken());
								    	boolean rem = Boolean.parseBoolean(toktok.nextToken());
								    	boolean bis = Boolean.parseBoolean(toktok.nextToken());
								    	boolean inv = Boolean.parseBoolean(toktok.nextToken());
								    	toktok.nextToken();
								    	toktok.nextToken();
								    	boolean fbb;
								    	// When the feedback flag is absent, nextToken throws and
								    	// the flag defaults to true, so a line without it produces
								    	// an FbButton and marks the interface hasFeedBack.
								    	try {
								    		fbb = Boolean.parseBoolean(toktok.nextToken()); //niet voor oude nbt's
								    	}catch (Exception fbbe){ //betekend oude nbt
								    		fbb = true;
								    		//niet naar log schrijven
								    	}
								    	if(fbb){
								    		
								    		newinterf.hasFeedBack = true;
								    		newdev = new FbButton(newinterf.GetAddress().mCentrale,dname,dnumber,key,rem,bis,inv);
								    	} else {
								    		newdev = new Button(newinterf.GetAddress().mCentrale,dname,dnumber,key,rem,bis,inv);
								    	}
								    	break;
									
								    case TTDevs.SECZONE1:
								    	boolean isOn = Boolean.parseBoolean(toktok.nextToken());
								    	boolean isOff = Boolean.parseBoolean(toktok.nextToken());
								    	short znnr = Short.parseShort(toktok.nextToken());
								    	String znnm = toktok.nextToken();
								    	newdev = new SecurityButton(newinterf.GetAddress().mCentrale,dname,dnumber,isOn,isOff,znnr,znnm);
								    	break;
								    	
								    case TTDevs.BUSMOTOR:
								    	byte pulsetime = (byte) Integer.parseInt(toktok.nextToken());
								    	short runtime = Short.parseShort(toktok.nextToken());
								    	newdev = new Motor(newinterf.GetAddress().mCentrale,dname,dnumber,pulsetime, runtime ,iindex);
								    	break;
								    }
								    if (newdev != null) {
								    	// The parent link is made only for interfaces on this cpu;
								    	// devices of other centrales are still registered and
								    	// placed in their interface slot.
								    	if (newinterf.GetAddress().mCentrale == cpu){	
									    	newdev.AddParent(newinterf);
								    	}
									// A device with the same address as an earlier one replaces it
									// in the table.
									devices.put(newdev.GetAddress(),newdev);
									newinterf.SetDevice(iindex, newdev);
								    }
								}
								toktok= null;
								break;
					
							case 'F': // new function device
							    // A function line ends the current interface, so '+' lines after
							    // it are rejected until the next 'I' line.
							    newinterf = null;
							    toktok = new StringTokenizer(line, ";");
					
							    //F;61;1;500;Set1;
							    toktok.nextToken();
							    // Tokens are kind, number and name, followed by kind-specific
							    // fields; an unknown kind leaves newdev null and nothing is
							    // registered.
							    byte fstyle = (byte) Integer.parseInt(toktok.nextToken());
							    short fnumber = (short) Integer.parseInt(toktok.nextToken());
							    String fname = toktok.nextToken();
					
							    newdev = null;
							    switch (fstyle) { // type device
							    
							    case TTDevs.PROCES:
								newdev = new ProcesFnc(fname,fnumber);
								
								break;
					
							    case TTDevs.IFELSE:
								newdev = new IfElseFnc(fname,fnumber);
								break;
					
							    case TTDevs.TIMED:
								newdev = new TimedFnc(fname,fnumber);
								break;
								
							    case TTDevs.COND:
							    	newdev = new Condition(fname,fnumber);
								break;
					
							    case TTDevs.GMD:
							    	// The centrale token is read first and used only when the mood
							    	// is not global.
							    	byte cen = (byte) Integer.parseInt(toktok.nextToken());
							    	boolean glob = Boolean.parseBoolean(toktok.nextToken());
							    	if(glob){
							    		newdev = new GlobalMood(fname,fnumber,(byte)0x00);
							    		// A global mood is stored under centrale 0 and gets a GMD
							    		// numbered fnumber+1000 for this cpu and one for each
							    		// centrale, each linked both ways; with fnumber 5, cpu 3
							    		// and centrales 1 and 2 that gives three GMDs numbered
							    		// 1005.
							    		GMD gm = new GMD(fname+", GMD "+cpu,(short)(fnumber+1000),cpu);
							    		devices.put(gm.GetAddress(), gm);
							    		gm.AddParent(newdev);
							    		newdev.AddFncSet(new TTFncSet(gm,(byte)0xff,(byte)0xff));
							    		// A centrale entry whose number equals cpu produces a GMD
							    		// with the same address as the one just made for cpu,
							    		// replacing it in the table.
							    		Enumeration ee = centrales.elements();
							    		while(ee.hasMoreElements()){
							    			Centrale centr = (Centrale)ee.nextElement();
								    		gm = new GMD(fname+", GMD "+centr.mNr,(short)(fnumber+1000),(byte)centr.mNr);
								    		devices.put(gm.GetAddress(), gm);
								    		gm.AddParent(newdev);
								    		newdev.AddFncSet(new TTFncSet(gm,(byte)0xff,(byte)0xff));
										}
							    	}else{
							    		newdev = new GMD(fname,fnumber,cen);
							    	}
								break;
					
							    case TTDevs.LMD:
								boolean toggle = Boolean.parseBoolean(toktok.nextToken());
								newdev = new LMD(fname, fnumber,toggle);
								break;
					
							    case TTDevs.TLM:
								boolean repeat = Boolean.parseBoolean(toktok.nextToken());
								newdev = new TLM(fname,fnumber,repeat);
								break;
					
							    case TTDevs.STEP:
								boolean off = Boolean.parseBoolean(toktok.nextToken());
								newdev = new StepFunctie(fname,fnumber,off);
								break;
					
							    case TTDevs.FAN:
								newdev = new FanFnc(fname,fnumber);
								break;
					
							    case TTDevs.MTRFNC:
								// Motor functions keep only the low byte of their number: 258
								// (0x0102) is registered as 2, and the second pass masks the same
								// way to find it.
								cen = (byte) Integer.parseInt(toktok.nextToken());
								newdev = new MotorFnc(fname,(short)(fnumber & 0xff),cen);
								break;
								
							    case TTDevs.RGB:
								cen = (byte) Integer.parseInt(toktok.nextToken());
								newdev = new RGBFnc(fname,fnumber,cen);
								break;
					
							    case TTDevs.FLAG:
								cen = (byte) Integer.parseInt(toktok.nextToken());
								newdev = new Flag(fname,fnumber,cen);
								break;
					
							    case TTDevs.TPDISP:
							    	boolean mess = Boolean.parseBoolean(toktok.nextToken());
							    	cen = (byte) Integer.parseInt(toktok.nextToken());
								newdev = new Message(fname,cen,fnumber,mess);
								break;
					
							    case TTDevs.TRANS:
								newdev = new TransFnc(fname,fnumber);
								break;
							    }
					
							    if (newdev != null)
							    	devices.put(newdev.GetAddress(),newdev);
							    break;
					
							case 'I': // new interface, will contain a grouplist of devices
					
							    toktok = new StringTokenizer(line, ";");
					
							    //I;29;Autobus 4 Ethernet basic;0;4;1
							    toktok.nextToken();				//I
								// The example line gives type 29, name "Autobus 4 Ethernet basic",
								// centrale 0, bus 4 and address 1; because the bus is not 5 it
								// becomes a plain Interface.
								int itype = Integer.parseInt(toktok.nextToken());	//type
							    String iname = toktok.nextToken();			//name
							    byte cent = (byte)Integer.parseInt(toktok.nextToken());	//centrale nr
							    byte ibus = (byte)Integer.parseInt(toktok.nextToken());	//bus nr
							    byte iaddress = (byte)Integer.parseInt(toktok.nextToken());
					
							    newdev = null;
							    //aanmaken interface
							    BusAddress ba = null;
							    // Bus 5 marks an Ethernet address; only the one listed interface
							    // type is built there, and any other leaves newinterf null so its
							    // '+' lines are logged as unexpected.
							    if(ibus == 5){
							    	ba = new EthernetBusAddress(ibus,iaddress,cent);							    	
							    	switch(itype){
							    	case Interfaces.DAIKIN:
							    		newinterf = new DaikinInterface(itype,iname,(EthernetBusAddress)ba);
							    		break;
							    	default:
							    		newinterf = null;
							    		TDSMain.cu.log.Log(2, "Unknown interface on Ethernet");
							    		break;
						    		}
							    } else {
							    	ba = new BusAddress(ibus,iaddress,cent);
							    	newinterf = new Interface(itype,iname,ba);
							    }
					    
							    // Interfaces of other centrales are not stored but stay current,
							    // so their '+' devices are still created and put in the devices
							    // table.
							    if (cent == cpu && newinterf != null)
							    	interfaces.put(newinterf.GetAddress(),newinterf);
							    break;
						}
					} else {
						newdev = null;
						newinterf = null;
					}
					line = null;
				}
				
				// A missing closing TTHIF is only logged; everything created so far stays in the
				// tables.
				if (!endofFile){
				    TDSMain.cu.log.Log(2, "No \'local.ini\' file format");
				}
				endofFile = false;
			    
		    } catch (Exception e3) {
		    	TDSMain.cu.log.Log(2, "Local.ini kon niet gelezen worden ("+linenr+"): "+ e3.getMessage()+" ("+e3.getCause()+")");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
	    
		    //2e loop: link function sets and options to the devices
		    linenr = 0;
		    // Second pass: the same six header lines are read and discarded, then lines attach
		    // function sets, colours, global settings and options to the objects made in the first
		    // pass.
		    try {
		    	fr = new FileInputStream("local.ini");
			    df = new TTBufferedReader(fr,true);
			    line = df.readLine(); //TTHIF
			    linenr++;
			    line = df.readLine(); //naam
			    linenr++;
		    	TDSMain.cu.log.Log(4, "Parsing nbt-file(2): file = " + mFilename);
			    line = df.readLine(); //prosoft versie
			    linenr++;
			    line = df.readLine(); //file versie
			    linenr++;
			    line = df.readLine(); //table versie
			    linenr++;
			    line = df.readLine(); //uploadtimer
			    linenr++;
			    
			    TTDevice newdev = null;
			    Interface newinterf = null;
			    
				while ((line = df.readLine()) != null) {
					linenr++;
				    if(line.length() > 0){
						// Only an exact TTHIF ends this pass; a line with surrounding spaces
						// reaches the switch and is ignored as an unknown first character.
						if (line.equals("TTHIF")) {
						    endofFile = true;
						    break;
						}
						
						
						switch (line.charAt(0)) {
							case '+':
							    // In this pass a '+' line only looks up the device made earlier
							    // and makes it the target for the '-' and 'o' lines that follow.
							    if (newinterf == null) {
									TDSMain.cu.log.Log(2,
										   "local.ini: unexpected add line : "
										   + line);
								} else {
								    
								    toktok = new StringTokenizer(line, ";");
								    //+;4;1;17;-1;Lichtsensor1;
	
								    toktok.nextToken();
								    byte iindex = (byte) Integer.parseInt(toktok.nextToken());
								    byte ostyle = (byte) Integer.parseInt(toktok.nextToken());
								    short onumber = 0;
								    
								    try{
									    onumber = (short) Integer.parseInt(toktok.nextToken());
									    toktok.nextToken();
								    }catch (Exception e){
								    	TDSMain.cu.log.Log(2, "Problem reading local.ini ("+e.getMessage()+") line: "+line);
								    }

								    // Sensors and audio zones fall through to the empty default
								    // after masking, matching the low-byte numbers used when they
								    // were created.
								    switch(ostyle){
								    case TTDevs.SENSOR: //analogsens
								    case TTDevs.AUDZONE:
								    	onumber = (short) (onumber & 0xff);
								    default:
								    }
					
								    newdev = (TTDevice)devices.get(new TTAddress(newinterf.GetAddress().mCentrale,ostyle,onumber));
								    
								    // A missing device on this cpu is logged; newdev stays null,
								    // so following '-' lines are treated as having no current
								    // device.
								    if(newdev == null && newinterf.GetAddress().mCentrale == this.cpu){
								    	TDSMain.cu.log.Log(2, "local.ini Device don't exist at line : "+line+"hash="+new TTAddress(newinterf.GetAddress().mCentrale,ostyle,onumber).hashCode());
								    }
								}
		
								break;
					
							case '-': // function set of the current device
					
							    // The example splits, skipping empty tokens, into type 'F', fnc 1,
							    // cen 1, ld 1, act 0, lvl 0, opt 0; the token "1" is then skipped
							    // and data stays null.
							    toktok = new StringTokenizer(line, ";");
							    
							    //-;F;1;1;1;0;0;0;;1;;
							    
							    toktok.nextToken();
							    char type = toktok.nextToken().charAt(0);
							    byte fnc = (byte)Integer.parseInt(toktok.nextToken());
							    byte cen = (byte) Integer.parseInt(toktok.nextToken());
							    short ld = (short)Integer.parseInt(toktok.nextToken());
							    byte act = (byte)Integer.parseInt(toktok.nextToken());
							    byte lvl = (byte)Integer.parseInt(toktok.nextToken());
							    byte opt = (byte)Integer.parseInt(toktok.nextToken());
							    toktok.nextToken();
							    //overblijvende toekens in array
							    
							    byte[] data = null;
							    // Remaining tokens are kept as bytes, so "255;128;0" becomes {-1,
							    // -128, 0}.
							    if(toktok.countTokens() > 0){
							    	int temp = toktok.countTokens();
						    		data = new byte[temp];
						    		for(int i=0;i<temp;i++){
						    			data[i] = (byte)Integer.parseInt(toktok.nextToken());
						    		}
							    }
							    
							    TTDevice actdev = null;
							    // Regime and service targets always resolve to the clock and
							    // service objects, whatever centrale and number the line gives.
							    switch(fnc){
							    case TTDevs.REGIME:
								actdev = mClock;
								break;
							    case TTDevs.SERVICE:
								actdev = mService;
								break;
							    default:
							    	actdev = (TTDevice)devices.get(new TTAddress(cen,fnc,ld));
									break;
							    }
					    
							    // A missing target is passed over silently when the current device
							    // is a TempSensor, or when it is an LCD on another centrale;
							    // otherwise it is logged and the line is dropped.
							    if (actdev == null && !(newdev instanceof TempSensor)){
							    	if(fnc == TTDevs.LCD && cen != this.cpu){
							    		//fout wordt gewoon genegeerd
							    	}else{
										TDSMain.cu.log.Log(2,
										   "local.ini unexpected Device at line : "
										   + line);
							    	}
								}
							    else {
		
									TTFncSet fs;
									// Dimmers get the option byte and RGB targets get the trailing
									// data; every other kind ignores both.
									if(fnc == TTDevs.DIM)
										fs = new OptFncSet(actdev,act,lvl,opt);
									else if(fnc == TTDevs.RGB)
										fs = new ExtFncSet(actdev,act,lvl,opt,data);
									else
										fs = new TTFncSet(actdev,act,lvl);
								    // With a current device the set is attached to it; without
								    // one, type 'a' makes it the global set activated in
								    // Initialize, type 's' makes it the service output, and other
								    // types are dropped.
								    if (newdev != null) {
								    	//let the FncSet attach the device
								    	//out added to input
								    	if(newdev.AddFncSet(fs,type) && fs.mOutp != null){
								    		
								    		fs.mOutp.AddParent(newdev);
							    		}
								    	try {
									    	// For a window-open action on a sensor, the current
									    	// device must be a Button; if the cast fails the error
									    	// is logged and the line is otherwise kept.
									    	if(fnc == TTDevs.SENSOR && act == Actions.TEMPWINDOWOPEN){ //analog+window
									    		((Sensor)fs.mOutp).AddWindow((Button)newdev);
									    	}
								    	}catch (Exception w){
								    		log.Log(2, "Local.ini = unable to add window to sensor");
								    	}
								    } else if(type == 'a'){
								    	Globals.mFncSet = fs;
								    } else if(type == 's'){
							    		mService.mOutp = fs;
							    	}
								}
								toktok = null;
								break;
								
							case 'C': // colour definition
								toktok = new StringTokenizer(line, ";");
	
								toktok.nextToken();
								// "C;3;255;0;0" stores red at colour index 3; an index outside the
								// array or a component outside 0..255 throws, and with no local
								// catch that ends the whole second pass.
								int index = Integer.parseInt(toktok.nextToken());
								int r = Integer.parseInt(toktok.nextToken());
								int g = Integer.parseInt(toktok.nextToken());
								int b = Integer.parseInt(toktok.nextToken());
								Globals.mColors[index] = new Color(r,g,b);
							break;
							
							// The centrale token exists only for RGB, motor and mood functions;
							// every other function is looked up under centrale 0.
							case 'F': // look up the function device for the following lines
								newinterf = null;
								toktok = new StringTokenizer(line, ";");
								
								toktok.nextToken();
								byte cent = 0;
								byte fstyle = (byte) Integer.parseInt(toktok.nextToken());
								short fnumber = (short) Integer.parseInt(toktok.nextToken());
								toktok.nextToken(); //name
								
								switch(fstyle){
								case TTDevs.RGB:
								case TTDevs.MTRFNC:
								case TTDevs.GMD:
									cent = (byte) Integer.parseInt(toktok.nextToken());
									break;
								}
								// Looked up where the first pass stored them: a MotorFnc under its
								// low byte, a global mood under centrale 0.
								if(fstyle == TTDevs.MTRFNC)
									fnumber = (short) (fnumber & 0xff);
								else if(fstyle == TTDevs.GMD && Boolean.parseBoolean(toktok.nextToken()))
									cent = 0;
								// A function that the first pass did not register gives null here,
								// so its following lines act as if no device were current.
								newdev = (TTDevice)devices.get(new TTAddress(cent,fstyle,fnumber));
								break;
							
							case 'G': // global settings
								newdev = null;
								toktok = new StringTokenizer(line, ";");
								
								toktok.nextToken();
								// Global settings come in a fixed order and every field is
								// required up to the summer-time flag; any missing or non-numeric
								// token ends the second pass.
								Globals.Verwarming = (byte) Integer.parseInt(toktok.nextToken());
								Globals.Koeling = (byte) Integer.parseInt(toktok.nextToken());
								// Both deltas are stored five times larger: a file value of 2
								// becomes 10.
								Globals.AnalogDelta = (short) (Integer.parseInt(toktok.nextToken()) * 5);
								Globals.DeltaHeatCool = (short) (Integer.parseInt(toktok.nextToken()) * 5);
								// The stored value is (file value + 466) * 5, so a file value of 5
								// becomes 2355.
								int vriesTempOldTDS = Integer.parseInt(toktok.nextToken());
								Globals.VriesTemp = (short) ((vriesTempOldTDS + 466) * 5);
								Globals.HysHum = (byte) Integer.parseInt(toktok.nextToken());
								Globals.HysLux = (byte) Integer.parseInt(toktok.nextToken());
								Globals.OuptWait = (byte) Integer.parseInt(toktok.nextToken());
								Globals.DlaLong = (byte) Integer.parseInt(toktok.nextToken());
								Globals.FadeIn = (byte) Integer.parseInt(toktok.nextToken());
								Globals.FadeOut = (byte) Integer.parseInt(toktok.nextToken());
								
								// Seven tokens of 1 or 0 follow; "1;1;1;1;1;0;0" marks the first
								// five days as working days.
								boolean[] workdays = new boolean[7];
								for(int i=0;i<7;i++){
									workdays[i] = (Integer.parseInt(toktok.nextToken()) == 1);
								}
								mClock.mWorkDays = workdays;
								Globals.AutoZomerTijd = Boolean.parseBoolean(toktok.nextToken());
								
								// The id code is optional; only the first six characters are used
								// after padding.
								if(toktok.hasMoreTokens()){
									//pad the id code with zeros to at least 6 digits
									String idCode = toktok.nextToken()+"000000";
									// "42" is padded to "42000000" and stored as digits
									// 4,2,0,0,0,0; a non-digit character is stored as its offset
									// from '0', for example 'A' gives 17.
									for(int i=0;i<6;i++){
										Globals.IdCode[i] = (byte)(idCode.charAt(i) - '0');
									}
								}
								if(toktok.hasMoreTokens()){
									// An optional last token sets the service delay.
									mService.SetDelay(Integer.parseInt(toktok.nextToken()));
								}
								break;
							
							// Selects the interface for the following '+' and 'o' lines without
							// creating devices.
							case 'I': // interface for the following lines
								toktok = new StringTokenizer(line, ";");
								
								toktok.nextToken();				//I
								toktok.nextToken();				//type
								toktok.nextToken();				//name
								byte icent = (byte)Integer.parseInt(toktok.nextToken());
								byte ibus = (byte)Integer.parseInt(toktok.nextToken());
								byte iaddress = (byte)Integer.parseInt(toktok.nextToken());
								
								// On this cpu the interface comes from the table and may be null
								// if the first pass did not store it; for other centrales a
								// throwaway interface of style 0 is made, so its 'o' lines are
								// skipped but its '+' lines still find devices.
								if(icent == cpu){
									newinterf = (Interface)interfaces.get(new BusAddress(ibus,iaddress,icent));
								} else {
									newinterf = new Interface(0,"",new BusAddress(ibus,iaddress,icent));
								}
								newdev = null;
								break;
								
							// Options apply to the current device if there is one, otherwise to
							// the current interface; everything runs inside one try, so a bad 'o'
							// line is logged without ending the pass.
							case 'o':
								try{
								//option voor device of interface
								if(newdev != null){
									toktok = new StringTokenizer(line, ";");
									int temp;
									toktok.nextToken();
									short dla;
									switch(newdev.GetAddress().fnc){
										
									case TTDevs.PROCES:
										((ProcesFnc) newdev).SetMode(Integer.parseInt(toktok.nextToken()));
										((ProcesFnc) newdev).SetOffAct(Integer.parseInt(toktok.nextToken()));
										break;
										
									case TTDevs.TIMED:
									    dla = Short.parseShort(toktok.nextToken());
									    ((TimedFnc) newdev).SetDla(dla);
									    break;
							
									case TTDevs.MTRFNC:
										((MotorFnc) newdev).SetDla(Short.parseShort(toktok.nextToken()));
									    break;
							
									case TTDevs.FAN:
										((FanFnc)newdev).SetSetting(Integer.parseInt(toktok.nextToken()));
									    temp = Integer.parseInt(toktok.nextToken());
									    ((FanFnc)newdev).SetDla(temp);
									    break;
									    
									    // Two tokens are skipped and every remaining one becomes a
									    // delay: "o;a;b;10;20;30" adds 10, 20 and 30.
									    case TTDevs.TLM:
									    	toktok.nextToken();
									    	toktok.nextToken();
									    	temp = toktok.countTokens();
									    	for(int i=0;i<temp;i++){
									    		((TLM)newdev).AddDla(Integer.parseInt(toktok.nextToken()));
									    	}
									    break;
							
									// Which fields are read depends on the sensor's type; other
									// types ignore the rest of the line.
									case TTDevs.SENSOR:
										Sensor sens = (Sensor) newdev;
									    if (sens.mType == Sensors.TEMP) {
											sens.mHAction = (byte)Integer.parseInt(toktok.nextToken());
											sens.mCAction = (byte)Integer.parseInt(toktok.nextToken());
											sens.mCompensation = (byte)Integer.parseInt(toktok.nextToken());
									    } else if (sens.mType == Sensors.AIRZ) {
									    	sens.mSystem = (byte)Integer.parseInt(toktok.nextToken());
									    	sens.mZone = (byte)Integer.parseInt(toktok.nextToken());
									    } else if (sens.mType == Sensors.Daikin) {
									    	sens.mZone = (byte)Integer.parseInt(toktok.nextToken());
									    } else if (sens.mType == Sensors.ANALOG) {
									    	AnalogSensor asens = (AnalogSensor)sens;
									    	asens.mSignal = (byte)Integer.parseInt(toktok.nextToken());
									    	asens.mDecimals = (byte)Integer.parseInt(toktok.nextToken());
									    	asens.mUnit = toktok.nextToken();
									    	asens.mMin = Float.parseFloat(toktok.nextToken());
									    	asens.mMax = Float.parseFloat(toktok.nextToken());
									    }
									    break;
							
									case TTDevs.LCD:
									    LCD lcd = (LCD) newdev;
									    String typesens = toktok.nextToken();
									    // The value packs the centrale in bits 8 to 15 and the
									    // sensor number in the low byte: 785 (0x0311) gives
									    // centrale 3, sensor 17. "d" sets the main sensor;
									    // anything else appends to the list, which receives null
									    // when no such sensor exists.
									    int val = Integer.parseInt(toktok.nextToken());
									    short index1 = (short) (val & 0xff);
									    byte cent1 = (byte) ((val & 0xff00) >> 8);
									    if (typesens.equals("d")){
									    	lcd.mSensor = (Sensor)devices.get(new TTAddress(cent1,TTDevs.SENSOR,index1));
									    } else {
									    	lcd.mSensList.add(devices.get(new TTAddress(cent1,TTDevs.SENSOR,index1)));
									    }
									    break;
							
									case TTDevs.TPDISP:
										((Message)newdev).SetText(toktok.nextToken(),1);
									    ((Message)newdev).SetText(toktok.nextToken(),2);
									    
									    // After the two texts, every token except the last is an
									    // LCD key and the last is the beep count.
									    temp = toktok.countTokens();
				
									    for(int i=0;i<temp-1;i++){
									    	int nr = Integer.parseInt(toktok.nextToken());
									    	if(nr != 0){
										    	// A key packs the centrale in bits 12 to 15 and the
										    	// number in the low twelve bits: 12293 (0x3005)
										    	// gives centrale 3, LCD 5. Key 0 is skipped, and
										    	// only LCDs on this cpu are linked.
										    	cen = (byte) ((nr & 0xf000) >> 12);
										    	short nmr = (short) (nr & 0xfff);
										    	if(cen == cpu){
											    	LCD lc = null;
											    	try {
											    		lc = (LCD)devices.get(new TTAddress(cen,TTDevs.LCD,nmr));
											    	} catch (Exception eeeee){};
											    	if(lc != null){
												    	((Message)newdev).AddLcd(lc);
											    	}else{
											    		TDSMain.cu.log.Log(2, "Local.ini kan LCD niet vinden, cen = "+cen+", fnc = "+30+", nr = "+nmr+", key = "+nr+", Message = "+newdev.name);
											    	}
										    	}
									    	}
									    }
									    ((Message)newdev).SetBeeps(Integer.parseInt(toktok.nextToken()));
									    break;
		
									case TTDevs.COND:
									    // The tokens split into a first half of logic values and a
									    // second half of conditions: "o;1;2;3;4" gives teller 2,
									    // logic 1 and 2, conditions 3 and 4; with an odd count the
									    // last token is ignored.
									    int teller = toktok.countTokens() / 2;
									    int l, c;
									    for (int i = 0; i < teller; i++) {
										l = Integer.parseInt(toktok.nextToken());
										((Condition) newdev).AddLogic(l,i);
									    }
									    for (int i = 0; i < teller; i++) {
										c = Integer.parseInt(toktok.nextToken());
										((Condition) newdev).AddCondition(c,i);
									    }
									    break;
									}
								}
								else if((newinterf != null) && (newinterf.style != 0)){ //interface
									//ethernet: ip;port, otherwise one option or audiozone;sensor;rgb;option
									StringTokenizer toktok2 = new StringTokenizer(line, ";");
									
									toktok2.nextToken();
									// For Ethernet interfaces the option line gives IP address and
									// port; otherwise one token is a plain option and four tokens
									// give audio zone, sensor and RGB numbers, looked up by low
									// byte on the interface's centrale, plus the option value.
									if(newinterf.GetAddress().bus == 5){
										EthernetBusAddress ba = (EthernetBusAddress)newinterf.GetAddress();
										ba.mIpAdres = toktok2.nextToken();
										ba.mPortNr = Integer.parseInt(toktok2.nextToken());
									}else{									
										if(toktok2.countTokens() == 1){
											newinterf.SetOptions(Integer.parseInt(toktok2.nextToken()));
										} else {
											AudZone aud = null;
											Sensor sens = null;
											RGBFnc rgb = null;
										    aud = (AudZone)devices.get(new TTAddress(newinterf.GetAddress().mCentrale,
										    		TTDevs.AUDZONE, (short)(Integer.parseInt(toktok2.nextToken()) & 0xff)));
											sens = (Sensor)devices.get(new TTAddress(newinterf.GetAddress().mCentrale,
										    		TTDevs.SENSOR, (short)(Integer.parseInt(toktok2.nextToken()) & 0xff)));
											rgb = (RGBFnc)devices.get(new TTAddress(newinterf.GetAddress().mCentrale,
										    		TTDevs.RGB, (short)(Integer.parseInt(toktok2.nextToken()) & 0xff)));
		
											newinterf.SetOptions(aud, sens, rgb, Integer.parseInt(toktok2.nextToken()));
										}
									}
								}
							}catch (Exception pr) {
								TDSMain.cu.log.Log(2, "Local.ini problem in 'o' line: " + line+" Error="+pr.getMessage()+" ("+pr.getCause()+")");
						    }
							break;
						}
					} else {
						newdev = null;
						newinterf = null;
					}
					line = null;
				}
				
				if (!endofFile){
				    TDSMain.cu.log.Log(2, "No \'local.ini\' file format(2)");
				}
			    
		    } catch (Exception e3) {
		    	TDSMain.cu.log.Log(2, "Local.ini kon niet gelezen worden ("+linenr+") :"+ e3.getMessage()+" ("+e3.getCause()+")");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
		    
		    try {
		    	endofFile = false;
			    // clocks.ini starts with TTHIF and a version line; only 'K' lines whose centrale
			    // equals cpu are loaded into the clock list.
			    fr = new FileInputStream("clocks.ini");
			    df = new TTBufferedReader(fr, false);
			    line = df.readLine();
			    if (line.equals("TTHIF"))
			    	TDSMain.cu.log.Log(4, "Parsing nbt-file: clocks.ini ...");
			    else
			    	TDSMain.cu.log.Log(2, "No clock-file: local.ini!");
	
			    mClockFileVersion = df.readLine();
			    
				while ((line = df.readLine()) != null) {
	
					if (line.length() > 0) {
					    if (line.equals("TTHIF")) {
					        endofFile = true;
					        break;
					    }
				
					    switch (line.charAt(0)) {
					    case 'K':	//lezen clock
					    	toktok = new StringTokenizer(line, ";");
	
							toktok.nextToken(); //K;
							
							byte centr = (byte) Integer.parseInt(toktok.nextToken());
							if(centr == cpu){
								// Dates must match dd/MM/yyyy HH:mm:ss; a date that fails to parse
								// throws ParseException, which ends the clocks.ini read through
								// the outer catch.
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								Date datum = sdf.parse(toktok.nextToken());
								byte lijst = (byte) Integer.parseInt(toktok.nextToken());
								byte repC = (byte) Integer.parseInt(toktok.nextToken());
								byte repI = (byte) Integer.parseInt(toktok.nextToken());
								byte fnc = (byte) Integer.parseInt(toktok.nextToken());
								byte cen = (byte) Integer.parseInt(toktok.nextToken());
								short ld = (short) Integer.parseInt(toktok.nextToken());
								byte act = (byte) Integer.parseInt(toktok.nextToken());
								byte lvl = (byte) Integer.parseInt(toktok.nextToken());
								byte opt = (byte) Integer.parseInt(toktok.nextToken());
								
								try {
									// A line whose target device does not exist is logged and
									// skipped; lines found before it stay in the list.
									TTDevice clkdev = (TTDevice)devices.get(new TTAddress(cen,fnc,ld));
									if(clkdev == null){
										log.Log(1, "Clock: device is not available => fnc="+fnc+" ld="+ld+" act="+act+" lvl="+lvl+" opt="+opt);									
									} else {
										ClockLine lijn = new ClockLine(datum, lijst, repC, repI, new TTFncSet(clkdev,act,lvl));
										//put all linedata from a clock
										mClock.mList.add(lijn);
										
									}
								}catch (Exception e6) {
							    	TDSMain.cu.log.Log(2, "Unexpected device in Clockline device: "+fnc+" "+ld);
							    }
	
							}
					    }
					}
	
				}
	
				if (!endofFile)
				    TDSMain.cu.log.Log(2,
					       "No clock.ini file format");
				
				endofFile = false;
			} catch (Exception e6) {
		    	TDSMain.cu.log.Log(2, "clocks.ini could not be read");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
		    
		    
			//nieuwe sensors lezen
		    try {
			    endofFile = false;
			    // sensors.ini 'S' lines set day and night values on sensors created from
			    // local.ini.
			    fr = new FileInputStream("sensors.ini");
			    df = new TTBufferedReader(fr,false);
			    line = df.readLine();
			    if (line.equals("TTHIF"))
			    	TDSMain.cu.log.Log(4, "Parsing nbt-file: sensors.ini ...");
			    else
			    	TDSMain.cu.log.Log(2, "No nbt-file: sensors.ini!");
	
			    mSensFileVersion = df.readLine();
			    
			    //Sensors
				while ((line = df.readLine()) != null) {
	
					if (line.length() > 0) {
					    if (line.equals("TTHIF")) {
					        endofFile = true;
					        break;
					    }
				
					    switch (line.charAt(0)) {
					    case 'S':	//sensor settings
					    	toktok = new StringTokenizer(line, ";");
	
							toktok.nextToken(); //S;
							// The key is packed like the LCD option: 785 gives centrale 3, sensor
							// 17. Temperature-like sensors read day, standby and night; other
							// sensors read day and night. A missing sensor fails inside the try
							// and is logged as unexpected.
							int val = Integer.parseInt(toktok.nextToken());
							short dnumber = (short) (val & 0xff);
							byte cen1 = (byte) ((val & 0xff00) >> 8);
	
							try {
								Sensor sens = (Sensor) devices.get(new TTAddress(cen1,TTDevs.SENSOR,dnumber));
								if(sens.mType == Sensors.TEMP || sens.mType == Sensors.AIRZ || sens.mType==Sensors.Daikin){
						    		sens.mDay = Short.parseShort(toktok.nextToken());
						    		sens.mStandby = (byte)Integer.parseInt(toktok.nextToken());
						    		sens.mNight = Short.parseShort(toktok.nextToken());
	
								} else {
						    		sens.mDay = Short.parseShort(toktok.nextToken());
						    		sens.mNight = Short.parseShort(toktok.nextToken());
						    	}
	
							} catch (Exception e6) {
		    					TDSMain.cu.log.Log(2, "Unexpected Sensor: cen = "+cen1+", nr = "+dnumber);
							}
	
					    }
					}
	
				}
	
				if (!endofFile)
				    TDSMain.cu.log.Log(2,
					       "No sensor.ini file format");
				
				endofFile = false;
		    } catch (Exception e6) {
		    	TDSMain.cu.log.Log(2, "sensors.ini could not be read");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
		    
		    //CARDS.INI
		    try {
			    endofFile = false;
			    // cards.ini 'C' lines are appended to cards without a key, so repeated numbers are
			    // all kept; the list is emptied only by a reload in Initialize.
			    fr = new FileInputStream("cards.ini");
			    df = new TTBufferedReader(fr,true);
			    line = df.readLine();
			    if (line.equals("TTHIF"))
			    	TDSMain.cu.log.Log(4, "Parsing nbt-file: cards.ini ...");
			    else
			    	TDSMain.cu.log.Log(2, "No nbt-file: cards.ini!");
	
			    mSensFileVersion = df.readLine();
			    
			    //Cards
				while ((line = df.readLine()) != null) {
	
					if (line.length() > 0) {
					    if (line.equals("TTHIF")) {
					        endofFile = true;
					        break;
					    }
				
					    switch (line.charAt(0)) {
					    case 'C':	//lezen card
					    	toktok = new StringTokenizer(line, ";");
	
							toktok.nextToken(); //C;
							// Tokens are number, reader, centrale, bus, input and name; a short
							// line ends the cards.ini read through the catch below.
							int dnumber = Integer.parseInt(toktok.nextToken());
							byte reader = (byte) Integer.parseInt(toktok.nextToken());
							byte cen1 = (byte) Integer.parseInt(toktok.nextToken());
							byte bus = (byte) Integer.parseInt(toktok.nextToken());
							byte input = (byte) Integer.parseInt(toktok.nextToken());
							String name = toktok.nextToken();
							
							cards.add(new Card(dnumber, reader, cen1, bus, input, name));
					    }
					}
				}
	
				if (!endofFile)
				    TDSMain.cu.log.Log(2,
					       "No card.ini file format");
				
				endofFile = false;
		    }catch (Exception ec){
		    	TDSMain.cu.log.Log(2, "cards.ini could not be found");
		    }
		    if(df != null){
		    	df.close();
		    	fr.close();
		    }
		    
		    //lijst met interfaces van servussen genereren
		    Servussen.clear();
		    // Rebuilt from the interfaces that now have a screen, so it matches this load's
		    // local.ini.
		    Enumeration num = interfaces.elements();
		    while(num.hasMoreElements()){
		    	Interface intf = (Interface)num.nextElement();
		    	if(intf.mScreen != null){
		    		Servussen.add(intf.GetAddress());
		    	}
		    }
	
		    if(mStarting){
			    //if not enought time is past 
			    mBusStartTimeOut = 20000 - (System.currentTimeMillis()-mBusStartTimeOut);
			    // On the first load, sleeps out what remains of the twenty seconds since the buses
			    // started: finishing 6500 ms after them gives a 13500 ms sleep. If config.ini
			    // started nothing, the stored value is still 0, the result is far below zero and
			    // there is no wait; DEBUG skips the wait as well.
			    if(mBusStartTimeOut > 0 && mBusStartTimeOut < 20000 && !DEBUG){
			    	TDSMain.cu.log.Log(1, "BUS: Waiting "+mBusStartTimeOut+" milliseconds for busses to start");
			    	Thread.sleep(mBusStartTimeOut);
			    } else {
			    	TDSMain.cu.log.Log(0, "BUS: System can start now");
			    }
		    }
		    
		    // Bus queues 1 to 4 and the input queue are emptied so messages received during
		    // loading are not processed by Run.
		    for(int i=1;i<busses.length;i++){
				if(busses[i] != null)
					busses[i].ClearQueue();
			}
			inputQueue.ClearQueue();
	    } catch (Exception btl) {
	    	TDSMain.cu.log.Log(2, "Problem reading file: " + btl.getMessage());
	    }
	  }
	
	//send all files named servus to the correct devices
	//work with servus.log for error & logging for new Micros+
	private void TransmitServus(){
		
		// Transfers each /temp file whose name contains "servus" and ".ini" to the interface whose
		// address is taken from the file name, reporting progress and errors in /temp/servus.log;
		// these constants are the error codes written there.
		final int SCREEN_NOT_DEFINED = 1;
		final int COULD_NOT_READ_FILE = 2;
		final int NO_SCREEN_CONNECTED = 3;
		final int COULD_NOT_TRANSMIT = 4;
		
		// When /temp cannot be listed the method returns before the one-second pause and writes no
		// log.
		File f = new File("/temp");
		String[] filenames = f.list();
		
		if(filenames == null)
			return;
		
		//wait for serial to be ok at NBT-er
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e3) {}
		
		TDSOutputMessage m;
		byte[] sendbfr;
		FileInputStream servusfile = null;
		int error = 0;
		int len = 0;
		Interface servus = null;
		int nr = 0;
		byte[] bfr;
		FileWriter servuslog;
		for(int i=0;i<filenames.length;i++){
			boolean packetSend = false;
			if(filenames[i].contains(".ini") && filenames[i].contains("servus")){
				error = 0;
				if (error==0){
					
					//get name & check address file & device correct
					String name = "";
					nr = 0;
					try{
						StringTokenizer tok = new StringTokenizer(filenames[i], ".");
						name = tok.nextToken();
						// The address is the text after the first six characters of the part
						// before the first '.': "servus12.ini" gives 12, while "servus.ini" gives
						// an empty string, is logged, leaves nr 0 and is only deleted.
						nr = Integer.parseInt(name.substring(6));
					}catch (NumberFormatException nfe) {
			    		TDSMain.cu.log.Log(1, "Could not get address from servus file name: "+filenames[i]);
					}

					if(nr != 0){	
						File directory = new File("/temp/servussen");
						if(!directory.exists()){
							directory.mkdir();
						}
						// An address with no interface in the table gives error 1 and no transfer.
						servus = (Interface)interfaces.get(new BusAddress(nr));
						if(servus == null){
							log.Log(1, " Servus not defined on adres "+nr);
							error = SCREEN_NOT_DEFINED;
						} else {
							//stop alles
							m = new TDSOutputMessage(null, BusCommands.SYSTEM, (byte)0x00);
							sendbfr = m.CreateMsg();
						
							TDSBus servAB = busses[servus.GetAddress().bus];
							servAB.DirectSend(sendbfr);
							
							servAB.DirectSend(sendbfr); //for weak signals on autobus
							
							//wait for device to really close
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e2) {}
							sendbfr = null;
							m = null;
							m = new TDSOutputMessage(servus, BusCommands.NotebookCom, (byte)0x00);
							sendbfr = m.CreateMsg();
							error = servAB.DirectSend(sendbfr);
							
							try {
								log.Log(0, "trying to create servuslog");
								// servus.log is overwritten, not appended, so it always holds one
								// record: "log;bus;address;percent;", starting at 1.
								servuslog = new FileWriter("/temp/servus.log",false);
								servuslog.write("log;"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+1+";");
								servuslog.flush();
								servuslog.close();
								servuslog=null;
							} catch (IOException ioe) {
								log.Log(0, "error creating servuslog");
							}
							
							//let screen have some time to prepare download
							try {
								Thread.sleep(800);
							} catch (InterruptedException e1) {}
		
							//now sleep one more time
							if(servus.style == Interfaces.TVINT){
								try {
									Thread.sleep(800);
								} catch (InterruptedException e1) {}
							}
					
							//check if file could be send
							int downloadlength=0;
							int bytesSend=0;
							int percentage=0;
							if(error == 0){
								servusfile = null;
								
								try {
									servusfile = new FileInputStream("/temp/"+filenames[i]);
									// available() is taken as the file's total length for the
									// percentage figures.
									downloadlength = servusfile.available();
								} catch (Exception e) {
						    		log.Log(2, " SERVUS Download file "+filenames[i]+" error "+e.getMessage()+" on "+servus.name);
									error = COULD_NOT_READ_FILE;
								}
							}
		
							if(error == 0){
								// Blocks of up to 255 bytes are numbered from 1; seq is sent as
								// one byte, so block 256 goes out as 0.
								bfr = new byte[255];	
								int seq = 1;
								
								len = 1;
								while(true){
									try {
										len = servusfile.read(bfr);
										// read returns -1 at end of file; it is mapped to 0 so an
										// empty final block is still sent.
										if(len < 0) len = 0; // end of file: the empty last block
									} catch (Exception e1) {
										//kan niet lezen
										len = 0;
										error = COULD_NOT_READ_FILE;
										break;
									}
									
									int chsum;
									
									// A frame is 0xFE, sequence, length, data, 0x00, checksum,
									// where the checksum is the low byte of seq + len + the signed
									// data bytes: seq 1 with data {0x10, 0x20} gives 1+2+16+32 =
									// 51, so the frame is FE 01 02 10 20 00 33.
									sendbfr = new byte[len+5];
									sendbfr[0] = (byte)0xfe;
									chsum = seq;
									sendbfr[1] = (byte)(seq);
									chsum += len;
									sendbfr[2] = (byte)(len);
									for(int c=0;c<len;c++){
										chsum += bfr[c];
										sendbfr[3+c] = bfr[c];
									}
									sendbfr[len+3] = (byte)0x00;
									sendbfr[len+4] = (byte)(chsum);
									
									
									error = 0;
									// Each frame is tried up to ten times with 200 ms between
									// tries; the first zero result counts as success.
									for(int tr=0;tr<10;tr++){
										error = servAB.DirectSend(sendbfr);
										if(error == 0){
											break;
										} else {
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {}
											log.Log(0, "SERVUS ("+(tr+1)+") error: "+error);
										}
									}
			
									// If nothing has been counted as sent yet the error is
									// NO_SCREEN_CONNECTED, otherwise COULD_NOT_TRANSMIT; the
									// transfer of this file stops either way.
									if(error != 0){
										log.Log(0, "SERVUS 5x error: "+error);
										if(bytesSend == 0){
											error = NO_SCREEN_CONNECTED;
											break;
										} else {
											error = COULD_NOT_TRANSMIT;
											break;
										}
									}
									
									// A block shorter than 255 bytes ends the transfer with a 100
									// percent record, so a 510-byte file goes out as blocks of
									// 255, 255 and 0 bytes.
									if(len < 255){
										
										try {
											servuslog = new FileWriter("/temp/servus.log",false);
											servuslog.write("log;"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+100+";");
											servuslog.flush();
											servuslog.close();
											servuslog=null;
										} catch (IOException ioe) {}
										
										break;
									}
		
									// Only full blocks are counted, and the log is rewritten only
									// when the integer percentage rises: 255 of 1000 bytes gives
									// 25.
									bytesSend += len;
									//check if percentage changed
									if( ((bytesSend*100)/downloadlength) > percentage){
										try {
											servuslog = new FileWriter("/temp/servus.log",false);
											percentage= ((bytesSend*100)/downloadlength);
											servuslog.write("log;"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+percentage+";");
											servuslog.flush();
											servuslog.close();
											servuslog=null;
										} catch (IOException ioe) {}
									}
									
									seq++;
								}
							}
						}
		
						if(servusfile != null){
							//close file
							try {
								servusfile.close();
							} catch (IOException ioexc) {}
							servusfile = null;
						}
						m = null;
					}
					
					//cleanup
					File serfile = new File("/temp/"+filenames[i]);
					// The file is deleted whatever the outcome, followed by a 1.5 second pause
					// before the next file.
					serfile.delete();
					try {
						Thread.sleep(1500);	//wacht lang om seriele poort op NBT ertijd rust te gunnen
					} catch (InterruptedException e) {}
	
					// On failure the log holds "error;bus;address;code;"; when no interface was
					// found the bus and address come from the number in the file name.
					if(error != 0){
						try {
							servuslog = new FileWriter("/temp/servus.log",false);
							if(servus != null)
								servuslog.write("error;"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+error+";");
							else {
								BusAddress ba = new BusAddress(nr);
								servuslog.write("error;"+ba.bus+";"+ba.address+";"+error+";");
							}
							servuslog.flush();
							servuslog.close();
							servuslog=null;
						} catch (IOException ioe) {
							TDSMain.cu.log.Log(1, "Problem writing end to servus.log");
						}
					}
					
				}
			}
		
		}
		// After the loop, if the last recorded error is 0, a final "error;bus;address;0;" record
		// is written for the last interface or number handled; this also happens when no file
		// matched, with nr still 0.
		if(error == 0){
				try {
					servuslog = new FileWriter("/temp/servus.log",false);
					if(servus != null)
						servuslog.write("error;"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+error+";");
					else{
						BusAddress ba = new BusAddress(nr);
						servuslog.write("error;"+ba.bus+";"+ba.address+";"+error+";");
					}
					servuslog.flush();
					servuslog.close();
					servuslog=null;
				} catch (IOException ioe) {
					TDSMain.cu.log.Log(1, "Problem writing end to servus.log");
				}
		}
		
	}
	
	/**
	 * Sets the flag that ends Run's loop and calls breakit on the input queue, both under this
	 * object's lock.
	 */
	public void setReloadNBT(){
		synchronized(this){
			mReloadNBT = true;
			inputQueue.breakit();
		}
	}
	
	/**
	 * Same as setReloadNBT but sets mServusNBT instead.
	 */
	public void setServusNBT(){
		synchronized(this){
			mServusNBT = true;
			inputQueue.breakit();
		}
	}
	
	/**
	 * Delegates to the licence manager while holding its lock.
	 */
	public boolean CheckOutLicentie(String tds){
		synchronized(mLicManager){
			return mLicManager.CheckOutLicentie(tds);
		}
	}
	
	/**
	 * An empty identifier is ignored; any other is checked in while holding the licence manager's
	 * lock.
	 */
	public void CheckInLicentie(String tds){
		if(!tds.equals("")){
			synchronized(mLicManager){
				mLicManager.CheckInLicentie(tds);
			}
		}
	}

}//end class
