/*
 * Checks the DES, two-key triple DES and MAC helpers by recomputing each result with the JDK
 * Cipher and comparing bytes. It then runs the key service over named keys, with the same JDK
 * helpers as the reference. jce is the single JDK entry point: it chooses the mode and widens a
 * 16-byte key. last takes the final block as a CBC MAC, and retailMac builds the two-key retail
 * MAC from those two. The class setup starts the test server once so the key service can be
 * fetched.
 */
package com.gd.magic.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.Mac;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.util.StringUtil;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ciphers and MACs against the JDK (or published vectors), and the key service over the keys of
 * /conf/magicKey.xml in the test resources.
 */
public class KeyServiceTest {
	/**
	 * A 16-byte two-key triple DES master key; jce widens it to 24 bytes before use.
	 */
	static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");

	/**
	 * 24 bytes, exactly three DES blocks, so the unpadded ECB call in triDesIsTwoKeyEcb needs no
	 * padding.
	 */
	static final byte[] DATA = "Now is the time for all ".getBytes();

	/** DATA with 80 00.. appended to a whole block */
	static final byte[] PADDED = Arrays.copyOf(DATA, 32);
	static {
		// Byte 24 is the first byte after the data, and copyOf left bytes 25 to 31 as zero, giving
		// 32 bytes or four blocks.
		PADDED[24] = (byte) 0x80;
	}

	@BeforeClass
	public static void start() {
		TestServer.start();
	}

	static byte[] hex(String s) {
		return StringUtil.hexStrToBytes(s);
	}

	/** JDK encryption, ECB when iv is null, else CBC; a 16-byte DESede key becomes K1K2K1 */
	static byte[] jce(String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
		if (key.length == 16) {
			// copyOf gives 24 bytes with the last 8 zero, and the arraycopy then overwrites them
			// with the first 8, so the key reads K1 K2 K1.
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		// NoPadding requires data that is already a whole number of 8-byte blocks, or doFinal
		// throws.
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		SecretKeySpec k = new SecretKeySpec(key, alg);
		if (iv == null)
			c.init(Cipher.ENCRYPT_MODE, k);
		else
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static byte[] last(byte[] b) {
		// The last 8 bytes of a CBC ciphertext depend on every block, so they serve as the MAC.
		return Arrays.copyOfRange(b, b.length - 8, b.length);
	}

	/** X9.19 as E(K1, D(K2, CBC-DES(K1))) */
	static byte[] retailMac(byte[] key, byte[] iv, byte[] padded) throws Exception {
		byte[] k1 = Arrays.copyOf(key, 8), k2 = Arrays.copyOfRange(key, 8, 16);
		// y is the CBC result under K1 alone; it is then decrypted with K2 and encrypted once more
		// with K1 in ECB.
		byte[] y = last(jce("DES", k1, iv, padded));
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k2, "DES"));
		return jce("DES", k1, null, c.doFinal(y));
	}

	@Test
	public void desMatchesPublishedVector() {
		byte[] key = hex("133457799BBCDFF1");
		byte[] c = Des.encrypt(key, hex("0123456789ABCDEF"));
		assertEquals("85E813540F0AB405", StringUtil.bytesToHexStr(c));
		assertEquals("0123456789ABCDEF", StringUtil.bytesToHexStr(Des.decrypt(key, c)));
	}

	@Test
	public void triDesIsTwoKeyEcb() throws Exception {
		assertArrayEquals(jce("DESede", MK, null, DATA), TriDes.encrypt(MK, DATA));
	}

	@Test
	public void macsMatchJdk() throws Exception {
		byte[] iv = hex("1122334400000000");
		// A 4-byte iv given to cMac matches those 4 bytes followed by four zero bytes, as the
		// reference iv above shows, and a null iv matches eight zero bytes.
		assertArrayEquals(retailMac(MK, iv, PADDED), Mac.cMac(MK, DATA, hex("11223344")));
		assertArrayEquals(retailMac(MK, new byte[8], PADDED), Mac.cMac(MK, DATA, null));
		// dMac is compared with full triple DES CBC over the padded data and sMac with single DES
		// CBC; like cMac, both take the unpadded data.
		assertArrayEquals(last(jce("DESede", MK, new byte[8], PADDED)), Mac.dMac(MK, DATA));
		byte[] k = hex("133457799BBCDFF1");
		assertArrayEquals(last(jce("DES", k, new byte[8], PADDED)), Mac.sMac(k, DATA));
	}

	@Test
	public void diversifiedKeyAndMacThroughKeyService() throws Exception {
		KeyService ks = MagicFactory.getService(KeyService.class);
		byte[] div = hex("0000000012345678"), notDiv = hex("FFFFFFFFEDCBA987");
		byte[] child = new byte[16];
		// The child key comes from two ECB encryptions under the master key: div gives the first 8
		// bytes, and notDiv, the bitwise complement of div, gives the last 8.
		System.arraycopy(jce("DESede", MK, null, div), 0, child, 0, 8);
		System.arraycopy(jce("DESede", MK, null, notDiv), 0, child, 8, 8);

		// Only div is passed to the service, so the service must form the complemented half itself
		// for these results to match.
		assertArrayEquals(jce("DESede", child, null, DATA), ks.getTriDESWithDiv("mk", div, DATA));
		assertArrayEquals(retailMac(child, hex("AABBCCDD00000000"), PADDED),
				ks.getCMAC("mk", div, DATA, hex("AABBCCDD")));
		byte[] session = hex("0011223344556677");
		// With no reference value, the session MAC is only checked to give the same bytes on two
		// calls with equal input.
		assertArrayEquals(ks.getSMAC4EMV("mk", div, DATA, session), ks.getSMAC4EMV("mk", div, DATA, session));
	}

	@Test
	public void wrongKeyLengthRefused() {
		KeyService ks = MagicFactory.getService(KeyService.class);
		// The key named des gives the same ciphertext as the key in desMatchesPublishedVector, so
		// it acts as a single 8-byte DES key.
		assertEquals("85E813540F0AB405", StringUtil.bytesToHexStr(ks.desEncrypt("des", hex("0123456789ABCDEF"))));
		// Key length is checked against the operation: the 16-byte mk is refused for single DES
		// and the 8-byte des for triple DES, each with a MagicException.
		try {
			ks.desEncrypt("mk", new byte[8]);
			fail("16-byte key used for single DES");
		} catch (MagicException e) {
		}
		try {
			ks.getTriDES("des", new byte[8]);
			fail("8-byte key used for 3DES");
		} catch (MagicException e) {
		}
	}
}
