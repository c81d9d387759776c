/*
 * Two entry paths, raw PIN bytes (apin) and a PIN block mixed with the customer id (epin), both
 * end in encrypt, which builds the key from its text and returns the ciphertext as uppercase hex.
 */
package com.newland.dsales.plugin.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 密码加密: 用页面传入的RSA公钥(X.509编码的Base64)加密, 输出十六进制
 */
public class PasswordUtil {

	private static final String HEX = "0123456789ABCDEF";

	public static String apin(String pk, String pin) {
		return encode(pk, pin);
	}

	public static String epin(String pk, String customId, String pin) {
		return encode(pk, customId, pin);
	}

	/**
	 * 加密密码本身
	 */
	public static String encode(String pk, String pin) {
		return encrypt(pk, pin.getBytes());
	}

	/**
	 * 加密以customId为账号的ISO 9564格式0密码块
	 */
	public static String encode(String pk, String customId, String pin) {
		return encrypt(pk, pinBlock(customId, pin));
	}

	/**
	 * 密码域 0 + 长度 + 密码 + F填充, 账号域 0000 + 去掉校验位的右12位, 两者异或
	 */
	private static byte[] pinBlock(String customId, String pin) {
		// With pin "1234" and customId "123456789012345", the pin field is 041234FFFFFFFFFF and
		// the account field 0000345678901234, and the XOR of byte pairs is 04 12 00 A9 87 6F ED
		// CB; only the first 16 characters enter the block.
		StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
		while (pinField.length() < 16) {
			pinField.append('F');
		}
		StringBuilder account = new StringBuilder(customId);
		// Ids shorter than 13 get leading zeros, so the 12-character slice below always exists.
		while (account.length() < 13) {
			account.insert(0, '0');
		}
		String accountField = "0000" + account.substring(account.length() - 13, account.length() - 1);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Both fields must hold hex digits here; any other character throws
			// NumberFormatException.
			int p = Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16);
			int a = Integer.parseInt(accountField.substring(i * 2, i * 2 + 2), 16);
			block[i] = (byte) (p ^ a);
		}
		return block;
	}

	private static String encrypt(String pk, byte[] data) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(pk, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] out = cipher.doFinal(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : out) {
				// Masking after the shift keeps negative bytes in range, so byte -1 gives "FF";
				// each cipher byte becomes two characters.
				hex.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// Key and cipher errors reach the caller as IllegalArgumentException.
			throw new IllegalArgumentException("公钥无效", e);
		}
	}
}
