import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ccb.device.IDevice;
import ccb.device.zt.ZtMpad;

/** The applet's calls as the bank page makes them: zttest, ZtMpad and COM3, with stubs/PinPad.java on its other end. */
public class zttestTest {
	static final String PIN = "4321", TRACK2 = "6217009876543210=2812", TRACK3 = "996217009876543210=0000?";
	/**
	 * 16 hex chars is an 8-byte single DES key, 32 a 16-byte triple DES key; DES_KEY also serves
	 * as one 8-byte block of data.
	 */
	static final String DES_KEY = "0123456789ABCDEF", TDES_KEY = "0123456789ABCDEFFEDCBA9876543210";
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static Process pinPad;
	static Path home;
	static zttest page;

	@BeforeClass
	public static void startPinPad() throws Exception {
		home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		Path com3 = Path.of("COM3");
		Files.deleteIfExists(com3);
		pinPad = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/PinPad.java", PIN, TRACK2, TRACK3).redirectErrorStream(true)
				.redirectOutput(new File("target/pinpad.log")).start();
		while (!Files.exists(com3))
			Thread.sleep(100);
		page = new zttest();
		page.init();
		assertEquals("Success", page.OpenPort("0"));
	}

	@AfterClass
	public static void stopPinPad() throws Exception {
		page.ClosePort();
		pinPad.destroy();
		pinPad.waitFor();
	}

	/** Loads key as master key 01 and work key 01 under it, and activates that work key. */
	static void useKey(String key) {
		assertEquals("Success", page.DownLoadMasterKey("01", key, "01", "0"));
		assertEquals("Success", page.DownLoadWorkKey("01", "01", key, "01", "0"));
		assertEquals("Success", page.ActiveWorkKey("01", "01"));
	}

	/** DES for a 16-char key, triple DES for 32; CBC with a zero IV, or ECB. */
	static String des(String key, boolean cbc, int mode, String hex) throws Exception {
		String alg = key.length() == 16 ? "DES" : "DESede";
		byte[] k = HEX.parseHex(key.length() == 32 ? key + key.substring(0, 16) : key);
		Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
		if (cbc)
			c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
		else
			c.init(mode, new SecretKeySpec(k, alg));
		return HEX.formatHex(c.doFinal(HEX.parseHex(hex)));
	}

	/** 512 hex chars: three blocks of 240, 240 and 32 for the pin pad. */
	static String longData() {
		// Block i is i times the constant, kept to 64 bits; i=1 gives 0123456789ABCDEF, and 32
		// blocks of 16 chars make 512.
		String data = "";
		for (long i = 1; i <= 32; i++)
			data += String.format("%016X", i * 0x0123456789ABCDEFL);
		return data;
	}

	@Test
	public void openPortAnswersFourForNoSuchPortThenOpensCom3() {
		assertEquals("Success", page.ClosePort());
		assertEquals("-4", page.OpenPort("9", "19200"));
		assertEquals("Success", page.OpenPort("3", "9600"));
	}

	@Test
	public void openPortZeroProbesForThePinPad() {
		page.ClosePort();
		// Clearing the remembered port forces OpenPort("0") to probe again, and it must find COM3.
		zttest.pinpad = null;
		assertEquals("Success", page.OpenPort("0"));
		assertEquals("3", zttest.pinpad);
	}

	@Test
	public void closedPortOpensAgainThroughIDevice() throws Exception {
		// Builds a second ZtMpad and closes the shared port; it reopens for the rest. Mode "00" is
		// checked against ECB.
		IDevice device = new ZtMpad();
		assertEquals("Success", device.ClosePort());
		assertEquals("Success", device.OpenPort());
		useKey(DES_KEY);
		String cipher = des(DES_KEY, false, Cipher.ENCRYPT_MODE, "1122334455667788");
		assertEquals(cipher, device.DataEncrypt("1122334455667788", "00"));
		assertEquals("1122334455667788", device.DataUnEncrypt(cipher, "00"));
	}

	@Test
	public void readVersion() {
		assertEquals("PINPAD-STANDIN01" + "12345678901234567890", page.ReadVersion());
	}

	@Test
	public void initializationForgetsTheKeys() {
		useKey(DES_KEY);
		assertEquals("Success", page.Initialization("00"));
		assertEquals("error1", page.ActiveWorkKey("01", "01"));
	}

	@Test
	public void settingsAndMessagesAreAnswered() {
		assertEquals("Success", page.caculate("07", "11"));
		assertEquals("Success", page.OpenKeyBoard("02"));
		assertEquals("Success", page.LoadTerminate("0123456789ABCDEF"));
		assertEquals("Success", page.SetCustomerMessage(""));
		assertEquals("Success", page.Authentication("01", TDES_KEY));
		assertEquals("Success", page.ShowMessage("Thank you"));
		assertEquals("Success", page.ShowData("01", "02", "hello"));
	}

	@Test
	public void activeWorkKeyNeverLoadedIsRefused() {
		useKey(DES_KEY);
		assertEquals("error1", page.ActiveWorkKey("01", "0F"));
	}

