/*
 * Opens a numbered COM port through the RXTX library, starts a ZtReadSerial thread that fills a
 * ZtSerialBuffer, and offers reads from that buffer alongside direct writes to and reads from the
 * port streams. Callers construct it, call Initialize, use ReadPort and the write methods, then
 * ClosePort. The port name and both streams are static, so a second instance overwrites them for
 * every instance.
 */
package ccb.device.zt;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZtSerialBean{
	
	static String PortName;
	static OutputStream out;
	static InputStream in;
	ZtReadSerial RT;
    SerialPort serialPort;
	CommPortIdentifier portId;
	ZtSerialBuffer SB;
	

	public ZtSerialBean(int PortNum) {	
		PortName = "COM"+PortNum;   
		System.out.println(PortNum);
	}

	/**
	 * Returns 1 on success, -3 if the port is owned elsewhere, -4 if it does not exist, -5 if its
	 * streams cannot be obtained and -2 if the line settings are rejected; the last two close the
	 * port first.
	 */
	public synchronized int Initialize(short BaudeRate,int timeout)
	{
		int nValue = 1;
		try
		{
			portId = CommPortIdentifier.getPortIdentifier(PortName);
			System.out.println("getCurrentOwner-->"+portId.getCurrentOwner());
			serialPort = (SerialPort)portId.open("Serial_Communication", 200);
		}catch(PortInUseException portinuseexception){
			System.out.println("端口已经被占用!");
			portinuseexception.printStackTrace();
			nValue = -3;
			return nValue;
		}catch(NoSuchPortException nosuchporexception){
			System.out.println("端口不存在!");
			nosuchporexception.printStackTrace();
			nValue = -4;
			return nValue;
		}
		try{
			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();
		}catch(IOException ioexception2){
			serialPort.close();
			nValue = -5;
			return nValue;
		}
		try{
			serialPort.setSerialPortParams(BaudeRate, 8, 1, 0);
			System.out.println("%%%%");
			// In RXTX a read that waits longer than timeout milliseconds returns -1, which PutChar
			// treats as the end of a reply.
			serialPort.enableReceiveTimeout(timeout);
		}catch(UnsupportedCommOperationException unsupportedcommoperationexception){
			serialPort.close();
			nValue = -2;
			return nValue;
		}
		SB = new ZtSerialBuffer();
		RT = new ZtReadSerial(SB, in);                                                 
		RT.start();
		return nValue;
	}

	public int ReadPort(int haveread, int[] t) {
		int nLength = SB.GetMsg(haveread, t);
		
		return nLength;
	}

	public void WritePort(String Str) {
		try {
			for (int i = 0; i < Str.length(); i++)
				out.write(Str.charAt(i));
		} catch (IOException exception) {
		}
	}

	public int WriteChar(char[] swpchar, int nNum) {
		int i = 0;
		try {
			for (int j = 0; j < nNum; j++) {
				out.write(swpchar[j]);
				i++;
			}

		} catch (IOException ioexception) {
		}
		return i;
	}
	public int ReadChar2(byte[] byte1) {
		int i = 0;
		try {
			while (in.available() > 0 && i < byte1.length)
				i += in.read(byte1, i, byte1.length - i);

		} catch (IOException ioexception) {
			return i;
		}
		return i;
	}

	public static int ReadChar() {

		int i = 0;
		try {
			i = in.read();
		} catch (IOException ioexception) {
			return i;
		}
		return i;
	}

	public void ClosePort() {
		System.out.println("&&&");
		// The interrupt wakes the reader from its sleep or from PutChar's wait; join then blocks
		// until it has seen stop and left its loop.
		ZtReadSerial.stop=true;
		RT.interrupt();
		try {
			RT.join();
		} catch (InterruptedException interruptedexception) {
		}
		for (int i=20000;i>0;i--);
		serialPort.close();
	}

}
