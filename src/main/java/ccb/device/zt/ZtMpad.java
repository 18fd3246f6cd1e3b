/*
 * Drives a PIN pad attached to a serial port through ZtSerialBean: each device command turns its
 * string arguments into a byte frame, sends it, reads the reply and appends an entry to a text
 * log. Most commands hex-decode their arguments and pass them with a command byte to
 * Communication, check iSendLen, then parse the reply with ReadData, which turns the status byte
 * into a name through ERROR. Key, encryption and MAC commands first send one or more settings
 * through caculate. All port state is static, and serialbean stays null until OpenPort runs, so
 * OpenPort must come before any command that reaches the port. Most results are strings: "1" for
 * rejected arguments, "10" for a failed send, "-1" for a short read, "2" for a timeout, a status
 * name, or the reply's data.
 */
package ccb.device.zt;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ccb.device.IDevice;

/**
 * All port state is static, so every ZtMpad instance shares one port, one iSendLen and one set
 * of track buffers.
 */
public class ZtMpad implements IDevice {
	/**
	 * Port number and baud rate from the last OpenPort(port, BaudRate); the no-argument OpenPort
	 * reopens with them.
	 */
	static int ztPinPort;
	static short ztPinBaud;
	/**
	 * Null until OpenPort runs; every read and write in the class goes through it, so a command
	 * that reaches the port before OpenPort throws NullPointerException.
	 */
	static ZtSerialBean serialbean;
	static int textLength = 0;
	/**
	 * iSendLen holds the result of the last WriteChar; zero or less means the frame was not sent.
	 */
	static int iRcvLen, iSendLen;
	/**
	 * ReadData only tests for 2, which drops the trailing PIN bytes; ReadPin sets 2 just for its
	 * own read and ReadCardData sets 1 during the card read, and both put it back to 0.
	 */
	static int GL_ReadFlag = 0; //0-mainFetchData;1-TRACKfetch;2-PINfetch
	/**
	 * Raw reply of a card read; ReadCardData zeroes all 521 entries before each read and asks
	 * ReadPort for the same 521.
	 */
	static int[] TrackData = new int[521];
	/**
	 * Track 2 and track 3 text parsed out of TrackData; zero entries are skipped when they are
	 * joined into strings, and ReadCardData zeroes both arrays again after each read.
	 */
	static char[] aryTrack2Data = new char[521];
	static char[] aryTrack3Data = new char[521];
	
