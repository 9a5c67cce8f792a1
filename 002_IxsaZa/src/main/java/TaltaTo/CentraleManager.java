/*
 * Batches outgoing commands per central unit and writes them as framed packets to that unit's
 * connection, with one worker thread draining six deduplicated work queues. Other threads call the
 * push methods with a central unit number, and a push that adds a number wakes the thread blocked
 * in pop, which hands back one number and its queue kind in fixed priority order. run looks the
 * unit up in mCentrales, drains that unit's pending list under its lock into 1250-byte frames, and
 * passes each frame to Send, which stamps the length and forwards it to the matching entry of
 * mConnections. AddConnection and the CloseSocket methods maintain that map, and once NeedToStop
 * is set, run closes and joins every remaining connection.
 */
package TaltaTo;

import Main.TDSMain;

import ZendaTor.Centrale;

import VelleTec.TaltaToMessage;
import VelleTec.TDSLockMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CentraleManager 
					implements Runnable {

	/**
	 * Frame type codes written into byte 1 of every outgoing frame.
	 */
	public static final byte IPSET = 1;
	public static final byte IPREP = 2;
	public static final byte IPLOCK = 3;
	public static final byte IPALIVE = 4;
	public static final byte IPUPDATE = 5;
	public static final byte IPCONTROL = 6;


	/**
	 * Queue kinds carried in Qobject.Q, chosen by pop and switched on in run; they are separate
	 * from the IP* frame codes on the wire.
	 */
	private final int mLock = 1;
	private final int mDo = 2;
	private final int mReport = 3;
	private final int mAlive = 4;
	private final int mUpdate = 5;
	private final int mControl = 6;

	/**
	 * Each queue holds Integer central unit numbers, at most once per queue because the push
	 * methods skip duplicates, so repeated pushes before run gets to a unit collapse into one pass
	 * that drains that unit's whole list.
	 */
	private Vector DoQ = new Vector();
	private Vector LockQ = new Vector();
	private Vector ControlQ = new Vector();
	private Vector ReportQ = new Vector();
	private Vector AliveQ = new Vector();
	private Vector UpdateQ = new Vector();
	/**
	 * Checked only between iterations of run's loop.
	 */
	public boolean NeedToStop = false;

	
	/**
	 * Keyed by Integer central unit number, holding Centrale objects.
	 */
	public Hashtable mCentrales = new Hashtable();
	/**
	 * Keyed by Integer central unit number, holding at most one CentraleConnection per unit, as
	 * AddConnection enforces.
	 */
	public Hashtable mConnections = new Hashtable();
	
	
	/**
	 * Frame layout used by every case: byte 0 is 2, byte 1 the IP* type, bytes 2 and 3 the
	 * big-endian length filled in by Send, byte 4 the local cpu number, byte 5 the unit number,
	 * and payload from byte 6.
	 */
	public void run(){
		try{
			while(!NeedToStop){
				// pop can return null after a wakeup with all queues empty, so the null check
				// simply loops.
				Qobject entry = pop();
				if (entry != null){
					// The lookup uses the absolute value of the queued number.
					Centrale c = (Centrale)mCentrales.get(new Integer(Math.abs(entry.Centrale)));
					byte buff[];
					int teller;
					switch(entry.Q){
						case mLock:
							// Each lock entry adds 4 bytes: fnc, address number high byte, address
							// number low byte, and lock target.
							buff = new byte[1250];
							teller = 6;
							buff[0] =2;
							buff[1] = IPLOCK;
							buff[4] = TDSMain.cu.cpu;
							buff[5] = (byte)c.mNr;
							
							synchronized(c.mLocks){
								while (c.mLocks.size() > 0){
									TDSLockMessage lockmess = (TDSLockMessage)c.mLocks.get(0);
									// The bound lets teller grow to at most 1246 (6 + 310 entries
									// of 4 bytes), which leaves room for the trailing byte Send
									// writes at teller + 1.
									if (teller + 4 < buff.length -1){
										buff[teller] = lockmess.mAdres.fnc;
										buff[teller + 1] = (byte)((lockmess.mAdres.number & 0xFF00)>>8);
										buff[teller + 2] = (byte)(lockmess.mAdres.number & 0xFF);
										buff[teller + 3] = lockmess.mLockTarget;
										
										// An entry is removed only after it is copied, so a full
										// frame is sent and a fresh header built before the same
										// entry is retried.
										c.mLocks.remove(0);
										teller += 4;
										
									}
									else {
										Send(buff,teller,new Integer(entry.Centrale));
										buff = new byte[1250];
										teller = 6;
										buff[0] =2;
										buff[1] = IPLOCK;
										buff[4] = TDSMain.cu.cpu;
										buff[5] = (byte)c.mNr;
									}
								}
								// Sent even when nothing was added, giving a header-only frame
								// with teller 6.
								Send(buff,teller,new Integer(entry.Centrale));
							}
							break;
							
						case mControl:
							// Same packing as the lock case, but for the unit's mControls list and
							// with the IPCONTROL type.
							buff = new byte[1250];
							teller = 6;
							buff[0] =2;
							buff[1] = IPCONTROL;
							buff[4] = TDSMain.cu.cpu;
							buff[5] = (byte)c.mNr;
							
							synchronized(c.mControls){
								while (c.mControls.size() > 0){
									TDSLockMessage lockmess = (TDSLockMessage)c.mControls.get(0);
									if (teller + 4 < buff.length -1){
										buff[teller] = lockmess.mAdres.fnc;
										buff[teller + 1] = (byte)((lockmess.mAdres.number & 0xFF00)>>8);
										buff[teller + 2] = (byte)(lockmess.mAdres.number & 0xFF);
										buff[teller + 3] = lockmess.mLockTarget;
										
										c.mControls.remove(0);
										teller += 4;
										
									}
									else {
										Send(buff,teller,new Integer(entry.Centrale));
										buff = new byte[1250];
										teller = 6;
										buff[0] =2;
										buff[1] = IPCONTROL;
										buff[4] = TDSMain.cu.cpu;
										buff[5] = (byte)c.mNr;
									}
								}
								Send(buff,teller,new Integer(entry.Centrale));
							}
							break;
						case mDo:
							buff = new byte[1250];
							teller = 6;
							buff[0] =2;
							buff[1] = IPSET;
							buff[4] = TDSMain.cu.cpu;
							buff[5] = (byte)c.mNr;
							
							synchronized(c.mDos){
								while (c.mDos.size() > 0){
									// Do messages are variable length, so each one's full byte
									// array is copied in whole or deferred to the next frame.
									byte[] mess = ((TaltaToMessage)c.mDos.get(0)).GetMessageData();
									if (teller + mess.length < buff.length -1){
										for (int j=0;j<mess.length;j++){
											buff[teller + j] = mess[j];
										}
										c.mDos.remove(0);
										teller += mess.length;
									}
									else {
										Send(buff,teller,new Integer(entry.Centrale));
										buff = new byte[1250];
										teller = 6;
										buff[0] =2;
										buff[1] = IPSET;
										buff[4] = TDSMain.cu.cpu;
										buff[5] = (byte)c.mNr;
									}
								}
								Send(buff,teller,new Integer(entry.Centrale));
							}												
							break;
						case mReport:
						case mUpdate:
							buff = new byte[1250];
							teller = 6;
							buff[0] =2;
							if (entry.Q ==  mReport)
								buff[1] = IPREP;
							else
								buff[1] = IPUPDATE;
							buff[4] = TDSMain.cu.cpu;
							buff[5] = (byte)c.mNr;
							boolean rep = true;
							if (entry.Q == mUpdate)
								rep = false;
							// getReportData fills the frame from byte 6 and returns the length
							// handed to Send; rep is true for a report and false for an update.
							int len = c.getReportData(buff,rep);
							Send(buff,len,new Integer(c.mNr));
							break;	

							
						case mAlive:
							// An alive frame is header only, so Send gets teller 6, writes length
							// 7, and puts the trailing zero at index 7 of this 10-byte buffer.
							buff = new byte[10];
							buff[0] = 2;
							buff[1] = IPALIVE;
							buff[4] = TDSMain.cu.cpu;
							buff[5] = (byte)entry.Centrale;

							Send(buff,6,new Integer(Math.abs(c.mNr)));
							break;														
						default:
							break;
					}
				}
			}
			// Shutdown path: each connection is flagged to stop, closed, and given up to 5 seconds
			// to end its thread before the map is cleared.
			Enumeration e = mConnections.elements(); 
			while(e.hasMoreElements()){
				CentraleConnection cc = (CentraleConnection)e.nextElement();
				cc.mRunning = false;
				cc.Close();
				try{
					cc.join(5000);
				}
				catch(InterruptedException ee){}
				if (cc.isAlive())
					TDSMain.cu.log.Log(1,"Unable to finish Centrale Connection");
							
				}
			mConnections.clear();	
		}
		catch(Exception e){
			TDSMain.cu.log.Log(2,"An Exception occured in the run method of " + this.getClass().getName());
			e.printStackTrace();
			
		}
					
	}
	/**
	 * teller is the index just past the payload; for one lock entry teller 10 becomes 11, bytes 2
	 * and 3 become 0 and 11, a zero goes to index 11, and the connection's Send receives 11.
	 */
	public void Send(byte[] buff, int teller, Integer nr){
		teller++;
		buff[2] =(byte)((teller & 0xFF00)>>8);
		buff[3] = (byte)(teller & 0x00FF);
		
		buff[teller] = 0;
		// A unit with no open connection silently drops the frame.
		if (mConnections.containsKey(nr)){
			try{
				((CentraleConnection) mConnections.get(nr)).Send(buff,teller);
			}
			catch(NullPointerException e){
				TDSMain.cu.log.Log(3,"Exception in CentraleManager.Send");
			}
		}
	}

	/**
	 * Accepts an incoming socket only if its remote IP matches a known central unit that has no
	 * connection yet; otherwise the socket is closed.
	 */
	public void AddConnection(Socket sock){
		String ip = sock.getInetAddress().getHostAddress();
		Centrale c=null;
		synchronized(mConnections){
			Enumeration e = mCentrales.elements();
			while (e.hasMoreElements()){
				c = (Centrale)e.nextElement();
				if (c.mIpAdres.equals(ip)){

					if (mConnections.containsKey(new Integer(c.mNr))){
						try{
							TDSMain.cu.log.Log(4,"Failed adding the connection, a connection to this central unit already exists");
							sock.close();
						}
						catch(Exception ee){
							
						}
						return;
					}
					
					break;
				}
				// Reset after every non-matching unit so that c is null when the loop ends without
				// a match.
				c = null;
			}
		}
		
		try{
			if (c != null){
				// Disables Nagle's algorithm so small command frames are written without delay.
				sock.setTcpNoDelay(true);
				CentraleConnection cc = new CentraleConnection(sock,this,c.mNr);
				synchronized(mConnections){
					TDSMain.cu.log.Log(4,"Centrale Manager: adding a connection to the list, name = " + cc.getName() + ", key = " + c.mNr);
					mConnections.put(new Integer(c.mNr),cc);
				}
				cc.start();
			
				// A CentraleUpdater is started for the unit once its connection is registered and
				// running.
				Thread trh = new Thread(new CentraleUpdater(c,false),"Centrale Updater " + c.mNr);
				trh.start();
			}
			else{
				TDSMain.cu.log.Log(4,"A central unit connection was made from a device that is not in the central unit list");
				sock.close();
			}
		}
		catch(Exception e){
			TDSMain.cu.log.Log(3,"Problem adding the Central unit connection to the connection list");
		}

	}
	
	/**
	 * Shuts down only the input side of the socket; an unknown number yields a null connection
	 * whose use lands in the general catch and is logged.
	 */
	public void CloseSocket(int nr){
		CentraleConnection cc = (CentraleConnection)mConnections.get(new Integer(nr));
		try{
			cc.mClient.shutdownInput();
		}
		catch(IOException ie){
			TDSMain.cu.log.Log(1,"Failed to close connection to central unit " + cc.mNr);
		}
		catch(Exception ex){
			TDSMain.cu.log.Log(1,"Failed to close connection to " + nr);
		}
	}
	
	/**
	 * Only removes the map entry, under the map's lock; closing the socket is left to the caller.
	 */
	public void CloseSocket(CentraleConnection cc){
						
		Integer nr = new Integer(cc.mNr);
		synchronized(mConnections){
			if (mConnections.containsKey(nr)){
				mConnections.remove(nr);
	
				TDSMain.cu.log.Log(4,"Connection to central unit " + cc.mNr + " closed, remaining = " + mConnections.size());
			}
			else
				TDSMain.cu.log.Log(4,"CentraleManager.CloseSocket(): Connection to central unit " + cc.mNr + " does not exist, remaining = " + mConnections.size());
		}
	}

	/**
	 * Each push method follows the same pattern under the manager's monitor: add the number if
	 * absent, and notify the waiting run thread only when something was added.
	 */
	public void pushDo(int nr){
		synchronized(this){
			if (!DoQ.contains(new Integer(nr))){
				DoQ.addElement(new Integer(nr));
				notify();
			}
		}
	}
	public void pushLock(int nr){
		synchronized(this){
			if (!LockQ.contains(new Integer(nr))){
				LockQ.addElement(new Integer(nr));
				notify();
			}
		}
	}		
	public void pushControl(int nr){
		synchronized(this){
			if (!ControlQ.contains(new Integer(nr))){
				ControlQ.addElement(new Integer(nr));
				notify();
			}
		}
	}		
	public void pushReport(int nr){
		synchronized(this){
			if (!ReportQ.contains(new Integer(nr))){
				ReportQ.addElement(new Integer(nr));
				notify();	
			}
		}
	}
	public void pushAlive(int nr){
		synchronized(this){
			if (!AliveQ.contains(new Integer(nr))){
				AliveQ.addElement(new Integer(nr));
				notify();
			}
		}
	}
	
	public void pushUpdate(int nr){
		synchronized(this){
			if (!UpdateQ.contains(new Integer(nr))){
				UpdateQ.addElement(new Integer(nr));
				notify();
			}
		}
	}
	
	/**
	 * Waits at most once when all queues are empty, then serves Lock, Control, Do, Report, Alive
	 * and Update in that priority, taking the oldest number from the first non-empty queue.
	 */
	public Qobject pop(){
		
		Qobject entry = null;
		synchronized(this){
			try{
				if ((LockQ.size() == 0) && (ControlQ.size() == 0) && (DoQ.size() == 0) 
					&& (ReportQ.size() == 0) && (AliveQ.size() == 0) && (UpdateQ.size() == 0))
						wait();
				if (LockQ.size() > 0){
					entry = new Qobject((Integer)LockQ.elementAt(0),mLock);
					LockQ.removeElementAt(0);
				}
				else{
					if (ControlQ.size() > 0){
						entry = new Qobject((Integer)ControlQ.elementAt(0),mControl);
						ControlQ.removeElementAt(0);
					}
					else{
						if (DoQ.size() > 0){
							entry = new Qobject((Integer)DoQ.elementAt(0),mDo);
							DoQ.removeElementAt(0);
						}
						else{
							if (ReportQ.size() > 0){
								entry = new Qobject((Integer)ReportQ.elementAt(0),mReport);
								ReportQ.removeElementAt(0);
							}
							else{
								if (AliveQ.size() > 0){
									entry = new Qobject((Integer)AliveQ.elementAt(0),mAlive);
									AliveQ.removeElementAt(0);																	
								}
								else{
									if (UpdateQ.size() > 0){
										entry = new Qobject((Integer)UpdateQ.elementAt(0),mUpdate);
										UpdateQ.removeElementAt(0);																	
									}
								}
							} 
						}
					}
				} 
				
			}
			catch(InterruptedException e){}	
			catch(Exception e){
				TDSMain.cu.log.Log(1,"Exception in CentraleManager.Pop()");
			}
		}
		return entry;
	}

	/**
	 * Pairs a central unit number with the queue kind it came from.
	 */
	private class Qobject{
		public int Centrale;
		public int Q;
		public Qobject(Integer cen, int q){
			Centrale = cen;
			Q = q;
		}
	}

}