	@Test
	public void dataEncryptEcbAndCbcAcrossBlocks() throws Exception {
		useKey(TDES_KEY);
		// Mode "00" matches ECB and "01" CBC; the CBC case passes only if chaining carries across
		// all three blocks sent to the pin pad.
		assertEquals(des(TDES_KEY, false, Cipher.ENCRYPT_MODE, DES_KEY), page.DataEncrypt(DES_KEY, "00", "01"));
		assertEquals(des(TDES_KEY, true, Cipher.ENCRYPT_MODE, longData()), page.DataEncrypt(longData(), "01", "01"));
		page.Initialization("00");
		assertEquals("error1", page.DataEncrypt(longData(), "00", "01"));
	}

	@Test
	public void dataUnEncryptCbcAcrossBlocks() throws Exception {
		useKey(TDES_KEY);
		assertEquals(longData(), page.DataUnEncrypt(des(TDES_KEY, true, Cipher.ENCRYPT_MODE, longData()), "01", "01"));
		page.Initialization("00");
		assertEquals("error1", page.DataUnEncrypt(longData(), "01", "01"));
	}

	@Test(timeout = 20000)
	public void macChainedOverChunksAndFolded() throws Exception {
		useKey(DES_KEY);
		// 500 chars padded with 12 zeros make 256 bytes; the MAC is the last 8 bytes of one CBC
		// pass.
		String data = longData().substring(0, 500), whole = des(DES_KEY, true, Cipher.ENCRYPT_MODE, data + "000000000000");
		assertEquals(whole.substring(whole.length() - 16), page.MACoperation("01", data));
		// With "04", the 9 bytes fold into one block: 01 XOR 12 gives 1323456789ABCDEF, then ECB.
		String folded = String.format("%016X", Long.parseUnsignedLong(DES_KEY, 16) ^ 0x1200000000000000L);
		assertEquals(des(DES_KEY, false, Cipher.ENCRYPT_MODE, folded), page.MACoperation("04", DES_KEY + "12"));
		page.Initialization("00");
		assertEquals("-1", page.MACoperation("01", DES_KEY));
	}

	@Test
	public void pinEntryTypesOneStarADigitThenEnter() {
		assertEquals("Success", page.ZTEPPEnablePinPress("04", "30"));
		for (int i = 0; i < PIN.length(); i++)
			assertEquals('*', page.PinReadPin());
		assertEquals(0x0D, page.PinReadPin());
	}

	@Test
	public void readPinGivesThePinBlockForTheCard() throws Exception {
		useKey(TDES_KEY);
		assertEquals("Success", page.LoadCardNumber("123456789012"));
		assertEquals("Success", page.StartInputPin("04", "01", "00", "01", "30"));
		// Drains the typed characters until Enter.
		while (page.PinReadPin() != 0x0D)
			;
		// PIN field 044321FFFFFFFFFF XOR card field 0000123456789012 gives 044333CBA9876FED,
		// encrypted in ECB.
		String block = String.format("%016X", 0x044321FFFFFFFFFFL ^ 0x0000123456789012L);
		assertEquals(des(TDES_KEY, false, Cipher.ENCRYPT_MODE, block), page.ReadPin());
	}

	@Test(timeout = 20000)
	public void readCardDataShowsBothTracks() {
		// Each track follows its length: Data2Length:21, then Data3Length:24.
		assertEquals("\u72b6\u6001:0\n" + "Data2Length:" + TRACK2.length() + "  Data2:" + TRACK2 + "\n"
				+ "Data3Length:" + TRACK3.length() + "  Data3:" + TRACK3 + "\n", page.ReadCardData());
	}

	@Test
	public void xorOfTwoHexStrings() {
		assertEquals("FF", page.XOR("0F", "F0"));
	}

	@Test
	public void badInputAnswersOne() {
		// Examples out of range: slot 20, a 14-char key, length code 04, an 11-digit card number,
		// a 61-char message.
		assertEquals("1", page.DownLoadMasterKey("20", DES_KEY, "01", "0"));
		assertEquals("1", page.DownLoadMasterKey("01", "0123456789ABCD", "01", "0"));
		assertEquals("1", page.DownLoadMasterKey("01", DES_KEY, "04", "0"));
		assertEquals("1", page.DownLoadWorkKey("01", "20", DES_KEY, "01", "0"));
		assertEquals("1", page.DownLoadWorkKey("01", "01", DES_KEY, "01", "2"));
		assertEquals("1", page.DataEncrypt("0123456789ABCD", "00", "01"));
		assertEquals("1", page.DataUnEncrypt(DES_KEY, "02", "01"));
		assertEquals("1", page.LoadCardNumber("12345678901"));
		assertEquals("1", page.LoadTerminate("0123456789ABCDE"));
		assertEquals("1", page.SetCustomerMessage("00"));
		assertEquals("1", page.Authentication("01", DES_KEY));
		assertEquals("1", page.ShowMessage(""));
		assertEquals("1", page.ShowMessage("x".repeat(61)));
		assertEquals("1", page.MACoperation("05", DES_KEY));
	}

	@Test
	public void eachCommandIsLoggedInTheUsersHome() throws Exception {
		page.ShowMessage("log me");
		// Each entry is the command name, CRLF, then its data after "SData: ".
		assertTrue(Files.readString(home.resolve("TEST.txt")).contains("ShowMessage\r\nSData: log me"));
	}
}
