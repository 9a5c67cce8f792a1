/*
 * Closes a GUI connection after the given number of seconds unless its thread is interrupted
 * first, in which case it returns without closing.
 */
package TaltaTo;

import Main.TDSMain;

public class ConnectionCloser implements Runnable{
	GuiConnection mConn;
	int mTime;
	Thread mThread;
		
	public ConnectionCloser(GuiConnection gc, int time){
		mConn = gc;
		mTime = time; 
	}

	public void run(){
		try{
			mThread = Thread.currentThread();
			Thread.sleep(mTime *1000);
		}
		catch(InterruptedException e){
			return;
		}
		TDSMain.cu.log.Log(4,"Closing GuiConnection: Timeout");
		mConn.Close();
	}
}
