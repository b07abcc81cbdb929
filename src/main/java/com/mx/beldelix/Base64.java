package com.mx.beldelix;

import java.io.UnsupportedEncodingException;

/**
 * Thin wrapper over android.util.Base64 that passes the NO_WRAP flag on every call.
 */
public class Base64{
	/**
	 * Same value as android.util.Base64.NO_WRAP, so encoded output is a single line with no line
	 * breaks.
	 */
	private static final int NO_WRAP = 2;
	/**
	 * encode bytes and returns base64 encoded bytes
	 *
	 * @param data byte[] data to be encoded
	 * @return base64 encoded <code>byte[]</code> data
	 */
	public static byte[] encode(byte[] data)
	{
		return android.util.Base64.encode(data, NO_WRAP);
	}

	/**
	 * encode bytes and returns base64 encoded String
	 *
	 * @param data byte[] data to be encoded
	 * @return base64 encoded <code>String</code> data
	 */
	public static String encodeToString(byte[] data) 
	{
		return android.util.Base64.encodeToString(data, NO_WRAP);
	}

	/**
	 * decode base64 encoded <code>byte[]</code> and returns decoded byte array
	 *
	 * @param data base64 encoded <code>byte[]</code> data to be decoded
	 * @return decoded <code>byte[]</code> data
	 */
	public static byte[] decode(byte[] data)
	{
		// On malformed input android.util.Base64 throws IllegalArgumentException, and nothing here
		// catches it.
		return android.util.Base64.decode(data, NO_WRAP);
	}

	/**
	 * decode base64 encoded <code>String</code> and returns decoded byte array<br>
	 *
	 * @param data base64 encoded <code>String</code> data to be decoded
	 * @return decoded <code>byte[]</code> data
	 */
	public static byte[] decode(String data)
	{
		return android.util.Base64.decode(data, NO_WRAP);
	}

	public static String decode(String base64Data, String charset){
		// Returns null when charset names an encoding the platform does not support; the exception
		// is only printed.
		String retVal = null;
		if(charset == null){
			// Without a charset, the decoded bytes are turned into text with the platform default
			// charset.
			retVal = new String(android.util.Base64.decode(base64Data, NO_WRAP));
		} else {
			try {
				retVal = new String(android.util.Base64.decode(base64Data, NO_WRAP), charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	public static String decode(byte[] base64Data, String charset){
		String retVal = null;
		if(charset == null){
			retVal = new String(android.util.Base64.decode(base64Data, NO_WRAP));
		} else {
			try {
				retVal = new String(android.util.Base64.decode(base64Data, NO_WRAP), charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
}
