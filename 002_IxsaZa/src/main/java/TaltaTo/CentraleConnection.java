package TaltaTo;

import Constants.TTDevs;

import Main.TDSMain;
import lorsalor.UByte;

import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import ZendaTor.Centrale;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This class establishes a connection with a Centraleconnection and handles received data and sends data to this
 * Centraleconnection.
 */
public class CentraleConnection extends Thread
	{
    /**
     * The client socket
     */
    Socket mClient;
    /**
     * The manager of the connections
     */
    CentraleManager mParent;
    /**
     * The output stream
     */
    DataOutputStream outp = null;
    /**
     * The input stream
     */
	InputStream dis = null;
    /**
     * Set to false to let the run loop finish.
     */
    public boolean mRunning = false;
    /**
     * Set to true if the first part of a block has been received but
     * the remain part not yet.
     */
    boolean mRecStarted = false;

    /**
     * The First part of a block that is split into several TCP packets.
     */
    byte[] mList = null;
    /**
     * The identification number of the Remote Central Unit
     */
    public int mNr;
    /**
     * Constructor, creates an outputstream and sets a timeout of 5 minutes.
     * @param client the socket
     * @param parent The manager of the connections
     * @param nr The Number of the Central Unit
     */
    public CentraleConnection(Socket client, CentraleManager parent, int nr)
		{
		super("ConnectionThread " + nr);
		mClient = client;
        mNr = nr;
        try
            {
            mClient.setSoTimeout(5 * 60 * 1000);
            }
        catch (SocketException e)
            {//Thrown when setting socket properties. Ignore
            }
		mParent = parent;
		try
			{
			outp = new DataOutputStream(mClient.getOutputStream());
			}
		catch (IOException e)
			{
			}
		}
    /**
     * Run method which listens for data.
     */
    public void run()
		{
        mRunning = true;
		try
			{
			dis = mClient.getInputStream();
            while (mRunning)
                {               
				byte[] b = new byte[1500];
                try
                    {
                    int rec = dis.read(b, 0, b.length - 1);
                    if ((rec == -1) || (b[rec] == -1))
                        {//Socket closed by remote device
                        mClient.close();
                        TDSMain.cu.log.Log(4, "Closing CentraleConnection, Name = " + Thread.currentThread().getName());
                        mParent.CloseSocket(this);
                        return;
                        }
                    CharsRcv(b, rec);
                    }
                catch (SocketTimeoutException e)
                    {//Close this socket, no data sent for some time
                    mClient.close();
                    TDSMain.cu.log.Log(4, "Closing CentralUnitConnection, because no data is being send. Name = " + Thread.currentThread().getName());
                    mParent.CloseSocket(this);
                    return;
                    }
                catch (Exception ee)
                    {//The read method didn't worked, but why?
                    if (mClient.isClosed())
                        {//The socket is closed, remove this connection from the list
                        TDSMain.cu.log.Log(4, "Closing CentralUnitConnection, because socket is closed. Name = " + Thread.currentThread().getName());
                        mParent.CloseSocket(this);
                        return;
                        }
                    else
                        {//Just close the socket....
                        mClient.close();
                        TDSMain.cu.log.Log(4, "Closing CentraleConnection, no specified reason. Name = " + Thread.currentThread().getName());
                        mParent.CloseSocket(this);
                        return;
                        }
                    }
                }
			mClient.close();
			mParent.CloseSocket(this);//Make sure this connection is also removed from the manager
			TDSMain.cu.log.Log(4, "Closing CentraleConnection because of thread end. Name = " + Thread.currentThread().getName());
			}
		catch (Exception e)
			{
            TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName());
            e.printStackTrace();
			}
		}
    /**
     * Closes the CentralConnection by shutting down the input of the socket.
     */
	public void Close()
		{
		try
			{
			mClient.shutdownInput();
			}
		catch (Exception e)
			{
			}
		}
    /**
     * method to send data to the remote central unit
     * @param buff buffer to be send
     * @param len length of the relevant data
     */
	public void Send(byte[] buff, int len)
		{
        try
            {
			outp.write(buff, 0, len);
            }
        catch (IOException e)
            {//Could be a closed socket. The run method will detect this.
            TDSMain.cu.log.Log(3, "Error in send method, Centrale Connection. Nr = " + mNr);
            }
		}
    /**
     * Is called by the run method when something has been received.
     * @param buff The buffer with data
     * @param cnt The amount of relevant data in the buffer
     */
	private void CharsRcv(byte[] buff, int cnt)
		{
        try
            {
            Centrale cc = (Centrale)mParent.mCentrales.get(new Integer(mNr));
            if (cc == null)
                {
                TDSMain.cu.log.Log(2, "Received from unknow central unit = " + mNr);
                return;
                }
            cc.mAlive = true;            
            if (!mRecStarted)
				{ //Not currently receiving
				if (buff[0] == 2)
					{
					mRecStarted = true;
					}
				}
            else
            	{//Currently receiving data, this could be a tcp packet of a split packet
             	if (mList != null)
                	{
                    byte[] temp = new byte[mList.length + cnt];
                    int i = 0;
                    for (i = 0; i < mList.length; i++)
                        {
                        temp[i] = mList[i];
                        }
                    for (int j = 0; j < cnt; j++)
                        {
                        temp[i + j] = buff[j];
                        }
                    cnt = cnt + mList.length;
                    buff = temp;
                    mList = null;
                	}
            	}
			if (mRecStarted) //Just to be sure 
				{
				//Test to see if this is really the right central unit, should be....
				if (Math.abs(buff[5]) != TDSMain.cu.cpu)
					{
					TDSMain.cu.log.Log(2, "The Destination adres (" + buff[5] + ") is not this central unit (" + TDSMain.cu.cpu + ")");
					return;
					}
				//Now go through all the messages in the received buffer
				int index = 0;
                while (index < cnt)
                    {
                    //of each message, the total length of the message is at index 2 and 3
                    int len = (UByte.ByteToShort(buff[index+2]) << 8) + UByte.ByteToShort(buff[index+3]);
                    if (len==0) break;//this message is incorrect, do not process the rest of the message
                    if (index+len > cnt)//Messages are not complete, thsi could mean that it is only a part, that is handled below
						{
                        TDSMain.cu.log.Log(2, "Only a part of the data was received: expected = "+len+", rec = " + (cnt-index));
						if (mList == null) //If there already is a list, then something is wrong. Just leave this part out
							{
                            mList = new byte[cnt-index];
							for (int i = index; i < cnt; i++)
									{
                                	mList[i-index] = buff[i];
									}
							}
						break;//Not complete, wait for the rest in next receive.
						}
					PacketRcv(buff, index, len);//Process a complete message
                    index+=len;
                    }
				}
			}
		catch (Exception e)
			{
			TDSMain.cu.log.Log(2, "CentralCon, Problem in CharsRcvd, " + e.toString());
			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; i++)
				{
				TDSMain.cu.log.Log(2, "CentralCon, Problem in CharsRcvd, " + ste[i].toString());
				}
			}
		if (mList == null)
			{
			mRecStarted = false;
			}
		}
    /**
     * PacketRcv is called to process a Command Packet that is received.
     * @param buff The received packet
     * @param start The start index of this packet
     * @param len The length of this packet
     */
	private void PacketRcv(byte[] buff, int start, int len)
		{
		int teller = start;
		byte ipcmd = buff[start+1];
        switch (ipcmd)
            {
        case CentraleManager.IPSET:
		    //The 'set' command is a block of 7 bytes: function code, nr high, nr low, cmd, par1, par2, par3
			teller = start + 6; //The first 6 bytes are the standard header of a protocol message.
            byte fnc;
            short nr;
            int aantal;
            while (teller < start + len - 1)
				{
				fnc = buff[teller];
				nr = (short)((UByte.ByteToShort(buff[teller+1]) << 8) +  UByte.ByteToShort(buff[teller+2]));
				int cmd = UByte.ByteToShort(buff[teller+3]);
				if (cmd == 10)
					{//Skip this block
					teller += 7;
					continue;
					}
				TTDevice dev = null;
				try
					{
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(TDSMain.cu.cpu, fnc, nr));
					}
				catch (Exception e)
					{//No Message, we'll have to search whit a wildcard for the central address
					}
				if (dev == null)
					{
					try
						{
						dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, nr));
						}
					catch (Exception ee)
						{
						}
					}
				if (dev == null)
					{
					TDSMain.cu.log.Log(2, "Received set: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
					}
				else
					{
					dev.Do(cmd, buff[teller + 4], buff[teller + 5], buff[teller + 6]);
					}
				teller += 7;
				}
            break;
        case CentraleManager.IPREP:
        case CentraleManager.IPUPDATE:
			//A report is a list of blocks per function code, each with ranges of devices
			teller = start + 6; //The first 6 bytes are the standard header of a protocol message.
            byte cen = buff[start + 4];//src central unit
			for (;teller < start + len - 1; teller++)// First for all the function codes
			    {                
				fnc = buff[teller];
				teller++;
				//Now go through a block for a function code. 
				for (aantal = UByte.ByteToShort(buff[teller]); aantal != 0; aantal = UByte.ByteToShort(buff[teller]))
			    	{
				    nr = (short)((UByte.ByteToShort(buff[teller+1]) << 8) +  UByte.ByteToShort(buff[teller+2]));
			    	teller = teller + 3;              
				    for (int i=0; i < aantal; i++)
					    {
					    try
    					    {
                            TTDevice dev = null;
                            try
                                {
                                dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, fnc, (short)(nr + i)));
                                }
                            catch (Exception e)
                                {//No Message, we'll have to search whit a wildcard for the central address
                                }
                            if (dev == null)
                                {//Device not found
                                try
                                    {
                                    dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, (short)(nr + i)));
                                    }
                                catch (Exception ee)
                                    {
                                    }
                                }
                            if (dev == null)
                                {
                                TDSMain.cu.log.Log(2, "Received report for unknown device: cen = " + cen +  ", fnc = " + fnc + ", ld = " + (nr + i));
                                //We don't know who is sending this report. We have to figure out ourselves how long the data is,
                                //So we can still process the commands of the next address
                                switch (fnc)
                                    {
                                    case TTDevs.PROCES:
                                    case TTDevs.FAN:
                                    case TTDevs.TPKEY:
                                    case TTDevs.TPDISP: teller++; break;
								case TTDevs.MTRFNC:
								case TTDevs.BUSMOTOR: teller += 2; break;
								case TTDevs.REGIME: teller += 2; break;
								case TTDevs.SENSOR: teller += 18; break;
                                
                                default: teller++; break;
                                    }
                                }
                            else
                                {//Device found, process the message and determine the 'teller'
                                teller = dev.ProcesEthernetMessage(
                                                          buff,
                                                          teller,
                                                          ipcmd);
                                }
					    	}
				    	catch (Exception e)
					    	{
						    }
				    	}
				    }
			    }
            break;
		case CentraleManager.IPLOCK:
			//The lock command is a block of 4 bytes: function code, nr high, nr low, lock_id
			teller = start + 6; //The first 6 bytes are the standard header of a protocol message.
			for (;teller < start + len - 1; teller += 4)
				{
				fnc = buff[teller];
				nr = (short)((UByte.ByteToShort(buff[teller+1]) << 8) +  UByte.ByteToShort(buff[teller+2]));
				byte lockId = buff[teller + 3];
				TTDevice dev = null;
				try
					{
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, nr));
					}
				catch (Exception e)
					{
					}
				if (dev == null)
					{
					TDSMain.cu.log.Log(2, "Received Lock: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
					}
				else
					{
                  dev.SetLock(lockId);
					}
				}
			break;
		case CentraleManager.IPALIVE:
			if (buff[start + 5] > 0) 
                {//The first 6 bytes are the standard header of a protocol message.
                //Send a reply
                Centrale c = (Centrale)mParent.mCentrales.get(new Integer(buff[start + 4])); //[4] = source address
                if (c != null)
                    {
                    //Send a reply directly
                    c.SendAlive(false);
                    }
                else
                    {
                    TDSMain.cu.log.Log(2, "received SendAlive from unknow central = " + buff[start + 4]);
                    }
                }
			break;
		case CentraleManager.IPCONTROL:
			//The command is a block of 4 bytes: function code, nr high, nr low, lock_id
			teller = start + 6; //The first 6 bytes are the standard header of a protocol message.
			for (;teller < start + len - 1; teller += 4)
				{
				fnc = buff[teller];
				nr = (short)((UByte.ByteToShort(buff[teller+1]) << 8) +  UByte.ByteToShort(buff[teller+2]));
				byte lockId = buff[teller + 3];
				TDSMain.cu.mMotorController.Update(new TTAddress((byte)0, fnc, nr), lockId, (byte)mNr);
				}
			
            break;
            }
        }
    }
