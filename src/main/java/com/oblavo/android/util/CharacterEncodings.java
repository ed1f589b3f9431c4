/*
 * Holds a shared constant naming the UTF-8 character encoding.
 */
package com.oblavo.android.util;

public interface CharacterEncodings {
	
	public static final String UTF_8 = "utf8";
}
