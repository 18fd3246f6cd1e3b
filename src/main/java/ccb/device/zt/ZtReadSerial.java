/*
 * Background thread that moves bytes one at a time from a serial input stream into a
 * ZtSerialBuffer until the static stop flag is set.
 */
package ccb.device.zt;

import java.io.IOException;
import java.io.InputStream;

public class ZtReadSerial extends Thread{
	private InputStream ComPort;         
	private ZtSerialBuffer ComBuffer;                     
	/**
	 * Static, so shared by every reader; the constructor clears it.
	 */
	volatile static boolean stop=false;         
	
	public ZtReadSerial(ZtSerialBuffer sb,InputStream is) {
		super();
		stop=false;
		this.ComBuffer=sb;
		this.ComPort=is;
	}
		
	public void run(){
		int Value;
		while (!stop)
			try{
				try{
					Value = ComPort.read();
					ComBuffer.PutChar(Value);
				}catch(IOException ex){
					System.out.println("in Thread IOException...");
				}
				Thread.sleep(5L);

			}catch(InterruptedException ex1) { }
	}
    
}
