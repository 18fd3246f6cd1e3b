// Pin pad stand-in: not the device, a plain replacement for it so that ZtMpad can run here.
// It links a pseudo-terminal as COM3 in the working folder with socat (Debian's package) and
// answers ZtMpad's commands on it, keeping keys, settings and loaded values in memory.
// Start it from the project's root: java stubs/PinPad.java [pin] [track2] [track3]
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinPad {
	static String pin = "123456", track2 = "6217001234567890123=49121010000", track3 = "996217001234567890123=1561560000";
	static final byte[] NONE = new byte[0];
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static Map<String, byte[]> keys = new HashMap<>();      // "M<mk>" master keys, "W<mk>,<wk>" work keys
	static Map<Integer, byte[]> loaded = new HashMap<>();   // by command: card number, terminal number, message
	static Map<Integer, Integer> settings = new HashMap<>(); // caculate's P -> K
	static byte[] active;
	static OutputStream out;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) pin = args[0];
		if (args.length > 1) track2 = args[1];
		if (args.length > 2) track3 = args[2];
		Path com = Path.of("COM3"), pad = Files.createTempDirectory("pinpad").resolve("pad");
		Files.deleteIfExists(com);
		Process socat = new ProcessBuilder("socat", "pty,link=" + com + ",raw,echo=0", "pty,link=" + pad + ",raw,echo=0")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!Files.exists(com) || !Files.exists(pad))
			Thread.sleep(50);
		InputStream in = new FileInputStream(pad.toFile());
		out = new FileOutputStream(pad.toFile());
		System.out.println("pin pad stand-in on COM3");
		for (int c; (c = in.read()) >= 0;) {
			if (c == 0x1B && in.read() == 0x42 && in.read() == 0x5D)
				swipeCard();
			if (c != 0x02)
				continue;
			// LEN, CMD, DATA..., BCC as hex pairs; LEN counts CMD and DATA.
			byte[] frame = new byte[hex(in)];
			int bcc = frame.length;
			for (int i = 0; i < frame.length; i++)
				bcc ^= (frame[i] = (byte) hex(in)) & 0xFF;
			if (hex(in) != bcc) {
				reply(null);
				continue;
			}
			int cmd = frame[0] & 0xFF;
			byte[] d = Arrays.copyOfRange(frame, 1, frame.length);
			try {
				reply(answer(cmd, d));
			} catch (Exception e) {
				reply(null);
			}
			if (cmd == 0x35) { // the customer types the PIN and presses Enter
				out.write(("*".repeat(pin.length()) + "\r").getBytes());
				out.flush();
			}
		}
	}

	/** The payload of the reply to cmd, or null for an error status. */
	static byte[] answer(int cmd, byte[] d) throws Exception {
		switch (cmd) {
		case 0x30:
			return join("PINPAD-STANDIN01".getBytes(), HEX.parseHex("12345678901234567890"));
		case 0x31:
			keys.clear();
			loaded.clear();
			settings.clear();
			active = null;
			return NONE;
		case 0x32:
			keys.put("M" + d[0], Arrays.copyOfRange(d, 1, d.length));
			return NONE;
		case 0x33:
			keys.put("W" + d[0] + "," + d[1], Arrays.copyOfRange(d, 2, d.length));
			return NONE;
		case 0x43:
			active = keys.get("W" + d[0] + "," + d[1]);
			return active == null ? null : NONE;
		case 0x46:
			settings.put((int) d[0], (int) d[1]);
			return NONE;
		case 0x36:
		case 0x37:
			return des(cmd == 0x36 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					(settings.getOrDefault(7, 0) & 0xF) == 1, d);
		case 0x41: { // CBC-MAC: the last block, data padded with zero bytes
			byte[] c = des(Cipher.ENCRYPT_MODE, true, Arrays.copyOf(d, (d.length + 7) / 8 * 8));
			return Arrays.copyOfRange(c, c.length - 8, c.length);
		}
		case 0x34:
		case 0x38:
		case 0x3E:
			loaded.put(cmd, d);
			return NONE;
		case 0x39:
			System.out.println("display " + d[0] + "," + d[1] + ": " + new String(d, 2, d.length - 2));
			return NONE;
		case 0x7F:
			System.out.println("display: " + new String(d));
			return NONE;
		case 0x35:
		case 0x40:
		case 0x45:
			return NONE;
		case 0x42: {
			String block = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
			String card = "0000000000000000" + new String(loaded.getOrDefault(0x34, NONE));
			byte[] p = HEX.parseHex(block), a = HEX.parseHex(card.substring(card.length() - 16));
			for (int i = 0; i < 8; i++)
				p[i] ^= a[i];
			return join(des(Cipher.ENCRYPT_MODE, false, p), new byte[5]);
		}
		default:
			return null;
		}
	}

	/** DES for an 8-byte active key, triple DES for 16 or 24 bytes; CBC with a zero IV, or ECB. */
	static byte[] des(int mode, boolean cbc, byte[] data) throws Exception {
		String alg = active.length == 8 ? "DES" : "DESede";
		byte[] k = active.length == 16 ? join(active, Arrays.copyOf(active, 8)) : active;
		Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
		if (cbc)
			c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
		else
			c.init(mode, new SecretKeySpec(k, alg));
		return c.doFinal(data);
	}

	/** Answers the raw card read: 1B 73, track 2, 41 and track 3, then 3F 1C. */
	static void swipeCard() throws Exception {
		String t = track2 + (track3.isEmpty() ? "" : "A" + track3);
		out.write(join(new byte[] { 0x1B, 0x73 }, t.getBytes(), new byte[] { 0x3F, 0x1C }));
		out.flush();
	}

	/** 0x02, then LEN, STATUS (04 success, 15 error), the payload and BCC as hex pairs. */
	static void reply(byte[] payload) throws Exception {
		byte[] r = join(new byte[] { 0, payload == null ? (byte) 0x15 : 0x04 }, payload == null ? NONE : payload, new byte[1]);
		r[0] = (byte) (r.length - 2); // LEN counts STATUS and the payload
		for (int i = 0; i < r.length - 1; i++)
			r[r.length - 1] ^= r[i]; // BCC
		out.write(("\u0002" + HEX.formatHex(r)).getBytes());
		out.flush();
	}

	static int hex(InputStream in) throws Exception {
		return HexFormat.fromHexDigits("" + (char) in.read() + (char) in.read());
	}

	static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}
}
