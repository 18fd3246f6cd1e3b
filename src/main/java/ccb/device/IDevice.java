/*
 * Declares the operations of a serial-attached device as one contract whose methods take strings
 * and, with two exceptions, answer with a string: ReadCardData returns an array and PinReadPin an
 * int. OpenPort comes with and without a port and baud rate, and ClosePort is its counterpart.
 */
package ccb.device;


public interface IDevice {
	
	public String DownLoadWorkKey(String sMKNumber, String sWKNumber, String sWkvalue, String sFormerMK, String Verify);
	
	
	
	public String StartInputPin(String pinLength, String DISP_Mode,
			String JM_Mode, String TS_Mode, String timeOut);
	
	public String OpenKeyBoard(String sCtlValue);
	
	
	public String ReadPin();
	
	public int PinReadPin();
	
	

	
	
	public String Initialization(String sVerify);

	
		
	public String OpenPort(String port, String BaudRate);
	
	public String OpenPort();

	public String ClosePort();

	public String LoadCardNumber(String sCardNumber);
	
	public String LoadTerminate(String sTerminaterNumber);

	public String SetCustomerMessage(String CustomerMessage);

	public String Authentication(String sFlag, String Sdata);

	public String XOR(String sData, String sCardNumber);
	
	public String ShowMessage(String SData);

	
	public String ShowData(String SMode, String SPosition, String SData);
	
	
	/**
	 * Unlike the other methods, returns an array; the zttest applet treats element 0 as a status
	 * and reads elements 1 and 2 as data only when that status is "0".
	 */
	public String[] ReadCardData();
	
	
	public String DownLoadMasterKey(String sMKNumber, String sMkvalue, String sFormerMK, String Verify);
		
	public String ActiveWorkKey(String sMNumber, String sWNumber);

	
	public String caculate(String pValue, String kValue);
	
	public String MACoperation(String iMacMode, String chString);

	public String ReadVersion();
	
	public String DataEncrypt(String sData, String sEnclear);
	
	public String DataUnEncrypt(String sData, String sEnclear);

}
