/*
 * Applet that forwards each public call to one static ZtMpad and hands back its result.
 * DownLoadWorkKey, DownLoadMasterKey, ReadPin and OpenPort catch any exception, close the port and
 * return null; the other calls let exceptions pass. OpenPort given "0" uses a cached port number,
 * probing ports 3 to 8 at 19200 baud the first time. ReadCardData turns the device's array reply
 * into labelled text.
 */
import ccb.device.zt.ZtMpad;

import java.applet.Applet;


public class zttest extends Applet {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every applet instance in the JVM drives the same device object.
	 */
	private static ZtMpad objZt = new ZtMpad();
	public static String iEnableMaxLen;
    public static int iInputMode;
	static {
		// Removes the security manager when the class loads, so later calls run without its
		// permission checks.
		System.setSecurityManager(null);
	}

	public void init() {

	}

	public String DownLoadWorkKey(String sMKNumber, String sWKNumber,
			String sWkvalue, String sFormerMK, String Verify) {
		String strRet = null;
		try {
			strRet = objZt.DownLoadWorkKey(sMKNumber, sWKNumber, sWkvalue,
					sFormerMK, Verify);
		} catch (Exception e) {
			ClosePort();
		}
		return strRet;
	}

	public String ActiveWorkKey(String sMNumber, String sWNumber) {
		String strRet = null;

		strRet = objZt.ActiveWorkKey(sMNumber, sWNumber);

		return strRet;
	}

	public String OpenKeyBoard(String sCtlValue) {
		String strRet = null;
		strRet = objZt.OpenKeyBoard(sCtlValue);
		return strRet;
	}

	public String DownLoadMasterKey(String sMknumber, String sMkvalue,
			String sFormerMK, String Verify) {
		String strRet = null;
		try {
			strRet = objZt.DownLoadMasterKey(sMknumber, sMkvalue, sFormerMK,
					Verify);
		} catch (Exception e) {
			ClosePort();
		}
		return strRet;
	}

	public String Initialization(String sVerify) {
		String strRet = null;
		strRet = objZt.Initialization(sVerify);
		return strRet;
	}

	public String caculate(String pValue, String kValue) {
		String strRet = null;
		strRet = objZt.caculate(pValue, kValue);
		return strRet;
	}

	public String MACoperation(String iMacMode, String chString) {
		String strRet = null;
		strRet = objZt.MACoperation(iMacMode, chString);
		return strRet;
	}

	public String ReadVersion() {
		String strRet = null;
		strRet = objZt.ReadVersion();
		return strRet;
	}
	
	
	public String ZTEPPEnablePinPress(String pinLength,
											String timeOut) {
		// Records the length and mode in public statics, then issues the calculation and keyboard
		// commands in this order before starting input; the result is StartInputPin's return
		// value.
		iEnableMaxLen=pinLength;
		iInputMode=2;
		stop=false;				  
		caculate("05","03");
	    OpenKeyBoard("20");
	    OpenKeyBoard("02");
	    String pin=StartInputPin(pinLength, "01", "00", "01",  timeOut);
		return pin;
	}
	
	
	public String StartInputPin(String pinLength, String DISP_Mode,
			String JM_Mode, String TS_Mode, String timeOut) {
		String strRet = null;
		strRet = objZt.StartInputPin(pinLength, DISP_Mode, JM_Mode, TS_Mode,
				timeOut);
		return strRet;
	}

	public String ReadPin() {
		String strRet = null;
		try {
			// Waits 100 ms first; an interrupt during the wait is caught like any other failure,
			// closing the port.
			Thread.sleep(100);
			strRet = objZt.ReadPin();
		} catch (Exception e) {
			ClosePort();
		}
		return strRet;
	}
	
	public int PinReadPin(){
		int strRet = objZt.PinReadPin();
		return strRet;
	}

	public String DataUnEncrypt(String Secrate, String sJMmode, String sWKmode) {
		String strRet = null;
		strRet = objZt.DataUnEncrypt(Secrate, sJMmode, sWKmode);
		return strRet;
	}

	public String DataEncrypt(String Secrate, String sJMmode, String sWKmode) {
		String strRet = null;
		strRet = objZt.DataEncrypt(Secrate, sJMmode, sWKmode);
		return strRet;
	}
	
	public static String pinpad=null;
	/**
	 * Tries ports 3 to 8 in turn; the first one OpenPort reports as "Success" is closed again and
	 * kept in pinpad, and null is returned if none answers that way.
	 */
	public  String getPort1(){
		for(int i=3;i<9;i++){
			if("Success".equals(OpenPort(""+i))){
				ClosePort();
				pinpad=""+i;
				break;
			}
			else
				pinpad=null;
		}
		return pinpad;
	}
	
	public String OpenPort(String port){
		return OpenPort(port, "19200");
	}

	public String OpenPort(String port, String BaudRate) {
		String strRet = null;
			// port "0" means: use the detected pin pad port, probing COM3..COM8 if unknown
			if(port!=null && port.equals("0")){
				// pinpad is static, so one successful probe serves every later "0" request.
				if(pinpad==null)
					pinpad=getPort1();
				port=pinpad;
			}
			// A null port, whether passed in or left by a failed probe, is answered with "-4"
			// without touching the device.
			if(port==null)
			{
				return "-4";
			}
			try {
				strRet = objZt.OpenPort(port, BaudRate);				
				
			} catch (Exception e) {
				ClosePort();
			}
			System.out.println(strRet);			
			return strRet;
	}

	public String ClosePort() {
		String strRet = null;
		try {
			strRet = objZt.ClosePort();
		} catch (Exception e) {
		}
		return strRet;
	}

	public String LoadCardNumber(String sCardNumber) {
		String strRet = null;
		strRet = objZt.LoadCardNumber(sCardNumber);
		return strRet;
	}

	public String LoadTerminate(String sTerminaterNumber) {
		String strRet = null;
		strRet = objZt.LoadTerminate(sTerminaterNumber);
		return strRet;
	}

	public String SetCustomerMessage(String CustomerMessage) {
		String strRet = null;
		strRet = objZt.SetCustomerMessage(CustomerMessage);
		return strRet;
	}

	public String Authentication(String sFlag, String Sdata) {
		String strRet = null;
		strRet = objZt.Authentication(sFlag, Sdata);

		return strRet;
	}

	public String XOR(String sData, String sCardNumber) {
		String strRet = null;
		strRet = objZt.XOR(sData, sCardNumber);
		return strRet;
	}

	public String ShowMessage(String SData) {
		String strRet = null;
		strRet = objZt.ShowMessage(SData);
		return strRet;
	}

	public String ShowData(String SMode, String SPosition, String SData) {
		String strRet = null;
		strRet = objZt.ShowData(SMode, SPosition, SData);
		return strRet;
	}

	/**
	 * Element 0 is the status and heads the text; only when it is "0" are elements 1 and 2 added
	 * with their lengths, so "1234" as element 1 yields "Data2Length:4  Data2:1234".
	 */
	public String ReadCardData() {
		String[] strRet = objZt.ReadCardData();
		String strCardAcct;
		strCardAcct = "\u72b6\u6001:" + strRet[0] + "\n";
		if (strRet[0].equals("0")) {
			strCardAcct = strCardAcct + "Data2Length:" + strRet[1].length()
					+ "  Data2:" + strRet[1] + "\n";
			strCardAcct = strCardAcct + "Data3Length:" + strRet[2].length()
					+ "  Data3:" + strRet[2] + "\n";
		}
		return strCardAcct;
	}

	/**
	 * Reset to false by ZTEPPEnablePinPress.
	 */
	public  static boolean stop=false;
}
