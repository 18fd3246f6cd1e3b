/*
 * Hands characters from the reader thread to a caller in lockstep: PutChar stores one character,
 * notifies and waits, while GetMsg waits for each character and returns the collected run once it
 * is complete. A run ends when the count reaches the length requested, when character code 28
 * arrives, or on a -1 from the stream after at least one character unless ZtMpad.GL_ReadFlag is 1.
 */
package ccb.device.zt;

public class ZtSerialBuffer {

	private String Content = "";
	
	private String CurrentMsg;
	
	private String TempContent;
	
	private boolean available = false;
	
	private int LengthNeeded = 1;
	
	private int cNeeded;
	
	private char cContent[] = new char[521];
	
	private int cCount = 0;
	
	boolean bRead = false;
	
	boolean bFull = false;

	ZtSerialBuffer() {

	}
	
	/**
	 * Example: GetMsg(3, cc) with A, B, C arriving copies three characters into cc, clears them
	 * from the buffer and returns 3.
	 */
	public synchronized int GetMsg(int num, int cc[]) {
		int cm = 0;
		cNeeded = num;
		notifyAll();
		available = false;
		while (!available) {
			if (bFull == false) {
				try {
					wait();
				} catch (InterruptedException interruptedexception) {
					interruptedexception.printStackTrace();
				}
			}
			if (cCount == cNeeded) {
				for (int i = 0; i < cCount; i++)
					cc[i] = cContent[i];

				for (int j = 0; j < cCount; j++)
					cContent[j] = 0;

				bRead = false;
				cm = cCount;
				LengthNeeded = 1;
				cCount = 0;
				bFull = false;
				notifyAll();
				return cm;
			} else {
				bFull = false;
				notifyAll();
			}
			if (ZtMpad.GL_ReadFlag == 1 && cContent[cCount - 1] == 28) {
				for (int i = 0; i < cCount; i++)
					cc[i] = cContent[i];

				cm = cCount;
				LengthNeeded = 1;
				cCount = 0;
				bFull = false;
				int k=0;
				for (k = 0; k < cm; k++)
					cContent[k] = 0;

				notifyAll();
				return cm;
			} else {
				bFull = false;
				notifyAll();
			}
		}
		for (int i = 0; i < cCount; i++)
			cc[i] = cContent[i];
		cm = cCount;
		cCount = 0;
		notifyAll();
		return cm;
	}

	public synchronized void PutChar(int cc) 
	{
		if (bFull == false) {
			cContent[cCount] = (char) cc;
			cCount++;
			bFull = true;
			if (cNeeded == cCount
					|| (cc == -1 && ZtMpad.GL_ReadFlag != 1)) {
				// A -1 is never kept: the count steps back so only real characters are returned.
				if (cc == -1) {
					cCount--;
					bFull = false;
				}
				if (cc == -1 && cCount > 0) {
					available = true;
					bFull = false;
				}
			}
			if ((char) cc == 28) {
				available = true;
				bFull = false;
			}
			notifyAll();
		}
		try {
			wait();
		} catch (InterruptedException interruptedexception) {
			if (!ZtReadSerial.stop)
				interruptedexception.printStackTrace();
		}
		
	}

}
