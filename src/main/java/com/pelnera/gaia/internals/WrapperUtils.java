/*
 * Thin wrappers over Android's Log, plus an MD5 helper that returns lower-case hex text.
 */
package com.pelnera.gaia.internals;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WrapperUtils {
	public static void logD(String p_tag, String p_msg) {
		Log.d(p_tag, p_msg);
	}

	public static void logW(String p_tag, String p_msg, Throwable p_exc) {
		Log.w(p_tag, p_msg, p_exc);
	}

	/**
	 * The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String md5(String p_text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(p_text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the digest positive, and %032x puts back the leading zeros that
			// BigInteger drops, so a digest starting 0x0a still prints "0a".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
