import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas of the game: sound playback, resource decryption and integrity checks.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GloftWOBL midlet2;
	public static long frameTime;
	public static boolean musicStarted;
	public static int generation;
	public static boolean hasSave;
	public static boolean touchActive;
	public static int gameState;
	public static int subState;
	public static int nextState;

	static Player player2;

	/** Raw data of the sound clips. */
	static byte[][] bossFrames;

	/** The index of the clip that was playing when playback was paused. */
	static int bossIndex;

	/** The index of the clip that is being played, -1 for none. */
	static int bossSlot;

	/** The amount of times the current clip should be repeated. */
	static int bossState;

	/** Is playback paused. */
	static boolean isBossAlive;

	private static String[] resourceNames;
	private static byte[] data;
	private int frameInterval;
	private long endTime;
	private static long checkOffset;
	private static MIDlet midlet;
	private Image image;
	private byte loadStep = 2;
	private final byte[] sbox = new byte[256];
	private int frameTicks;
	private int phase;
	private int h0;
	private int h1;
	private int h2;
	private int frameCounter;
	private int h4;
	private long byteCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] words;
	private static int mode;
	private static int expectedHash4 = 1258532238;
	private static int expectedHash8 = -353283240;
	private static long expectedHash13 = 154875313;

	static void playSound(int id, int repeatCount) {
		/* Play the new clip. */
		try {
			/* Only play sounds if the sound is on and playback is not paused. */
			if (isBossAlive || !musicStarted) {
				return;
			}
			/* Only play hardcoded sounds. */
			if (id < 0 || id >= 7) {
				return;
			}
			/* The clip is already playing. */
			if (bossSlot == id && isPlaying()) {
				return;
			}
			stopPlayer(bossSlot);
			String type = "audio/midi";
			// The first four bytes pick the MIME type, and anything unmatched is played as MIDI.
			// Each clip needs at least four bytes.
			if (bossFrames[id][0] == 0x4d && bossFrames[id][1] == 0x54 && bossFrames[id][2] == 0x68 && bossFrames[id][3] == 0x64) {
				type = "audio/midi";
			} else if (bossFrames[id][0] == 0x52 && bossFrames[id][1] == 0x49 && bossFrames[id][2] == 0x46 && bossFrames[id][3] == 0x46) {
				type = "audio/x-wav";
			} else if (bossFrames[id][0] == 0x23 && bossFrames[id][1] == 0x21 && bossFrames[id][2] == 0x41 && bossFrames[id][3] == 0x4d) {
				type = "audio/amr";
			} else if (bossFrames[id][0] == 0x4d && bossFrames[id][1] == 0x4d && bossFrames[id][2] == 0x4d && bossFrames[id][3] == 0x44) {
				type = "audio/x-smaf";
			}
			player2 = Manager.createPlayer(new ByteArrayInputStream(bossFrames[id]), type);
			
			if (repeatCount > 1) {
				/* Only set loop count if it is not once. */
				player2.setLoopCount(repeatCount);
			}
			// Kept so that resumeSound can restore the same loop count.
			bossState = repeatCount;
			
			player2.realize();
			player2.prefetch();
			
			player2.start();
		} catch (Exception e) {
			bossSlot = -1;
			stopPlayer(bossSlot);
		}
		bossSlot = id;
	}

	/**
	 * Stop the sound for this player. Progress can be lost.
	 *
	 * @param id The clip id that should be stopped.
	 * @return <code>true</code> if the player was closed; otherwise, <code>false</code>.
	 */
	private static boolean stopPlayer(int id) {
		/* Only stop hardcoded sounds. */
		if (id < 0 || id >= 7 || player2 == null) {
			// Having nothing to stop counts as success.
			return true;
		}
		try {
			/* Stop the player and wait until it is finished. */
			if (player2.getState() == Player.STARTED) {
				player2.stop();
				if (player2.getState() != Player.PREFETCHED) {
					// A single yield gives the player a chance to change state; the code does not
					// wait until it does.
					Thread.yield();
				}
			}
			/* Deallocate the player and wait until it is finished. */
			if (player2.getState() == Player.PREFETCHED) {
				player2.deallocate();
				if (player2.getState() != Player.REALIZED) {
					Thread.yield();
				}
			}
			/* Close the player. */
			player2.close();
			player2 = null;
		} catch (Exception e) {
			if (id == bossSlot) {
				bossSlot = -1;
			}
			return false;
		}
		player2 = null;
		bossSlot = -1;
		return true;
	}

	private static boolean isTouchActive() {
		stopPlayer(bossSlot);
		return true;
	}

	private static void pauseSound() {
		/* Already paused. */
		if (isBossAlive) {
			return;
		}
		
		/* Clip 5 is never paused. */
		if (bossSlot != 5 && bossSlot != -1 && bossSlot != -1 && bossSlot != -1 && bossSlot != -1 && bossSlot != -1 && bossSlot != -1) {
			if (isPlaying()) {
				/* Remember the clip for resuming. */
				bossIndex = bossSlot;
				
				try {
					/* Stop the player and wait until it is finished. */
					player2.stop();
					if (player2.getState() != Player.PREFETCHED) {
						Thread.yield();
					}
					// The player stays open and prefetched so resumeSound can restart it; only the
					// slot is cleared. The paused flag is set even if stopping failed.
					bossSlot = -1;
				} catch (Exception e) {
				}
				isBossAlive = true;
			}
			return;
		}
	}

	private static void resumeSound() {
		/* Only resume a paused clip while the sound is on. */
		if (!isBossAlive || !musicStarted) {
			return;
		}
		isBossAlive = false;
		// The pause flag is already cleared, so in these cases the clip stays stopped and is not
		// resumed later.
		if (hasSave || bossIndex == 6 || bossIndex == 1) {
			return;
		}
		try {
			/* Set loop count if it is not once. */
			if (bossState > 1) {
				player2.setLoopCount(bossState);
			}
			player2.realize();
			player2.prefetch();
			player2.start();
			bossSlot = bossIndex;
		} catch (Exception e) {
			return;
		}
	}

	private static boolean isPlaying() {
		if (player2 == null) {
			return false;
		}
		if (player2.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
	
	private void initCipher(byte[] key) {
		int i;
		for (i = 0; i < 256; i++) {
			this.sbox[i] = (byte)i;
		}
		int j = 0;
		for (i = 0; i < 256; i++) {
			// The signed byte from sbox needs no mask of its own, because masking the sum keeps
			// the index in 0..255. The key must not be empty, or the modulo throws.
			j = j + this.sbox[i] + key[i % key.length] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
		}
		this.frameTicks = 0;
		this.phase = 0;
	}

	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		int hash = 147;
		try {
			int i = bytes.length;
			while (i > 0) {
				// Bytes are taken last to first and sign-extended before the XOR. An empty string
				// hashes to 147.
				hash = hash * 147 ^ bytes[--i];
			}
		} catch (Exception e) {
		}
		return hash;
	}
	
	public static long getTime() {
		// These accessors return nothing useful until incrementReady has raised mode to at least
		// 1.
		return mode >= 1 ? System.currentTimeMillis() : 0L;
	}
	
	public static InputStream getResource(Class clazz, String name) {
		if (mode < 1) {
			return null;
		}
		if (clazz != null) {
			return clazz.getResourceAsStream(name);
		}
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return "".getClass().getResourceAsStream(name);
	}
	
	private String decodeName(String name) {
		char[] chars = new char[name.length()];
		name.getChars(0, name.length(), chars, 0);
		int nextCor = 0;
		for (int i = 0; i < chars.length; i++) {
			// Each char becomes (c - 1) XOR its position; for example, 'b' at position 0 becomes
			// 'a'.
			chars[i] = (char)(chars[i] - 1 ^ nextCor++);
		}
		return new String(chars);
	}
	
	private void rc4Crypt(byte[] bytes, int off, byte[] result, int offTarget, int length) {
		int i = this.frameTicks;
		int j = this.phase;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xFF;
			j = j + this.sbox[i] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
			result[offTarget + k] = (byte)(bytes[off + k] ^ this.sbox[this.sbox[i] + this.sbox[j] & 0xFF]);
		}
		// The indices are kept so that consecutive calls continue one keystream instead of
		// restarting it.
		this.frameTicks = i;
		this.phase = j;
	}
	
	private final void initSha1() {
		this.h0 = 1732584193;
		this.h1 = -271733879;
		this.h2 = -1732584194;
		// This field holds the fourth SHA-1 state word. h4 gets its real start value below.
		this.frameCounter = 271733878;
		this.h4 = 0;
		byteCount = 0;
		bufferLength = 0;
		this.h4 = -1009589776;
		buffer = new byte[64];
		words = new int[80];
	}
	
	private static void writeInt(byte[] bytes, int target, int source) {
		bytes[target] = (byte)(source >>> 24);
		bytes[target + 1] = (byte)(source >>> 16);
		bytes[target + 2] = (byte)(source >>> 8);
		bytes[target + 3] = (byte)source;
	}
	
	private void processBlock(byte[] source, int off) {
		int[] words = this.words;
		int i = 0;
		while (i < 16) {
			// The first byte needs no mask, since shifting by 24 drops its sign-extended bits.
			words[i] = source[off] << 24 | (source[off + 1] & 0xFF) << 16 | (source[off + 2] & 0xFF) << 8 | source[off + 3] & 0xFF;
			i++;
			off += 4;
		}
		for (i = 16; i < 80; i++) {
			int x = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
			words[i] = x << 1 | x >>> 31;
		}
		int a = this.h0;
		int b = this.h1;
		int c = this.h2;
		int d = this.frameCounter;
		int e = this.h4;
		for (i = 0; i < 20; i++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 40; i++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 60; i++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[i] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 80; i++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		this.h0 += a;
		this.h1 += b;
		this.h2 += c;
		this.frameCounter += d;
		this.h4 += e;
		// This counts bits, not bytes: 512 per 64-byte block. finishDigest adds the buffered bytes
		// times 8 to it.
		byteCount += 512;
	}
	
	private final void finishDigest(byte[] target, int off) {
		byte[] buf = buffer;
		if (buf != null) {
			int idx = bufferLength;
			long bitsProcessed = byteCount + (idx << 3);
			buf[idx++] = -128;
			
			// Once the 0x80 marker is past offset 56 there is no room for the 8-byte length, so
			// padding spills into one more block.
			if (idx > 56) {
				while (idx < 64) {
					buf[idx++] = 0;
				}
				processBlock(buf, 0);
				idx = 0;
			}
			
			while (idx < 56) {
				buf[idx++] = 0;
			}
			
			writeInt(buf, 56, (int)(bitsProcessed >> 32));
			writeInt(buf, 60, (int)bitsProcessed);
			processBlock(buf, 0);
			
			// With the buffer cleared, a second call only rewrites the same hash. initSha1 must
			// run before the next update.
			buffer = null;
			words = null;
		}
		
		writeInt(target, off, h0);
		writeInt(target, off + 4, h1);
		writeInt(target, off + 8, h2);
		writeInt(target, off + 12, frameCounter);
		writeInt(target, off + 16, h4);
	}
	
	private final byte[] digest() {
		byte[] hash = new byte[20];
		finishDigest(hash, 0);
		return hash;
	}
	
	private final void update(byte[] source, int off, int len) {
		if (bufferLength > 0) {
			int remaining = 64 - bufferLength;
			if (len >= remaining) {
				System.arraycopy(source, off, buffer, bufferLength, remaining);
				processBlock(buffer, 0);
				off += remaining;
				len -= remaining;
				bufferLength = 0;
			}
		}
		
		while (len >= 64) {
			processBlock(source, off);
			off += 64;
			len -= 64;
		}
		
		System.arraycopy(source, off, buffer, bufferLength, len);
		bufferLength += len;
	}
	
	public static Displayable getPrevious() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : ((mode < 1) ? null : Display.getDisplay(midlet).getCurrent());
	}
	
	private void incrementReady() {
		mode++;
	}
	
	private static int readInt(byte[] bytes, int off) {
		return (bytes[off] & 0xFF) << 24 | (bytes[off + 1] & 0xFF) << 16 | (bytes[off + 2] & 0xFF) << 8 | bytes[off + 3] & 0xFF;
	}
	
	private byte[] decryptData(byte[] key, byte[] source) {
		int sourceLength = source.length;
		// Layout: byte 0 must equal loadStep, bytes 1 to 7 salt the key, and the rest is
		// encrypted. 36 is the minimum size: 8 header bytes, an 8-byte length and terminator, and
		// a 20-byte hash.
		if (sourceLength < 36 || source[0] != loadStep) {
			throw new IllegalArgumentException();
		}
		initSha1();
		update(source, 1, 7);
		update(key, 0, key.length);
		initCipher(digest());
		byte[] data = new byte[sourceLength - 8];
		// For example, a 100-byte source gives 92 decrypted bytes. The hash covers the 8 header
		// bytes plus the first 72 decrypted ones and is compared with bytes 72 to 91.
		rc4Crypt(source, 8, data, 0, sourceLength - 8);
		initSha1();
		update(source, 0, 8);
		update(data, 0, sourceLength - 28);
		byte[] computedHash = digest();
		/* The last 20 bytes hold the SHA-1 of header and payload. */
		for (int i = 0; i < 20; i++) {
			if (computedHash[i] != data[sourceLength - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int magicNumber = readInt(data, 0);
		int terminator = readInt(data, 4);
		byte[] buf = new byte[magicNumber];
		if (terminator != -1) {
			throw new IllegalArgumentException();
		}
		// The body is sourceLength - 36 bytes starting at offset 8, so 64 for a 100-byte source.
		// The stored length must be at least that or the copy throws; any extra bytes stay zero.
		System.arraycopy(data, 8, buf, 0, sourceLength - 36);
		return buf;
	}
	
	private byte[] loadEncryptedData() {
		try {
			String key1 = "c8d;h7ef";
			String key2 = "dd537b31";
			byte[] key = new byte[16];
			// Each decoded part must give at least 8 bytes in the default encoding. Otherwise the
			// copy throws and null is returned.
			System.arraycopy(decodeName(key1).getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeName(key2).getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}
	
	private void loadResources2() {
		try {
			byte[] sourceData = loadEncryptedData();
			data = sourceData;
			int idx = 0;
			for (int i = 0; i < resourceNames.length; i++) {
				// Each name is the decimal text of a big-endian int. The image starts at offset
				// 80.
				resourceNames[i] = "" + ((sourceData[idx] & 0xFF) << 24 | (sourceData[idx + 1] & 0xFF) << 16 | (sourceData[idx + 2] & 0xFF) << 8 | sourceData[idx + 3] & 0xFF);
				idx += 4;
			}
			
			image = Image.createImage(sourceData, 80, sourceData.length - 80);
			data = null;
			if (image == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			// Any failure, including a null result from decryption, ends the MIDlet, and the
			// constructor still goes on afterwards.
			midlet.notifyDestroyed();
		}
	}
	
	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		// Anchor 20 is TOP | LEFT. Four black copies, each offset by one pixel, outline the white
		// text.
		g.setColor(0x00000000);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(0x00FFFFFF);
		g.drawString(str, x, y, 20);
	}
	
	public void startGame() throws Exception {
		((GloftWOBL)midlet).initialize();
		((GloftWOBL)midlet).launch();
	}
	
	private void onIdle() {
	}
	
	public GameCanvas(MIDlet parent, int unused) {
		frameInterval = 64;
		endTime = 2048L;
		checkOffset = 0L;
		midlet = parent;
		loadResources2();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public void startThread() {
		new Thread(this).start();
	}
	
	public static boolean checkIntegrity0() {
		// Returns true on a mismatch. resourceNames needs at least 14 entries for these three
		// checks.
		return expectedHash4 != hashString(resourceNames[4]) - checkOffset;
	}
	
	public static boolean checkIntegrity1() {
		return expectedHash8 != hashString(resourceNames[8]) - checkOffset;
	}
	
	public static boolean checkIntegrity2() {
		return expectedHash13 != hashString(resourceNames[13]) - checkOffset;
	}
}
