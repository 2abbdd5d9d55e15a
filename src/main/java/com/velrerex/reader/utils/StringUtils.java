/*
 * Checks user input and hashes text: blank checks, a whole-string e-mail pattern, and password
 * rules where parsePassword returns the first rule broken and isInvalidPassword reduces that to a
 * boolean; MD5 returns a lowercase hex digest.
 */
package com.velrerex.reader.utils;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]+");
	public static final int PASSWORD_MIN_LENGTH = 6;

	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	public static boolean isEmailAddress(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** 密码不合格时返回true */
	public static boolean isInvalidPassword(String pwd) {
		return parsePassword(pwd) != null;
	}

	/** 返回密码不合格的原因，合格时返回null */
	public static String parsePassword(String pwd) {
		// The order of checks fixes which message wins: blank input (null or only spaces) first,
		// then length, then characters, so "ab-" reports the length rule rather than the
		// characters rule.
		if (isEmpty(pwd)) {
			return "密码不能为空";
		} else if (pwd.length() < PASSWORD_MIN_LENGTH) {
			return "密码不能少于" + PASSWORD_MIN_LENGTH + "位";
		} else if (!PASSWORD.matcher(pwd).matches()) {
			return "密码只能由字母和数字组成";
		}
		return null;
	}

	/** 32位小写MD5 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so each of the 16 digest
				// bytes gives exactly two hex digits (-1 gives "ff"), 32 in all; a null str throws
				// inside the try and comes out wrapped as a RuntimeException.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
