/*
 * Sends licensed GUI connections the device reports, log lines and address replies that other
 * threads queue through push. AddSocket either checks out a fixed licence or verifies a signed
 * licence line, then AddSocketToList gives the connection its own ETHERNET interface and GuiDev
 * under a free bus address. run takes messages from the queue through pop and sends each one to
 * the listed connections whose GuiDev matches it. CloseSocket undoes the listing. Every change to
 * or walk through mConnections locks that list.
 */
package TaltaTo;

import Communication.Base64;

import Constants.Interfaces;
import Constants.TTDevs;

import Main.TDSMain;

import IxsaZa.GuiDev;
import IxsaZa.TTDevice;

import ZendaTor.BusAddress;
import ZendaTor.Interface;

import VelleTec.TDSOutputMessage;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class ServerManager implements Runnable {

	/**
	 * Messages waiting to be sent. push adds to it and pop removes from it, both holding its lock,
	 * so it hands messages from any thread to the run thread.
	 */
	private Vector outputQ = new Vector();
	public boolean NeedToStop = false;
	public ArrayList mConnections = new ArrayList();
	/**
	 * The earlier connection whose licence was last taken over. CloseSocket clears it when that
	 * connection goes.
	 */
	private GuiConnection mConToClose = null;

	/**
	 * Used for the plain GUI connection type. On failure the connection is closed and CloseSocket
	 * runs even though it was never listed, which only removes nothing and logs the count.
	 */
	public void AddSocket(GuiConnection gc) {

		// Check valid Licence
		if (TDSMain.cu.CheckOutLicentie("TDS15132")) {
			gc.start();
			TDSMain.cu.log.Log(4, "Connection made, source = "
					+ gc.mClient.getRemoteSocketAddress());
			gc.mLicType = "TDS15132";
			AddSocketToList(gc);
		} else {
			gc.Close();
			CloseSocket(gc);
		}
	}

	/**
	 * The line after its first three bytes is "data;signature". The signature is checked over data
	 * with the connection's ActivationNr appended, so a signed line is only accepted on the
	 * connection with that number. The reply code is 3 for a wrong serial number, 2 for a licence,
	 * 1 for a test connection and 0 for no licence. A bad signature or any parse error closes the
	 * connection.
	 */
	public void AddSocket(GuiConnection gc, byte[] bytes) {
		try {

			String lic = new String(bytes, 3, bytes.length - 3, "ascii");
			String[] teksten = lic.split(";");
			String data = teksten[0];
			String sign = teksten[1];

			data += gc.ActivationNr;

			// RSA public key, X.509-encoded and Base64-wrapped.
			byte[] keybytes = Base64
			.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCFLmPahETPtsm69Au/UmAu2RPuIKSfchkUlgC7oVX7CvjDNEZ/IbIvYWTIBguV2q/aHRhMFCsyvQmXf2bFWxeD2s1/SSyR2EfClrfGA1/dEZDp29r0G8I4jQLdXAhkt/3zIEdWsaza0LHAn9eEsk0mD6sPmBDsyuTDEPNX2E/vwIDAQAB");
			RSAPublicKey mKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
			.generatePublic(new X509EncodedKeySpec(keybytes));
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initVerify(mKey);
			rsa.update(data.getBytes("ascii"));

			if (rsa.verify(Base64.decode(sign))) {
				TDSMain.cu.log.Log(4,
						"TELETASK Connection: activating licence for "
						+ gc.mClient.getRemoteSocketAddress());
				gc.mActivated = true;

				// For example, data "T/opt/SN/12/" with ActivationNr 7 splits into [T, opt, SN,
				// 12, 7], which gives type T, option opt and oldnumber 12.
				String[] dvars = data.split("/");
				String type = dvars[0];
				String opt = dvars[1];
				int oldnumber = Integer.parseInt(dvars[dvars.length - 2]);
				boolean licOK = false;
				boolean test = false;

				// Check serial number!!!!!!
				boolean srnr = false;
				// Scans from the third field up to the second-to-last field, so the old activation
				// number is also compared with the serial number.
				for (int i = 2; i < dvars.length - 1; i++) {
					if (dvars[i].equals(TDSMain.cu.mSerieNummer)) {
						srnr = true;
						break;
					}
				}

				if (!srnr) {
					TDSMain.cu.log.Log(1,
							"Unvalid serial number for connection from "
							+ gc.mClient.getRemoteSocketAddress());
					gc.SendLicentie((byte) 3);
					// On this path the connection gets code 3 but is neither listed nor closed.
					return;
				}

				if (opt.toLowerCase().equals("test"))
					test = true;

				// Special
				if (type.equals("TDS15011")) {
					licOK = true;
				} else {
					// Take over the licence of an earlier connection with the same activation number
					boolean oldfound = false;
					synchronized (mConnections) {
						for (Iterator i = mConnections.iterator(); i.hasNext();) {
							GuiConnection gcon = (GuiConnection) (i.next());
							// An earlier connection with this activation number gives up its
							// licence through mLicGepikt, so no new licence is checked out.
							if (gcon.ActivationNr == oldnumber) {
								oldfound = true;
								mConToClose = gcon;
								break;
							}
						}
					}
					if (oldfound) {
						synchronized (mConToClose) {
							mConToClose.mLicGepikt = true;
							gc.mLicType = type;
							licOK = true;
						}
					} else if (TDSMain.cu.CheckOutLicentie(type)) {
						licOK = true;
						gc.mLicType = type;
					}
				}

				if (licOK) {
					gc.SendLicentie((byte) 2);
					TDSMain.cu.log.Log(4,
							"GUI Connection made, source = "
							+ gc.mClient.getRemoteSocketAddress());
					AddSocketToList(gc);
				} else if ((type.equals("TDS15100") || type.equals("TDS15101"))
						&& test) {
					gc.SendLicentie((byte) 1);
					TDSMain.cu.log.Log(4,
							"GUI <TEST> Connection made, source = "
							+ gc.mClient.getRemoteSocketAddress());
					AddSocketToList(gc);
				} else {
					// This connection is not listed, so no messages reach it.
					TDSMain.cu.log.Log(4,
							"GUI Connection: No License available for " + type
							+ "from: "
							+ gc.mClient.getRemoteSocketAddress());
					gc.SendLicentie((byte) 0);
				}
			} else {
				TDSMain.cu.log.Log(1, "Unvalid data for connection from " + gc.mClient.getRemoteSocketAddress() + ", connection will be closed");
				gc.Close();
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log(4,
					"Exception: Unvalid data for connection, connection will be closed");
			e.printStackTrace();
			gc.Close();
		}
	}

	private void AddSocketToList(GuiConnection gc) {
		synchronized (mConnections) {
			mConnections.add(gc);
			// Takes the lowest free slot from 1 upward under bus type 5. For example, with
			// ETHERNET 1 and 3 in use, the new connection gets 2.
			byte i = 1;
			while (true) {
				BusAddress b = new BusAddress((byte) 5, i,
						TDSMain.cu.cpu);
				if (!TDSMain.cu.interfaces.keySet().contains(b)) {
					Interface interf = new Interface(Interfaces.ETHERNET, "ETHERNET "
							+ i, new BusAddress((byte) 5, i,
									TDSMain.cu.cpu));
					TDSMain.cu.interfaces.put(b, interf);
					gc.mBusAddress = b;

					// Create GuiDevice
					GuiDev gd = new GuiDev("GUI DEV " + i, i);
					interf.mGuiDev = gd;
					gd.AddParent(interf);

					break;
				}
				i++;
			}
		}
	}

	/**
	 * Removing the interface entry is what makes run skip a connection that is closing, because
	 * the lookup then returns null.
	 */
	public void CloseSocket(GuiConnection gc) {
		synchronized (mConnections) {
			mConnections.remove(gc);

			if (gc.mBusAddress != null) {
				TDSMain.cu.interfaces.remove(gc.mBusAddress);
			}

			if (gc.equals(mConToClose))
				mConToClose = null;
			TDSMain.cu.log
			.Log(
					4,
					"GUI Connection removed from connection list, number of connections remaining = "
					+ mConnections.size());
		}
	}

	public void run() {
		try {
			while (!NeedToStop) {
				try {
					TDSOutputMessage mess = pop();
					// Holding the list lock while sending keeps connections from being added or
					// removed during a send.
					if (mess != null) synchronized (mConnections) {
						if (mess.adresInfo != null) {

							// The frame has ten bytes. Only bytes 0 to 7 are filled, and bytes 8
							// and 9 stay zero.
							byte[] toSend = new byte[10];

							toSend[0] = (byte) 0x05;
							toSend[1] = mess.msgdata[0];
							toSend[2] = mess.msgdata[1];
							toSend[3] = mess.msgdata[2];

							toSend[4] = mess.adresInfo.mLastError;
							toSend[5] = mess.adresInfo.mTdsHigh;
							toSend[6] = mess.adresInfo.mTdsLow;
							toSend[7] = mess.adresInfo.mVersion;

							for (int i = 0; i < mConnections.size(); i++) {

								Interface interf = (Interface) TDSMain.cu.interfaces
								.get(((GuiConnection) mConnections
										.get(i)).mBusAddress);

								// Only send the report to the connection it
								// belongs to
								if (interf != null && interf.mGuiDev == mess.reportdev) {

									try {

										((GuiConnection) mConnections.get(i))
										.SendMessToTDS(toSend);

									} catch (Exception e) {
										TDSMain.cu.log
										.Log(
												3,
												"Problem in ServerManager cannot send data to connection + : "
												+ i
												+ ", "
												+ "Message = "
												+ e
												.toString());
									}
								}
							}

						} else if (mess.logStr != null) {

							// Log lines go only to connections whose GuiDev includes TTDevs.LOGS
							// in its log set.
							for (int i = 0; i < mConnections.size(); i++) {
								if (((GuiConnection) mConnections.get(i)).mBusAddress != null) {

									Interface interf = (Interface) TDSMain.cu.interfaces
									.get(((GuiConnection) mConnections
											.get(i)).mBusAddress);

									if (interf != null) {
										if (interf.mGuiDev != null) {
											if (interf.mGuiDev.mLogs
													.contains(new Byte(TTDevs.LOGS))) {

												try {

													byte[] data = mess.logStr
													.getBytes();

													// Frame layout: the CCTLOG code, then the string's
													// bytes in the platform's default charset.
													byte[] tosend = new byte[data.length + 1];
													tosend[0] = GuiConnection.CCTLOG;

													for (int j = 0; j < data.length; j++) {
														tosend[j + 1] = data[j];
													}

													((GuiConnection) mConnections
															.get(i))
															.SendMessToTDS(tosend);
												} catch (Exception e) {
													TDSMain.cu.log
													.Log(
															3,
															"Problem in ServerManager cannot send data to connection + : "
															+ i
															+ ", "
															+ "Message = "
															+ e
															.toString());
												}
											}
										}
									}
								}
							}

						} else {
							// DATA MESS
							TTDevice dev = mess.reportdev;
							// Bus motors are filtered under the motor function code, so a
							// connection that subscribed to MTRFNC also gets them.
							byte fnc = dev.GetAddress().fnc;
							if (fnc == TTDevs.BUSMOTOR)
								fnc = TTDevs.MTRFNC;
							if (mConnections.size() > 0) {
								// The report is built once and sent to each connection that wants
								// it. Info -1 sends it to every connection that has a GuiDev,
								// whatever its subscriptions.
								byte[] toSend = dev.GetCCTOutputReport(mess.info);
								//Loop through connections....
								for (int i = 0; i < mConnections.size(); i++) {

									Interface interf = (Interface) TDSMain.cu.interfaces
									.get(((GuiConnection) mConnections
											.get(i)).mBusAddress);
									// Check if trying to send to closing
									// connection
									if (interf != null) {
										if (interf.mGuiDev != null) {
											if (interf.mGuiDev.mLogs
													.contains(new Byte(fnc))
													|| mess.info == -1) {

												try {

													((GuiConnection) mConnections
															.get(i))
															.SendMessToTDS(toSend);

												} catch (Exception e) {
													// A failed send is logged and the loop goes on to
													// the next connection.
													TDSMain.cu.log
													.Log(
															3,
															"Problem in ServerManager cannot send data to connection + : "
															+ i
															+ ", "
															+ "Message = "
															+ e
															.toString());
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					TDSMain.cu.log
					.Log(3, "Problem in ServerManager Run Method: ");
					e.printStackTrace();
				}
			}

			// The flag is cleared so a later run starts without stopping at once.
			NeedToStop = false;
			for (int i = 0; i < mConnections.size(); i++) {
				GuiConnection gc = (GuiConnection) (mConnections.get(i));
				gc.mRunning = false;
				gc.interrupt();
				try {
					// Waits up to one second for each connection thread, so shutdown takes at most
					// about one second per connection.
					gc.join(1000);
				} catch (InterruptedException e) {
				}
				if (gc.isAlive()) {
					TDSMain.cu.log.Log(1,
							"Unable to finish GUI Connection");
				}
			}
			// Messages still queued are dropped.
			mConnections.clear();
			outputQ.clear();
		} catch (Exception e) {
			TDSMain.cu.log.Log(2,
					"An Exception occured in the run method of "
					+ getClass().getName());
			e.printStackTrace();
		};
	}

	public void push(TDSOutputMessage mess) {
		synchronized (outputQ) {
			// A message equal to one already queued is ignored.
			if (!outputQ.contains(mess)) {
				outputQ.addElement(mess);
				outputQ.notify();
			}
		}
	}

	/**
	 * Blocks until a message is queued. A message already in the queue is returned even when
	 * NeedToStop is set. After a wakeup the flag is checked before the queue, so stopping needs
	 * NeedToStop set and then a notify on outputQ, and the result is then null.
	 */
	private TDSOutputMessage pop() {

		synchronized (outputQ) {
			while (true) {
				if (outputQ.size() != 0) {
					try {
						return (TDSOutputMessage) outputQ.remove(0);
					} catch (ArrayIndexOutOfBoundsException e) {
						TDSMain.cu.log
						.Log(2, "ServerManager out of bounds");
					} catch (Exception e) {
						TDSMain.cu.log.Log(2,
								"ServerManager error: " + e.getMessage());
					}
				}
				try {
					outputQ.wait();
				} catch (InterruptedException e) {
				} catch (Exception e) {
					TDSMain.cu.log.Log(2,
							"ServerManager error: " + e.getMessage());
				}
				if (NeedToStop)
					return null;
			}
		}
	}

	public boolean ActivationNrExists(int nr) {
		// Locks the list, as the licence takeover search and the list's changes do.
		synchronized (mConnections) {
			for (Iterator i = mConnections.iterator(); i.hasNext();) {
				GuiConnection gc = (GuiConnection) (i.next());
				// The first match returns true.
				if (gc.ActivationNr == nr)
					return true;
			}
		}
		return false;
	}
}
