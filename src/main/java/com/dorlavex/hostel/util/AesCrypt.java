package com.dorlavex.hostel.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 128-bit key taken from the SHA-256 of the seed. The same seed
 * and clear text always give the same cipher text, written as upper-case hex, so the server can
 * compare what register and logon send, and decrypt gives the clear text back.
 */
public class AesCrypt {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String HEX = "0123456789ABCDEF";

	public static String encrypt(String seed, String clear) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed));
		return toHex(cipher.doFinal(clear.getBytes("UTF-8")));
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed));
		return new String(cipher.doFinal(fromHex(encrypted)), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buf;
	}
}