	//COMM
	public ZtMpad(){};
	public String OpenPort(String port,String BaudRate)
	{
		int lc ;
		// The baud rate is parsed as a short, so a rate above 32767 throws NumberFormatException,
		// as does a port or rate that is not a number.
		ztPinPort = Integer.parseInt(port);
		ztPinBaud = Short.parseShort(BaudRate);
		serialbean = new ZtSerialBean(ztPinPort);
		lc = serialbean.Initialize(ztPinBaud, 100);
		// Only the Initialize codes -2, -3 and -4 are reported as failures, returned as their
		// digits; every other code, other negatives included, comes back as Success.
		if (lc == -2) return "-2";
		if (lc == -3) return "-3";
		if (lc == -4) return "-4";
		return "Success";
		
	}
	public String OpenPort()
	{
		// Opens again the port and baud rate kept by the last OpenPort(port, BaudRate).
		return OpenPort(String.valueOf(ztPinPort), String.valueOf(ztPinBaud));
	}
	public String ClosePort()
	{
		// Returns Success whatever the close does; before any OpenPort it throws
		// NullPointerException because serialbean is still null.
		serialbean.ClosePort();
		return "Success";
	}
	//DownLoadWorkKey
	public String DownLoadWorkKey(String sMKNumber,String sWKNumber,String sWkvalue,String sWkMode,String Verify)
	{   
		String s;
		// Master key number, work key number and key value are joined and hex-decoded pair by
		// pair, so with a two-digit sMKNumber cpIn[0] is the master key number, cpIn[1] the work
		// key number and the rest the key bytes; "01" + "41" + 16 hex chars gives 10 bytes.
		String sData = sMKNumber + sWKNumber + sWkvalue;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x33;
		String iReturn="";
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		// The work key number must be 0x00 to 0x0F or 0x40 to 0x4F: "41" gives 0x41 and passes,
		// "20" gives 0x20 and is rejected. Failures only set iReturn, so every later check and
		// setting still runs before the result is tested.
		if((cpIn[1]>0x0f && 0x40>cpIn[1]) || cpIn[1]>0x4f || cpIn[1]<0x00)
		{
			iReturn="1";
		}
		// The key value must be 16, 32 or 48 hex chars, that is 8, 16 or 24 bytes.
		if(sWkvalue.length()!= 16 && sWkvalue.length() != 32 && sWkvalue.length() != 48)
		{
			iReturn="1";
		}
		if(!(Verify.equals("0")) && !(Verify.equals("1")))
		{
			iReturn="1";
		}
		// These settings go to the device before iReturn is tested, so they are sent even when
		// this call then returns 1; modes 02 and 03 send the same setting, and caculate's result
		// is not checked.
		if(sWkMode.equals("01"))
		{
			caculate("01","20");
		}
		else if(sWkMode.equals("02"))
		{
			caculate("01","30");
		}
		else if(sWkMode.equals("03"))
		{
			caculate("01","30");
		}
		else
		{
			iReturn="1";
		}
		// Verify 1 sends 05 05 and 0 sends 05 04; any other value sends neither and was already
		// rejected above.
		if(Verify.equals("1"))
		{
			caculate("05","05");
		}
		if(Verify.equals("0"))
		{
			caculate("05","04");
		}
		if(iReturn.equals("1"))
		{
			// The key value is written to the log only as ****.
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="DownLoadWK//error\r\n";
			str+="sMKNumber: "+sMKNumber+"  sWKNumber: "+sWKNumber+"  sWkvalue: ****"+"  sWkMode: "+sWkMode;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;		
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		// The result is the reply's data, Success when the reply has none, or the status or error
		// string from ReadData.
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="DownLoadWK\r\n";
		str+="sMKNumber: "+sMKNumber+"  sWKNumber: "+sWKNumber+"  sWkvalue: ****"+"  sWkMode: "+sWkMode;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//ReadData
	public String ReadData(long time)
	{
		String Answer;
		int i1,i2;
		int []aic1=new int[3];
		int []aic2;
		char c,c1,c2,c3;
        // Waits for a reply frame: a 0x02 start byte, two hex chars giving the byte count N, then
        // 2N hex chars with the status byte first and data after, and two trailing chars that are
        // read but not returned. time bounds the header wait and the body read separately, so a
        // reply can take up to twice time before "2" is returned.
        long Begintime=System.currentTimeMillis();
        long Endintime;
		while(true)
		{
			// Reads three chars at a time until the first of them is 0x02; a read that returns any
			// other count than three ends with -1. The elapsed time is checked only after each
			// read returns.
			i1=serialbean.ReadPort(3, aic1);
			if(i1!=3) return "-1";
			Endintime=System.currentTimeMillis();
			if(Endintime-Begintime > time)
				return "2";
			if((char)aic1[0]==0x02)
			{
				break;
			}
		}
		Begintime=System.currentTimeMillis();
		c=(char) aic1[1];c1=(char) aic1[2];
		// The two chars after 0x02 are the byte count: '0','3' gives N = 3, so 8 more chars are
		// read, namely the status pair, four data chars and two trailing chars.
		char len=TwoAsciiToHex(c, c1);
		int length=len;
		aic2=new int[length*2+2];
		i2=serialbean.ReadPort((length*2)+2, aic2);
		Endintime=System.currentTimeMillis();
		if(i2!=length*2+2) return "-1";
		// The timer was restarted after the header, so this check covers only the body read.
		if(Endintime-Begintime > time)
			return "2";
		c2=(char) aic2[0];c3=(char) aic2[1];
		// The first byte after the count is the status; anything other than 04 returns ERROR's
		// name for it and no data.
		Answer=ERROR(c2, c3);
		if(Answer.equals("Success"))
		{
			// For ReadPin the last five data bytes, ten hex chars, are left out of the result.
			if (GL_ReadFlag==2) //PIN
				length=length-5;

			// The data is aic2[2] up to aic2[2N-1]: the status pair before it and the two trailing
			// chars after it are left out, so N = 3 gives four chars.
			char []ai = new char[length*2-2];
			for (int i=2;i<length*2;i++){
				ai[i-2]=(char)aic2[i];
			}

			String s1=new String(ai);
			// A reply with N = 1 carries only the status, so Success is returned in place of data.
			if (s1.length()!=0)
				Answer=s1;

			return Answer;
		}

		return Answer;
	}
	//------------------------------------------------------------------------------------
	//Answer
	public String ERROR(char c,char c1)  
	{
		// Maps the two status chars to a name: 04 is Success, eight other codes map to error1
		// through error8, F0 to F7 come back as their own two chars, and anything else is Unknow
		// Error.
		String s="Unknow Error";
		if((c=='0')&(c1=='4'))  
		{
			s="Success";
		}
		else if((c=='1')&(c1=='5'))  
		{
			s="error1";
		}
		else if((c=='8')&(c1=='0'))  
		{
			s="error2";
		}
		else if((c=='A')&(c1=='4'))  
		{
			s="error3";
		}
		else if((c=='A')&(c1=='5'))  
		{
			s="error4";
		}
		else if((c=='B')&(c1=='5'))  
		{
			s="error5";
		}
		else if((c=='C')&(c1=='4'))  
		{
			s="error6";
		}
		else if((c=='D')&(c1=='5'))  
		{
			s="error7";
		}
		else if((c=='E')&(c1=='0'))  
		{
			s="error8";
		}

		else if((c=='F')&(c1=='0'))  
		{
			s="F0";
		}
		else if((c=='F')&(c1=='1'))  
		{
			s="F1";
		}
		else if((c=='F')&(c1=='2'))  
		{
			s="F2";
		}
		else if((c=='F')&(c1=='3'))  
		{
			s="F3";
		}
		else if((c=='F')&(c1=='4'))  
		{
			s="F4";
		}
		else if((c=='F')&(c1=='5'))  
		{
			s="F5";
		}
		else if((c=='F')&(c1=='6'))  
		{
			s="F6";
		}
		else if((c=='F')&(c1=='7'))  
		{
			s="F7";
		}

		return s;
	}
	//-------------------------------------------------------------------------------------
	public int HexToAsciibuf(char c,char []ac)
	{
       // Writes the low byte of c as two uppercase hex digits into ac[0] and ac[1], high nibble
       // first: 0x3A gives '3','A'. Higher bits are ignored, so 0x13A gives the same; the result
       // is always 0.
       int j=(c>>4)& 0xf;
       if(j<10)
    	   ac[0]=(char)(j+'0');
       else
    	   ac[0]=(char)((j-10)+'A');
       j=c& 0xf;
       if(j<10)
    	   ac[1]=(char)(j+'0');
       else
    	   ac[1]=(char)((j-10)+'A');
       return 0;
	}
	//-------------------------------------------------------------------------------------  
	public char TwoAsciiToHex(char c1,char c2)
	{
		// Reads two hex digits of either case as one byte: 'a','5' gives 0xA5. A char that is not
		// a hex digit counts as 0, so two zero chars give 0, which XOR relies on for padding.
		int i=0;
		if(c1<='9' && c1>='0')
			i=c1-'0';  
		else if(c1>='A'&& c1<='F')
			i=c1-'A'+10;
		else if(c1>='a'&& c1<='f')
			i=c1-'a'+10;
		i=i<<4;

		if(c2<='9' && c2>='0')
			i +=c2-'0';
		else if(c2>='A'&& c2<='F')
			i +=c2-'A'+10;
		else if(c2>='a'&& c2<='f')
			i +=c2-'a'+10;

		return (char)i;
	}
	//-------------------------------------------------------------------------------------
	public int divstr(int[] ai,int i,char[] ac)
	{
		    // Writes the low nibble of each of ai[2] to ai[i-1] as one uppercase hex digit into
		    // ac[0] onward, i-2 digits in all; nothing is written when i is 2 or less, and the
		    // result is always 0.
		    int tmp=0;
			for (int k=0;k<i-2;k++)
			{
				tmp=ai[k+2] & 0xf;
			    if(tmp>9)
				    ac[k]=(char)(tmp+'A'-10);
			    else
				    ac[k]=(char)(tmp+'0');
			}
		return 0;
		
	}
	//--------------------------------------------------------------------------------------
	public String StartInputPin(String pinLength,String DISP_Mode,String JM_Mode,String TS_Mode,String timeOut)
	{ 

		int PinL=Integer.parseInt(pinLength);
		// A length of 10 or more is rewritten as a 0 and one uppercase hex digit: 12 becomes "c",
		// then 'C' by subtracting 0x20, then "0C". Shorter lengths are used as given, so they are
		// expected as two digits such as "06".
		if(PinL>=10)
		{
			pinLength = Integer.toHexString(PinL);
			char PL=pinLength.charAt(0);
			PL=(char)(PL-0x20);
			String str=String.valueOf(PL);
			str="0"+str;
			pinLength=str;
		}

		String s;
		// All five fields are joined and sent as hex pairs with command 0x35, so each field should
		// be whole pairs; an odd last char is dropped by the halving below.
		String sData = pinLength+DISP_Mode+JM_Mode+TS_Mode+timeOut;
		char[] Data =  new char[sData.length()];
		char  [] cpIn = new char[(Data.length)/2];
		char cmd=0x35;
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="StartInputPin\r\n";
		str+="pinLength: "+pinLength+"  DISP_Mode: "+DISP_Mode+"  JM_Mode: "+JM_Mode+"  TS_Mode: "+TS_Mode+"  timeOut: "+timeOut;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//------------------------------------------------------------------------------
	public String ReadPin()
	{
		char []cpIn = new char[0];
		char cmd=0x42;
		String s;
		this.Communication(cmd, cpIn);
		
		if(iSendLen<=0)
			return "10";

		// The flag is set only after a good send and reset right after the read, so ReadData drops
		// the trailing five bytes for this reply alone.
		GL_ReadFlag=2;
		s=ReadData(3000);

		GL_ReadFlag=0;
		String sTime=Time();
		String str = sTime + "\r\n";
		str+="ReadPin\r\n";
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//-----------------------------------------------------------------------------------
	public int PinReadPin()
	{
		// Reads one value straight from the port, outside any frame; ReadPort's count is ignored,
		// so a failed read returns whatever aic[0] holds, initially 0.
		int [] aic = new int[1];
		serialbean.ReadPort(1, aic);
		return aic[0];
	}
	//-----------------------------------------------------------------------------------  
	public void content(int i, int k){
		// Copies TrackData from i into aryTrack3Data until a 0x3F followed by 0x1C. A 0x3F not
		// followed by 0x1C is copied as data.
		while(true)
		{
			if (TrackData[i]==0x3F)
			{
				i=i+1;
				if (TrackData[i]==0x1c)
					break;
				aryTrack3Data[k++]=0x3F;
				continue;
			}

			// Needs a 0x3F, 0x1C pair after i in TrackData; i and k only grow, so without one the
			// indexes run past the arrays and throw.
			aryTrack3Data[k++]=(char)TrackData[i++];

		}//while
	}
	//-----------------------------------------------------------------------------------
	public void content2(int i, int k){
		// Skips the 0x41 at i and an optional 0x7F after it, then copies track 3 from there: 0x41,
		// 0x7F, '9' and 0x41, '9' both start the copy at '9'.
		i=i+1;
		if (TrackData[i]==0x7F){
			i=i+1;
			content(i, k);
		}else{
			content(i, k);
		}
	}
	//-----------------------------------------------------------------------------------
	public String[] ReadCardData(){
		int i,i1,i1c,k;
		int  len;
		
		String[] retStr = new String[3];
		retStr[0] = "";
		retStr[1] = "";
		retStr[2] = "";
		String sinfo2 = "";
		String sinfo3 = "";
		
		// Zeroing first means positions past the end of this reply read as 0 and not as bytes left
		// from an earlier card.
		for(int z=0;z<TrackData.length;z++)
			TrackData[z]=0;


		GL_ReadFlag=1;
		char []ac=new char[3];
		i=0;

		// Sends ESC, 0x42, 0x5D as three raw chars through WriteChar, without Communication's
		// framing; iSendLen is set but not checked here.
		ac[0]=0x1b;
		ac[1]=0x42;
		ac[2]=0x5d; 
		iSendLen = serialbean.WriteChar(ac, ac.length);
		// i1c is the count ReadPort returns; the scan below stops at that count, and when it is -1
		// the scan runs until a marker ends it.
		i1c=serialbean.ReadPort(521,TrackData);
		k=0;i1=0;
		while(true)
		{
			// Scans for ESC followed by 0x73; the byte after that pair picks the layout. 0x41
			// starts track 3 at once, 0x7F then 0x41 does too, 0x7F 0x3F 0x1C ends the read with
			// no track data, and a byte other than 0x7F, 0x41 or 0x3F starts track 2.
			if (TrackData[i]==0x1b)
			{
				i=i+1;
				if (TrackData[i]==0x73)
				{
					i=i+1;
					if ((TrackData[i]==0x7f)||(TrackData[i]==0x41)||(TrackData[i]==0x3f))
					{
						if (TrackData[i]==0x41)
						{
							content2(i,k);
							break;
						}

						if(TrackData[i]==0x7f)
						{
							i=i+1;
							if (TrackData[i]==0x41)
							{
								content2(i,k);
								break;
							}

							if(TrackData[i]==0x3f)
							{
								i=i+1;
								if (TrackData[i]==0x1c)
								{
									break;
								}
							}
						}
					}else
					{
						// Track 2 is copied from the current byte up to, not including, the next
						// 0x3F or 0x41, always from aryTrack2Data[0] because i1 is local.
						while(true)
						{

							aryTrack2Data[i1++]=(char)TrackData[i++];
							if ((TrackData[i]==0x3f)||(TrackData[i]==0x41))
							{
								break;
							}
						}

					}

					// When track 2 ended at 0x41 track 3 follows from there; when it ended at 0x3F
					// the loop goes on scanning from that byte for the next ESC.
					if (TrackData[i]==0x41)
					{
						content2(i,k);
						break;
					}else {
						if (TrackData[i]==0x1c)
							break;
					}

				}else {
					// Moves on while inside the count ReadPort gave, or without limit when that
					// count is -1.
					if ((++i<i1c)||(i1c==-1)) 
						continue;
					break;
				}
			}else
			{	
				if ((++i<i1c)||(i1c==-1)) 
					continue;
				break;
			}
		}


		// retStr[0] is "-1" when ReadPort returned -1 and "0" otherwise, whatever was parsed.
		if (i1c!=-1)
			i1c=0;


		for(len=0;len<aryTrack2Data.length;len++)
			if (aryTrack2Data[len]!=0)
			{   
				sinfo2 = sinfo2 + aryTrack2Data[len] ;
			}

		for(len=0;len<aryTrack3Data.length;len++)
			if (aryTrack3Data[len]!=0)
			{
				sinfo3 = sinfo3 + aryTrack3Data[len] ;
			}
		
		// Clearing the shared static arrays keeps this card's track data out of the next read.
		for(len=0;len<aryTrack2Data.length;len++)
			aryTrack2Data[len] = 0;
		for(len=0;len<aryTrack3Data.length;len++)
			aryTrack3Data[len] = 0;
		
		retStr[0] = String.valueOf(i1c);
		retStr[1] = sinfo2;
		retStr[2] = sinfo3;
		
		GL_ReadFlag=0;
		
		// Prints the length of the status string, 1 or 2, to standard output.
		System.out.println(retStr[0].length());
		
		return retStr;

	}
	//-----------------------------------------------------------------------------------
	public String ShowMessage(String SData)
	{
		// Sends 1 to 60 chars of raw text with command 0x7F, each char as two hex digits of its
		// low byte. Unlike the other commands, iSendLen is not checked before the read.
		String s;
		char []cpIn = new char[SData.length()];
		char cmd=0x7f;
		String iReturn="";
		for(int e=0;e<SData.length();e++)
		{
			cpIn[e]=SData.charAt(e);
		}
		if(SData.length()>60 || SData.length()<=0)
		{
			iReturn="1";
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="ShowMessage//error\r\n";
			str+="SData: "+SData;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;		
		}
		// The frame is built as in Communication, except that cpIn holds the text chars
		// themselves: for "AB", ac is 0x02, 3, 0x7F, 'A', 'B' and the BCC 3^0x7F^0x41^0x42 = 0x7F,
		// and aa sends 0x02 raw then ten hex chars. A char above 0xFF keeps only its low byte.
		char []ac = new char[cpIn.length+4];
		char []Bcc=new char[6];
		char []aa = new char[ac.length*2-1];
		ac[0]=0x02;
		ac[1]=(char)(cpIn.length+1);
		ac[2]=cmd;
		for(int i=0;i<cpIn.length;i++)
		{
			ac[i+3]=cpIn[i];
		}
		for(int w1=1;w1<ac.length;w1++)
		{
			Bcc[0]^=ac[w1];
		}
		ac[cpIn.length+3]=Bcc[0];
		aa[0]=ac[0];
		this.SPlit(ac, aa, 1);
		iSendLen = serialbean.WriteChar(aa, aa.length);
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="ShowMessage\r\n";
		str+="SData: "+SData;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//-----------------------------------------------------------------
	public String ShowData(String SMode,String SPosition,String SData)
	{
		String s;
		// SMode and SPosition are hex-decoded into the first bytes and SData follows as its own
		// chars: "01", "05", "AB" gives 0x01, 0x05, 'A', 'B', sent with command 0x39.
		String sData = SMode+SPosition;
		char[] Data =  new char[sData.length()];
		char []cpIn = new char[SData.length()+(Data.length)/2];
		char cmd=0x39;
		String iReturn="";
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		for(int e=0;e<SData.length();e++)
		{
			cpIn[e+Data.length/2]=SData.charAt(e);
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="ShowData//error\r\n";
			str+="SMode: "+SMode+"SPosition: "+SPosition+"SData: "+SData;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;		
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="ShowData\r\n";
		str+="SMode: "+SMode+"SPosition: "+SPosition+"SData: "+SData;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//---------------------------------------------------------------
	public String Authentication(String sFlag,String Sdata)
	{
		String s;
		String sData = sFlag+Sdata;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x40;
		String iReturn="";
		// Sdata must be 32 chars, 16 bytes once decoded; otherwise 1 is returned before anything
		// is sent. sFlag's hex pairs go in front of it.
		if(Sdata.length()!=32)
		{
			iReturn="1";
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="Authentication//error\r\n";
			str+="sFlag: "+sFlag+"  Sdata: "+Sdata;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;		
		}
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="Authentication\r\n";
		str+="sFlag: "+sFlag+"  Sdata: "+Sdata;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	
//------------------------------------------------------------------------------------
public String DataUnEncrypt(String Secrate,String sJMmode,String sWKmode)
	{   
		// Decrypts the same way as DataEncrypt, using command 0x37, with the same results on
		// failure. In mode 01 it then adjusts the joined result at each block border.
		String iReturn="";
		// The setting is sent before the length check below, so it reaches the device even when
		// this call then returns 1; work key modes 02 and 03 send the same settings.
		if(sWKmode.equals("01") && sJMmode.equals("00"))
		{
			caculate("07","10");
		}
		else if(sWKmode.equals("01") && sJMmode.equals("01"))
		{
			caculate("07","11");
		}
		else if((sWKmode.equals("02") || sWKmode.equals("03")) && sJMmode.equals("00"))
		{
			caculate("07","20");
		}
		else if((sWKmode.equals("02") || sWKmode.equals("03")) && sJMmode.equals("01"))
		{
			caculate("07","21");
		}
		else
		{
			iReturn="1";
		}
		if(!(sJMmode.equals("00")) && !(sJMmode.equals("01")))
		{
			iReturn="1";
		}
		int len=120;
		int iInLen = Secrate.length();
		// Input must be whole 8-byte blocks, 16 hex chars each.
		if(iInLen%16!=0)  //判断密码的长度
		{
			iReturn="1";
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="DataUnEncrypt//error\r\n";
			str+="Secrate: ****"+"  sJMmode: "+sJMmode;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;	
		}

		// the data is sent in blocks of 240 hex characters

		int iNum = iInLen/240;
		// iNum rounds up: 400 chars give 2 blocks, chars 0 to 239 and 240 to 399. Because len is
		// 120, i*len*2 below is just i*240.
		if(iInLen%240!=0)
		{
			iNum=iNum+1;	
		}
		String s = new String();
		String cpin;
		for(int i=0;i<iNum;i++)
		{
			cpin="";
			if(i!=(iNum-1))
			{
				for(int j=0;j<240;j++)
				{
					cpin=cpin+Secrate.charAt(i*len*2+j);
				}
			}
			else
			{
				for(int j=240*i;j<iInLen;j++)
				{
					cpin=cpin+Secrate.charAt(j);
				}
			}
			char[] Data=new char[cpin.length()];
			for(int z3=0;z3<Data.length;z3++)
			{
				Data[z3]=0;
			}
			char[] cpIn = new char[(Data.length)/2];
			char[]chOut=new char[len*2];
			char cmd=0x37;
			for(int in=0;in<cpin.length();in++)
			{
				Data[in]=cpin.charAt(in);	
			}
			for(int z3=0;z3<chOut.length;z3++)
			{
				chOut[z3]=0;
			}
			for(int i3=0;i3<Data.length/2;i3++)
			{
				cpIn[i3]=TwoAsciiToHex(Data[2*i3],Data[2*i3+1]);
			}
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			String sOut=this.ReadData(3000);
			// A reply whose length differs from its block is an error or status string from
			// ReadData and is returned at once, dropping blocks already decrypted.
			if(sOut.length()!=cpin.length())
				return sOut;

			for(int iout=0;iout<sOut.length();iout++)
			{
				chOut[iout]=sOut.charAt(iout);
			}
			s=s+sOut;
		}
		// In mode 01 with several blocks, the first 16 hex chars of each block after the first are
		// XORed with the last 16 hex chars of the previous input block and written back into s.
		// With 400 chars, s[240..255] becomes s[240..255] XOR Secrate[224..239].
		if (sJMmode.equals("01") && iNum>1){
			String cpin2,cpin3;
			int k = 0,l=0;
			char chTmp2[],chTmp3[];
			chTmp2 = new char[(iNum-1)*16];
			chTmp3 = new char[(iNum-1)*16];
			String xor3;
			for(int i=0;i<iNum;i++)
			{
				cpin2="";
				cpin3="";
				if(i!=(iNum-1))
				{
					for(int j=0;j<240;j++)
					{
						cpin2=cpin2+Secrate.charAt(i*len*2+j);
						cpin3=cpin3+s.charAt(i*len*2+j);
					}
					// chTmp2 collects chars 224 to 239 of every input block but the last.
					for (int i2=l,i3=0;i2<l+16;i2++,i3++)
						chTmp2[i2]=cpin2.charAt(224+i3);
					l+=16;
					// chTmp3 collects the first 16 chars of every output block but the first, so
					// both arrays hold iNum-1 groups in the same order.
					if (i!=0){
						for (int i2=k,i3=0;i2<k+16;i2++,i3++)
							chTmp3[i2]=cpin3.charAt(i3);
						k+=16;
					}
				}
				else
				{
					for(int j=240*i;j<iInLen;j++)
					{
						cpin2=cpin2+Secrate.charAt(j);
						cpin3=cpin3+s.charAt(j);
					}
					for (int i2=k,i3=0;i2<k+16;i2++,i3++)
						chTmp3[i2]=cpin3.charAt(i3);

				}
			}
			String xor1=new String(chTmp2);
			String xor2=new String(chTmp3);
			xor3=XOR(xor1,xor2);
			char []s1 = new char[s.length()];
			int z=0;
			for (int i=0;i<s.length();i++)
				s1[i]=s.charAt(i);
			// Group i of the XOR result replaces chars 240*(i+1) to 240*(i+1)+15 of s; z carries
			// the read position from one group to the next.
			for (int i=0;i<(xor3.length()/16);i++){
				for (int j=240*(i+1),x=z; j<240*(i+1)+16 ;j++,x++){
					s1[j]=xor3.charAt(x);
					z=x+1;
				}
			}
			s=new String(s1);
		}

		String sTime=Time();
		String str = sTime+"\r\n";
		str+="DataUnEncrypt\r\n";
		str+="Secrate: ****"+"  sJMmode: "+sJMmode;
		// The decrypted data is logged only as ****.
		str+="  返回值: ****"+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	public String DataUnEncrypt(String sData,String sEnclear)
	{
		// sEnclear is the ECB/CBC mode; the work key mode is "01".
		return DataUnEncrypt(sData, sEnclear, "01");
	}
	public String DataEncrypt(String sData,String sEnclear)
	{
		// Uses work key mode 01, as the two-argument DataUnEncrypt does.
		return DataEncrypt(sData, sEnclear, "01");
	}
	//----------------------------------------------------------------------------------------------
	public String DataEncrypt(String Secrate,String sJMmode,String sWKmode)
	{   
		// Encrypts a hex string whose length is a multiple of 16. It sends the string in blocks
		// with command 0x36 and joins the replies. Returns "1" on a bad mode or length, "10" if
		// a send fails, and the reply itself if a block's reply is not as long as the block.
		String iReturn="";
		// As in DataUnEncrypt, the setting is sent before the arguments are checked, so it goes
		// out even when the call then returns 1.
		if(sWKmode.equals("01") && sJMmode.equals("00"))
		{
			caculate("07","10");
		}
		else if(sWKmode.equals("01") && sJMmode.equals("01"))
		{
			caculate("07","11");
		}
		else if((sWKmode.equals("02") || sWKmode.equals("03")) && sJMmode.equals("00"))
		{
			caculate("07","20");
		}
		else if((sWKmode.equals("02") || sWKmode.equals("03")) && sJMmode.equals("01"))
		{
			caculate("07","21");
		}
		else
		{
			iReturn="1";
		}
		if(!(sJMmode.equals("00")) && !(sJMmode.equals("01")))
		{
			iReturn="1";
		}
		int iInLen = Secrate.length();
		if(iInLen%16!=0)  //判断密码的长度
		{
			iReturn="1";
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="DataEncrypt//error\r\n";
			str+="Secrate: ****"+"  sJMmode: "+sJMmode;
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;	
		}

		// the data is sent in blocks of 240 hex characters
		int len=120;
		// iNum rounds up below: 500 chars give blocks of 240, 240 and 20 chars.
		int iNum = iInLen/240;
		String cpin;
		// chOut keeps the previous block's reply from one pass of the loop to the next; the
		// chaining step reads it before it is cleared.
		char chOut[] = new char[len*2];

		if(iInLen%240!=0)
		{
			iNum=iNum+1;	
		}
		String s = new String();
		for(int i=0;i<iNum;i++)
		{
			cpin="";
			if(i!=(iNum-1))
			{
				for(int j=0;j<240;j++)
				{
					cpin=cpin+Secrate.charAt(i*len*2+j);
				}
			}
			else
			{
				for(int j=240*i;j<iInLen;j++)
				{
					cpin=cpin+Secrate.charAt(j);
				}
			}
			char[] Data=new char[cpin.length()];
			for(int z3=0;z3<Data.length;z3++)
			{
				Data[z3]=0;
			}
			char[] cpIn = new char[(Data.length)/2];
			char cmd=0x36;


			for(int in=0;in<cpin.length();in++)
			{
				Data[in]=cpin.charAt(in);	
			}

			// In mode 01, from the second block on, the first 16 hex chars of this block are XORed
			// with chars 224 to 239 of the previous block's reply before sending. XOR pads the
			// 16-char operand with zero chars, so the rest of the block passes through unchanged
			// except that lowercase hex becomes uppercase.
			if (sJMmode.equals("01") && i>0){
				char chEnData[], chTmp[];
				chEnData = new char[Data.length];
				chTmp = new char[16];

				for (int z=0;z<Data.length;z++)
					chEnData[z]=Data[z];

				for (int z2=0;z2<16;z2++)
					chTmp[z2]=chOut[224+z2];

				String x;
				String xchEnData = new String(chEnData);
				String xchTmp = new String(chTmp);

				x = XOR(xchEnData,xchTmp);
				for (int x2=0;x2<x.length();x2++){
					Data[x2]=x.charAt(x2);
				}

			}

			// Cleared only after the chaining step has read the previous reply; clearing first
			// would chain against zeros.
			for(int z3=0;z3<chOut.length;z3++)
			{
				chOut[z3]=0;
			}
			for(int i3=0;i3<Data.length/2;i3++)
			{
				cpIn[i3]=TwoAsciiToHex(Data[2*i3],Data[2*i3+1]);
			}
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			String sOut=this.ReadData(3000);
			// A reply of a different length is an error string from ReadData and is returned as
			// is.
			if(sOut.length()!=cpin.length())
				return sOut;

			for(int iout=0;iout<sOut.length();iout++)
			{
				chOut[iout]=sOut.charAt(iout);
			}

			s=s+sOut;

		}

		String sTime=Time();
		String str = sTime+"\r\n";
		str+="DataEncrypt\r\n";
		str+="Secrate: ****"+"  sJMmode: "+sJMmode;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//-------------------------------------------------------------------------------------------
	public int PinGenerateMAC(String chString,char []cpMac)
	{
		String sData=chString;
		char[] Data=new char[sData.length()];
		char []cpIn=new char[(Data.length)/2];
		// Sends chString as hex pairs with command 0x41 and reads the reply itself instead of
		// using ReadData.
		char cmd=0x41;
		 for(int e=0;e<sData.length();e++)
		 {
			 Data[e]=sData.charAt(e);
		 }
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
		{
			return 10;
		}
		int i1c,c, I1;
		int []aic=new int[23];

		// The reply is read as exactly 23 chars: 0x02, two count chars, the status pair at 3 and
		// 4, sixteen MAC chars at 5 to 20 and two trailing chars; any other count returns -1.
		i1c=serialbean.ReadPort(23, aic); 
		if(i1c!=23) 	return -1;

		// cpMac is filled before the status is checked, so it is overwritten even when the device
		// reports a failure.
		for (int v=5;v<21;v++){cpMac[v-5]=(char)aic[v];}

		c = (char) aic[3];
		char c1 = (char) aic[4];
		// Status 04 returns 0 and any other status 1, leaving 10 and -1 for send and read
		// failures.
		if((c=='0')&(c1=='4'))  
		{
			I1=0;
		}else
		{
			I1=1;
		}

		// println of a char array prints the MAC chars to standard output.
		System.out.println(cpMac);
		return I1;
	}
	/**
	 * Computes a MAC and returns its 16 chars. Modes 01 to 03 send the data itself, chaining when
	 * it exceeds 240 chars; mode 04 first folds it locally. Any other mode sends nothing and
	 * returns "1". Returns "10" when PinGenerateMAC's send fails and "-1" when it
	 * reports any other failure.
	 */
	public String MACoperation(String sMacMode,String chString)
	{
		char[] cpMac = new char[16];
		String iReturn="";

		if(!sMacMode.equals("01") && !sMacMode.equals("02") && !sMacMode.equals("03") && !sMacMode.equals("04"))
		{
			iReturn="1";
		}
		if(iReturn.equals("1"))
		{
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="MACoperation//error\r\n";
			str+=" sMacMode: "+sMacMode+"  chString: ****";
			str+="  返回值: "+iReturn+"\r\n" +"\r\n";
			WriteLOG(str);
			return iReturn;		
		}

		int nInLen=chString.length();
		// Modes 01 to 03 have the device MAC the data in 240-char pieces and chain them here; iNum
		// rounds up, so 500 chars give 3 pieces.
		if (sMacMode.equals("01") || sMacMode.equals("02") || sMacMode.equals("03")){
			
			int len=120;
			int iNum = nInLen/240;
			int iRet;
			if(nInLen%240!=0)
				iNum=iNum+1;
			
			if (iNum > 1){   //当MAC长度大于240时
				
				// Every piece but the last uses setting 06 01; the last gets the mode's final
				// setting further down.
				caculate("06","01");
					
				char []chStringX, cpData2;
				chStringX = new char[chString.length()];
				for (int y=0;y<chString.length();y++)
					chStringX[y]=chString.charAt(y);
				cpData2 = new char[240];
				for (int i2=0; i2<240; i2++)
					cpData2[i2]=chStringX[i2];
				
				for (int i=0; i < iNum ; i++)
				{
					for (int z1=0;z1<cpMac.length;z1++)
						cpMac[z1]=0;
					
					if (i != iNum-1){
						String cpDa = new String();
						// Zero chars are skipped, so a cleared cpData2 holding a shorter piece
						// sends only that piece's real length.
						for (int ii=0;ii<cpData2.length;ii++)
						{
							if (cpData2[ii]!=0)
								cpDa+=cpData2[ii];
						}
						
						System.out.println(cpDa+"   cpDa3");
						iRet = PinGenerateMAC(cpDa,cpMac);
						if(iRet!=0)	return iRet==10?"10":"-1";
						// cpData2 is cleared before the next piece is built into it, so chars left
						// from a longer piece are not sent.
						for (int ii=0;ii<cpData2.length;ii++)
						{
							cpData2[ii]=0;
						}
						char []cpTemp = new char[16];	
						// The next piece is the last: iTempLen is what remains, 500 - 480 = 20 in
						// the running example.
						if (i+1 == iNum-1){
							int iTempLen=nInLen-  (i+1)*len*2 ;
							// Over 16 chars: the next piece is the MAC XOR its first 16 chars,
							// then its other iTempLen-16 chars, 20 chars in all for the example.
							if (iTempLen >16){
								for (int z=0;z<16;z++)
									cpTemp[z]=chStringX[(i+1)*len*2+z];
								String x;
								String xcpMac = new String(cpMac);
								String xcpTemp = new String(cpTemp);
								x=XOR(xcpMac,xcpTemp);
								for (int x2=0;x2<x.length();x2++)
									cpData2[x2]=x.charAt(x2);
								
								for (int zz=0;zz<iTempLen-16;zz++)
									cpData2[x.length()+zz]=chStringX[(i+1)*len*2+16+zz];
								String f = new String(cpData2);
								System.out.println(f+"   cpData2");
							}else{
								// 16 chars or fewer: cpTemp is zero-padded, so the piece is the
								// MAC XORed with the remaining chars and is always 16 chars long.
								for (int z3=0;z3<iTempLen;z3++)
									cpTemp[z3]=chStringX[(i+1)*len*2+z3];
								String x;
								String xcpMac = new String(cpMac);
								String xcpTemp = new String(cpTemp);
								x=XOR(xcpMac,xcpTemp);
								for (int x2=0;x2<x.length();x2++)
									cpData2[x2]=x.charAt(x2);
							}
						}else{
							// A middle piece is the MAC XOR its first 16 chars, then its other 224
							// chars, 240 in all.
							for (int z4=0;z4<16;z4++)
								cpTemp[z4]=chStringX[(i+1)*len*2+z4];
							String x;
							String xcpMac = new String(cpMac);
							String xcpTemp = new String(cpTemp);
							x=XOR(xcpMac,xcpTemp);
							for (int x2=0;x2<x.length();x2++)
								cpData2[x2]=x.charAt(x2);
							for (int z5=0;z5<224;z5++)
								cpData2[x.length()+z5]=chStringX[(i+1)*len*2+16+z5];
						}//if 1
					}else{
						// For the last piece mode 02 switches to 06 05 and mode 03 to 06 04, while
						// mode 01 keeps 06 01.
						if (sMacMode.equals("02"))
							caculate("06","05");
						else if (sMacMode.equals("03"))
							caculate("06","04");

						for (int z1=0;z1<cpMac.length;z1++)
							cpMac[z1]=0;

						String cpDa = new String();
						for (int ii=0;ii<cpData2.length;ii++)
						{
							if (cpData2[ii]!=0)
								cpDa+=cpData2[ii];
						}
						iRet = PinGenerateMAC(cpDa,cpMac);
						if(iRet!=0)	return iRet==10?"10":"-1";

					}//if
				}//for

			}else{
				// A single piece is sent as is after the mode's one setting; empty input also
				// takes this path, with iNum 0.
				if (sMacMode.equals("01"))
					caculate("06","01");
				if (sMacMode.equals("02"))
					caculate("06","05");
				else if (sMacMode.equals("03"))
					caculate("06","04");

				iRet = PinGenerateMAC(chString,cpMac);
				if(iRet!=0)	return iRet==10?"10":"-1";

			}//if




		}else if (sMacMode.equals("04")){
			char []chStringY, cpTmp;
			// Mode 04 pads with '0' chars to a multiple of 16: 20 chars get 4, making 32.
			int a=nInLen%16;
			if (a!=0) a=16-a;
			chStringY = new char[chString.length()+a];
			for (int aaa=0;aaa<chString.length();aaa++)
				chStringY[aaa]=chString.charAt(aaa);
			if(nInLen%16!=0)
			{
				while(nInLen%16 != 0)
				{
					chStringY[nInLen++]='0';
					String s = new String(chStringY);
					chString=s;
				}
				System.out.println(nInLen);
			}

			// Folds the data by XORing its 16-char groups one after another, starting from sixteen
			// '0' chars, which XOR leaves unchanged; for 32 chars the result is group 1 XOR group
			// 2. Only this 16-char fold goes to the device, after setting 06 03.
			cpTmp = new char[16];
			for (int qq=0;qq<16;qq++){
				cpTmp[qq]='0';
			}
			// nInLen is a multiple of 16 by now, so (nInLen+1)/16 is the group count: 32 gives 2.
			for (int i=0;i< (nInLen+1)/16 ;i++){
				
				char []cpOut,b1,b4 ;
				cpOut = new char[16];
				b1 = new char[chString.length()];
				b4 = new char[16];
				String b;
				for (int b2=0;b2<chString.length();b2++)
					b1[b2]=chString.charAt(b2);
				for (int b3=16*i;b3<16*(i+1);b3++)
					b4[b3-16*i]=b1[b3];
				b = new String(b4);

				String x;
				String xcpTmp = new String(cpTmp);
				x=XOR(xcpTmp, b);
				for (int x2=0;x2<x.length();x2++)
					cpOut[x2]=x.charAt(x2);
				
				for (int qqq=0;qqq<16;qqq++){
					cpTmp[qqq]=cpOut[qqq];
				}
			}
			String scpTmp = new String(cpTmp);
			System.out.println(scpTmp);
			if (sMacMode.equals("04"))
				caculate("06","03");
			int iRet = PinGenerateMAC(scpTmp,cpMac);
			if(iRet!=0)	return iRet==10?"10":"-1";


		}
		String sz=new String(cpMac);		 

		String sTime=Time();
		String str = sTime+"\r\n";
		str+="MACoperation\r\n";
		str+="sMacMode: "+sMacMode+"  chString: ****";
		str+="  返回值: "+sz+"\r\n" +"\r\n";
		WriteLOG(str);
		return sz;
	}
	//-----------------------------------------------------------------------------------------
	public String OpenKeyBoard(String sCtlValue)
	{
		String s;
		// sCtlValue is sent as hex pairs with command 0x45; its content is not checked.
		String sData = sCtlValue;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x45;
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);

		String sTime=Time();
		String str = sTime+"\r\n";
		str+="OpenKeyBoard\r\n";
		str+="sCtlValue: "+sCtlValue;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//------------------------------------------------------
	public String Initialization(String sVerify)
	{
		// sVerify is sent as hex pairs with command 0x31.
		String s;
		String sData = sVerify;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x31;
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);

		String sTime=Time();
		String str = sTime+"\r\n";
		str+="Initialization\r\n";
		str+="sVerify: "+sVerify;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//------------------------------------------------------
	public String ActiveWorkKey(String sMNumber,String sWNumber)
	{
		String s;
		// The two key numbers are joined and sent as hex pairs with command 0x43: "01" and "02"
		// become bytes 0x01, 0x02.
		String sData = sMNumber+sWNumber;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x43;
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="ActiveWorkKey\r\n";
		str+="sMNumber: "+sMNumber+"  sWNumber: "+sWNumber;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//--------------------------------------------------------------
	public String caculate(String pValue,String kValue)
	{
		String s;
		// Sends a two-field setting with command 0x46: "07" and "11" become bytes 0x07, 0x11. The
		// key, encryption and MAC methods call it before their main command and ignore what it
		// returns, so a failed setting does not stop them; each call writes its own log entry.
		String sData = pValue+kValue;
		char[] Data =  new char[sData.length()];
		char[] cpIn = new char[(Data.length)/2];
		char cmd=0x46;
		for(int e=0;e<sData.length();e++)
		{
			Data[e]=sData.charAt(e);
		}
		for(int i=0;i<Data.length/2;i++)
		{
			cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
		}
		this.Communication(cmd, cpIn);
		if(iSendLen<=0)
			return "10";
		s=ReadData(3000);
		String sTime=Time();
		String str = sTime+"\r\n";
		str+="caculate\r\n";
		str+="pValue: "+pValue+"  kValue: "+kValue;
		str+="  返回值: "+s+"\r\n" +"\r\n";
		WriteLOG(str);
		return s; 
	}
	//--------------------------------------------------------------
	public String Time()
	{ 
		Date  date = new Date();
		// Timestamp for log entries, in the default time zone, to the minute.
		SimpleDateFormat format  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String      sz_date = format.format(date); 
		return  sz_date ;
	}
	//-----------------------------------------------------------------------------------------------
	public static void writeLog(String FileName, byte[] log, int start, int len)
    {	
    	
        // Appends len bytes of log from start to FileName, creating the file if needed. Every
        // exception is swallowed: if the open fails, os stays null and the NullPointerException
        // from the close is caught too, so logging never throws.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(FileName, true);
            os.write(log, start, len);
        } catch (Exception e) {
        }
        try {
            os.close();
        } catch (Exception e) {
        }


    }

    //---------------------------------------------------------------------------------------------------------------------------------------
    public void SPlit(char []ac,char []aa,int m)   //writes each char of ac from index m as two hex digits into aa, starting at index m
    {
        // aa must hold m + 2*(ac.length - m) chars, and aa[0] to aa[m-1] are left for the caller:
        // with m 1 and a 4-char ac that is 7 chars.
        int n=m;
        char []chaifen = new char[2];
        for(int e=n;e<ac.length;e++)
        {
            char c=ac[e];
            this.HexToAsciibuf(c, chaifen);
           
            aa[n++]=chaifen[0];
            aa[n++]=chaifen[1];
      
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------------
	 public void Communication(char cmd,char []cpIn)
		{
		 
			// Frame: 0x02, the byte count cpIn.length+1 for data plus command, the command, the
			// data and a BCC. Only the 0x02 goes out raw and every later byte as two hex chars, so
			// aa is 2*ac.length-1 long. With no data and command 0x30 the BCC is 0x01^0x30 = 0x31
			// and aa is 0x02, '0','1','3','0','3','1'.
			char []ac = new char[cpIn.length+4];
			char []Bcc=new char[6];
			char []aa = new char[ac.length*2-1];
			ac[0]=0x02;
			// HexToAsciibuf keeps only the low byte, so a count above 255 loses its high bits on
			// the wire.
			ac[1]=(char)(cpIn.length+1);
			ac[2]=cmd;
			for(int i=0;i<cpIn.length;i++)
			{
				ac[i+3]=cpIn[i];
			}
			// The BCC is the XOR of count, command and data; ac's last entry is still 0 here, so
			// including it in the loop changes nothing.
			for(int w1=1;w1<ac.length;w1++)
			{
				Bcc[0]^=ac[w1];
			}
			ac[cpIn.length+3]=Bcc[0];
			aa[0]=ac[0];
			this.SPlit(ac, aa, 1);
			// Every command method checks iSendLen right after this call; zero or less is reported
			// as "10".
			iSendLen = serialbean.WriteChar(aa, aa.length);
		}
	 //-----------------------------------------------------------------------------------------------------------
	 public String DownLoadMasterKey(String sMknumber,String sMkvalue,String sFormerMK,String Verify)
 	{
			String s;
			String sData = sMknumber+sMkvalue;
			char[] Data =  new char[sData.length()];
			char[] cpIn = new char[(Data.length)/2];
			char cmd=0x32;
			String iReturn="";
			for(int e=0;e<sData.length();e++)
			{
				Data[e]=sData.charAt(e);
			}
			for(int i=0;i<Data.length/2;i++)
			{
				cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
			}
			// cpIn[0], the master key number, must be 0x00 to 0x0F or 0x40 to 0x4F, and the key
			// value 16, 32 or 48 hex chars.
			if((cpIn[0]>0x0f && 0x40>cpIn[0]) || cpIn[0]>0x4f || cpIn[0]<0x00)
			{
				iReturn="1";
			}
			if(sMkvalue.length()!= 16 && sMkvalue.length() != 32 && sMkvalue.length() != 48)
			{
				iReturn="1";
			}
			if(!(Verify.equals("0")) && !(Verify.equals("1")))
			{
				iReturn="1";
			}
			// As in DownLoadWorkKey, this setting and the Verify setting are sent before iReturn
			// is tested, so they go out even when the call then returns 1.
			if(sFormerMK.equals("01"))
			{
				caculate("00","20");
			}
			else if(sFormerMK.equals("02"))
			{
				caculate("00","30");
			}
			else if(sFormerMK.equals("03"))
			{
				caculate("00","30");
			}
			else
			{
				iReturn="1";
			}
			if(Verify.equals("1"))
			{
				caculate("05","05");
			}
			else if(Verify.equals("0"))
			{
				caculate("05","04");
			}
			if(iReturn.equals("1"))
			{
				String sTime=Time();
				String str = sTime+"\r\n";
				str+="DownLoadMK//error\r\n";
				str+="sMknumber: "+sMknumber+"  sMkvalue: ****"+"  sFormerMK: "+sFormerMK;
				str+="  返回值: "+iReturn+"\r\n" +"\r\n";
				WriteLOG(str);
				return iReturn;		
			}
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			s=ReadData(3000);
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="DownLoadMK\r\n";
			str+="sMknumber: "+sMknumber+"  sMkvalue: ****"+"  sFormerMK: "+sFormerMK;
			str+="  返回值: "+s+"\r\n" +"\r\n";
			WriteLOG(str);
			return s; 
	 }
	 //---------------------------------------------------------------------------------------------------------------------------------
	 public static void WriteLOG(String str)
		{
		    // The log is TEST.txt in the user's home folder, written in the default charset.
		    String s3 =java.lang.System.getProperty("user.home");
		    s3 = s3+java.io.File.separator+"TEST.txt";

			byte[] by=str.getBytes();
		     
		    writeLog(s3,by,0,by.length);
		}
	 //---------------------------------------------------------------------------------------------------------------------------------
	 public String ReadVersion()
		{
			String s;
			char []cpIn =new char[0];
			char cmd=0x30;
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
           // The reply is read as exactly 59 chars: 0x02, two count chars, the status pair at 3
           // and 4, 32 hex chars at 5 to 36, 20 chars at 37 to 56 and two trailing chars.
           int[]  aic=new int[59];
           int i1=serialbean.ReadPort(59, aic); 
            if(i1!=59)
                return "-1";            
            char cO=(char)aic[3];
            char cK=(char)aic[4];
            s=ERROR(cO, cK);
            
            if(s.equals("Success"))
            {
            	char[]ai=new char[32];
            	   for(int i=5;i<37;i++)
                   {
                   	 ai[i-5]=(char)aic[i];		   
                   }
            	   char[]c2=new char[16];
            	   // The 32 hex chars become 16 decoded chars and the next 20 are kept as sent;
            	   // the result joins them, 36 chars in all.
            	   for(int yy=0;yy<ai.length/2;yy++)
   				{
   				    char c=ai[2*yy];
   				    char c1=ai[2*yy+1];
   				    char ii=TwoAsciiToHex(c, c1);
   				    c2[yy]=ii;
    			}
            	  char[] c3=new char[20];
            	   for(int y=37;y<57;y++)
                   {
                   	 c3[y-37]=(char)aic[y];		   
                   }
            	  String s1=new String(c2);
            	  String s2=new String(c3);
            	  String sTime=Time();
           		  String str = sTime+"\r\n";
           		  str+="ReadVersion\r\n";
           		  str+="  返回值: "+s1+s2+"\r\n" +"\r\n";
           		  WriteLOG(str);
            	  return s1+s2;          	           	            	 
            }	 
            String sTime=Time();
      	    String str = sTime+"\r\n";
            str+="ReadVersion\\error\r\n";
      		str+="  返回值: "+s+"\r\n" +"\r\n";
      		WriteLOG(str);
             return s;		
		}
	 //-----------------------------------------------------------------------------------------------------------------
	 public String toHexString(byte bytes[])
     {
         String s = "";
       
         for(int i = 0; i < bytes.length; i++)
         {
             // Integer.toHexString sign-extends negative bytes, so only the last two digits are
             // kept and a single digit gets a leading 0: -1 gives "ffffffff" then "ff", 10 gives
             // "a" then "0a"; everything is uppercased at the end.
             String s1 = Integer.toHexString(bytes[i]);
            
             if(s1.length() > 2)
                 s1 = s1.substring(s1.length() - 2);
             if(s1.length() < 2)
                 s1 = "0" + s1;
             s = s + s1;
         }

         return s.toUpperCase();
     }
	 //-----------------------------------------------------------------------------------------------------------------
	 public String LoadCardNumber(String sCardNumber)
		{
			String s;
			String sData = sCardNumber;
			char[] Data =  new char[sData.length()];
			char[] cpIn = new char[(Data.length)];
			char cmd=0x34;
			String iReturn="";
			// Unlike most commands, the card number is sent as its own chars, not hex-decoded,
			// with command 0x34, and must be 10 or 12 chars long.
			for(int i=0;i<sData.length();i++)
			{
				cpIn[i]=sData.charAt(i);
			}
			if((sCardNumber.length()!= 12 && sCardNumber.length() != 10 ) || sCardNumber.length()==0)
			{
				iReturn="1";
			}
			if(iReturn.equals("1"))
			{
				String s2=Time();
				String str = s2+"\r\n";
				str+="LoadCardNumber//error\r\n";
				str+="sCardNumber: ****";
				str+="  返回值: "+iReturn+"\r\n" +"\r\n";
				WriteLOG(str);
				return iReturn;		
			}
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			s=ReadData(3000);
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="LoadCardNumber\r\n";
			str+="sCardNumber: ****";
			str+="  返回值: "+s+"\r\n" +"\r\n";
			WriteLOG(str);
			return s; 
		}
	 //----------------------------------------------------------------------------------------------------------
	 public String LoadTerminate(String sTerminaterNumber)
		{
			String s;
			String sData = sTerminaterNumber;
			char[] Data =  new char[sData.length()];
			char[] cpIn = new char[(Data.length)/2];
			char cmd=0x38;
			String iReturn="";
			// Accepts 16 hex chars, sent as 8 bytes with command 0x38, or an empty string, sent as
			// a frame with no data.
			if(sTerminaterNumber.length()!= 16 && sTerminaterNumber.length() != 0)
			{
				iReturn="1";
			}
			if(iReturn.equals("1"))
			{
				String s2=Time();
				String str = s2+"\r\n";
				str+="LoadTerminate//error\r\n";
				str+="sTerminaterNumber: "+sTerminaterNumber;
				str+="  返回值: "+iReturn+"\r\n" +"\r\n";
				WriteLOG(str);
				return iReturn;		
			}
			for(int e=0;e<sData.length();e++)
			{
				Data[e]=sData.charAt(e);
			}
			for(int i=0;i<Data.length/2;i++)
			{
				cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
			}		
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			s=ReadData(3000);
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="LoadTerminate\r\n";
			str+="sTerminaterNumber: "+sTerminaterNumber;
			str+="  返回值: "+s+"\r\n" +"\r\n";
			WriteLOG(str);
			return s; 
		}
	 //----------------------------------------------------------------------------------------------------------------------
	 public String SetCustomerMessage(String CustomerMessage)
		{
			String s;
			String sData = CustomerMessage;
			char[] Data =  new char[sData.length()];
			char[] cpIn = new char[(Data.length)/2];
			char cmd=0x3E;
			String iReturn="";
			// Accepts 100 hex chars, sent as 50 bytes with command 0x3E, or an empty string, sent
			// with no data; the chars themselves are not checked.
			if(CustomerMessage.length()!= 100 && CustomerMessage.length() != 0)
			{
				iReturn="1";
			}
			if(iReturn.equals("1"))
			{
				String sTime=Time();
				String str = sTime+"\r\n";
				str+="SetCustomerMessage//error\r\n";
				str+="CustomerMessage: "+CustomerMessage;
				str+="  返回值: "+iReturn+"\r\n" +"\r\n";
				WriteLOG(str);
				return iReturn;		
			}
			for(int e=0;e<sData.length();e++)
			{
				Data[e]=sData.charAt(e);
			}
			for(int i=0;i<Data.length/2;i++)
			{
				cpIn[i]=TwoAsciiToHex(Data[2*i],Data[2*i+1]);
			}
			this.Communication(cmd, cpIn);
			if(iSendLen<=0)
				return "10";
			s=ReadData(3000);
			String sTime=Time();
			String str = sTime+"\r\n";
			str+="SetCustomerMessage\r\n";
			str+="CustomerMessage: "+CustomerMessage;
			str+="  返回值: "+s+"\r\n" +"\r\n";
			WriteLOG(str);
			return s; 
		}
	 //---------------------------------------------------------------------------------------------------------------
	 public String XOR(String sData,String sCardNumber){
		// XORs two hex strings byte by byte and returns uppercase hex as long as the longer input,
		// rounded down to even: XOR("0F","F0") is "FF".
		int len = 8;
		if (sCardNumber.length() > sData.length()) 
			len = sCardNumber.length()/2;
		else if (sData.length() >= sCardNumber.length() ) 
			len = sData.length()/2;

		// Both inputs are copied into zeroed arrays of that length; TwoAsciiToHex reads the zero
		// chars as 0, so the shorter input acts as if padded on the right with 00 bytes and the
		// longer one's extra bytes pass through unchanged.
		char Sdata[]=new char[len*2];

		for (int i=0;i<sData.length();i++)
			Sdata[i]=sData.charAt(i);       	

		char ScardNumber[]=new char[len*2];

		for (int i=0;i<sCardNumber.length();i++)
			ScardNumber[i]=sCardNumber.charAt(i);

		char []acc=new char[len];
		char c3,c4;

		for (int l=0;l<len;l++){
			c3=TwoAsciiToHex(Sdata[2*l], Sdata[2*l+1]);  
			c4=TwoAsciiToHex(ScardNumber[2*l], ScardNumber[2*l+1]);

			acc[l] = (char)(c3 ^ c4);
		}

		char []aic=new char[len*2];
		this.SPlit(acc, aic,0);
		String s=new String(aic);
		return s;
	}
}
