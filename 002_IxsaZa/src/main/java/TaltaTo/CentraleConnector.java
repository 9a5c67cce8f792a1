package TaltaTo;

import Constants.GenCons;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tries to connect with remote Central Units.
 * A connection is regularly checked
 */
public class CentraleConnector implements Runnable
{
    /** Base delay between the first connection attempts */
    private final int InitDelay = 1000;
    /** Time to wait for an 'Alive' reply */
    private final int AliveDelay = 10000;
    /** Time to wait after each round */
    private final int CloseDelay = 2000;
	public Hashtable mCentrales;
	int[] mKeys;
	int KeyIndex = 0;
	/** The connection manager */
	CentraleManager mManager;

    public boolean NeedToStop = false;
    public CentraleConnector(Hashtable centrales, CentraleManager cm)
    {
		mCentrales = centrales;
		mManager = cm;
		mKeys = new int[mCentrales.size()];
		int teller = 0;
		Enumeration e = mCentrales.keys();
        while (e.hasMoreElements())
        {
			mKeys[teller] = ((Integer)e.nextElement()).intValue();
        	teller++;

        }
    }
        public void run()
            {
            try
                {
				//First try regularly to open connections
                int teller = 1; 
                while (mManager.mConnections.size() < mCentrales.size() && teller <= 5 && !NeedToStop)
                    {//Soms slaagt de connectie niet eerst meteen, probeer het 5 keer
                	try
                		{
                		Thread.sleep(teller * InitDelay * TDSMain.cu.cpu);
                		}
                	catch (InterruptedException ee)
                		{
                		}
                	Enumeration e = mCentrales.elements();
                    while (e.hasMoreElements()) 
						{
                        Centrale c = (Centrale)e.nextElement();
						if (!mManager.mConnections.containsKey(new Integer(c.mNr)))
							{//Connection not found in table, so no connection running yet
                            try
                            	{ 
     							Socket sock = new Socket(c.mIpAdres, GenCons.CEN_PORT);
   							    if(sock.isConnected()) 
                                	{
		   						    mManager.AddConnection(sock);
                                	}
								else
                                	{
		   							TDSMain.cu.log.Log(4, "Could not connect to central unit " + (c.mNr));
			    					}
		   						}
                            catch (Exception eee)
                           		{}
           					}
                        }                    
                    teller++;
                    }
                //Now all connections should be running.
                teller = 1;
                while (!NeedToStop)
                    {                    
                	//Send Alive message
                	Enumeration centen = mCentrales.elements();
					while (centen.hasMoreElements()) 
                        {
                        Centrale c = (Centrale)centen.nextElement();
						if (!mManager.mConnections.containsKey(new Integer(c.mNr)))
                            {//Connection doesn't exist, so no SendAlive to be send
   		                    try
    		                    {
        		                Socket sock = new Socket(c.mIpAdres, GenCons.CEN_PORT);
                				if(sock.isConnected()) 
                                    {
                                	mManager.AddConnection(sock);                            
                                    }
								else
                                    {
				    				TDSMain.cu.log.Log(4, "Could not connect to central unit " + (c.mNr));
                                    }
                	            }//of try
	                        catch (Exception eee)
                            	{ //Probably timeourt occured, this exception is thrown
                                }
							}
                    	else
							{
							c.SendAlive(true);
							
							//Wait for the return message.
							
							try
    							{
		    					Thread.sleep(AliveDelay);
                        		}
							catch (InterruptedException eeee)
                        		{
                        		}
							
							if (!c.mAlive)
								{//No reply received, close connection
								TDSMain.cu.log.Log(1, "No 'Alive' received from central unit " + (c.mNr));
								mManager.CloseSocket(c.mNr);
								}
							}
                        }
                    //To not use the network to often, wait
					try
    					{
                    	Thread.sleep(CloseDelay);
                        }
					catch (InterruptedException e1)
   						{
                        }
                        
                    //Update one central which has an open connection
                    if (KeyIndex < mKeys.length)
                    	{
                    	Integer key = new Integer(mKeys[KeyIndex]); 
                        if (mManager.mConnections.containsKey(key))
                    			{           			
                            	CentraleUpdater cupd = new CentraleUpdater((Centrale)mCentrales.get(key), false);
                            	cupd.run();
                    			}
                    		else
                    			{
								try
    								{
	   	 							Thread.sleep(AliveDelay);
	    	          				}
								catch (InterruptedException e1)
   									{
      	                  	  	}
	                       		}
        				}
                    KeyIndex++;
                    if (KeyIndex >= mKeys.length) 
							{
							KeyIndex = 0;
							}
                    }//Of the while StopThread
                }//of try
            catch (Exception e)
                {
			    TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName());
    			e.printStackTrace();
                }
			}
}
