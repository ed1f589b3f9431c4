package com.oblavo.android.util;

import java.util.regex.Pattern;

public class Text {
	/**
	 * Null safe.
	 */
	public static boolean isNullOrEmpty(final String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * @param superString May be null.
	 * @param substring Must not be null. Case is ignored.
	 * @return true if the substring is found within the super string.
	 */
	public static boolean containsIgnoreCase(String superString, String substring) {
		if (superString == null) return false;
		if (substring == null) throw new IllegalArgumentException("substring was null");
		// Pattern.quote makes regex characters in substring match literally. (?i) ignores case,
		// (?s) lets . match line breaks, and .* on both sides lets matches() find the substring anywhere.
		return superString.matches("(?is).*"+Pattern.quote(substring)+".*");
	}

	/**
	 * Always "\n", whatever the platform separator is.
	 */
	public static String lineSeparator() {
		return "\n";
	}
	
	/**
	 * @param superString May be null.
	 * @param substring Not be null.
	 * @return true if the superString contains the substring.
	 */
	public static boolean contains(String superString, String substring) {
		if (superString == null) return false;
		if (substring == null) throw new IllegalArgumentException("substring was null");
		return superString.indexOf(substring) >= 0;
	}

	/**
	 * A null target yields an empty string instead of an exception. The other two arguments must
	 * be non-null.
	 */
	public static String replaceAll(String target, String stringToReplace, String replaceString) {
		if (target == null) return "";
		if (stringToReplace == null) throw new IllegalArgumentException("target was null");
		if (replaceString == null) throw new IllegalArgumentException("replacement was null");
		return target.replace(stringToReplace, replaceString);
	}

	/**
	 * Character.isLetter accepts any Unicode letter, not only A to Z.
	 */
	public static String stripNonAlphabeticCharacters(String string) {
		if (string == null) return "";
		StringBuilder toReturn = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetter((string.charAt(i)))) {
				toReturn.append(string.charAt(i));
			}
		}
		return toReturn.toString();
	}

	public static String stripNonAlphaNumericCharacters(String string) {
		if (string == null) return "";
		StringBuilder toReturn = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetterOrDigit((string.charAt(i)))) {
				toReturn.append(string.charAt(i));
			}
		}
		return toReturn.toString();
	}

	/**
	 * Character.isDigit keeps Unicode digits from any script, not only ASCII 0 to 9.
	 */
	public static String stripNonNumericCharacters(String string) {
		if (string == null) return "";
		StringBuilder toReturn = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(string.charAt(i))) {
				toReturn.append(string.charAt(i));
			}
		}
		return toReturn.toString();
	}

	public static String removeAllOccurences(String string, String toRemove) {
		if (string == null) return "";
		if (toRemove == null) throw new IllegalArgumentException("toRemove was null");
		return string.replace(toRemove, "");
	}

	/**
	 * An empty string counts as numeric because the loop finds no non-digit.
	 */
	public static boolean isNumeric(String s) {
		if (s == null) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * When s is non-null, start must also be non-null, because String.startsWith throws on null.
	 */
	public static boolean startsWith(String s, String start) {
		if (s == null) return false;
		return s.startsWith(start);
	}
	
	public static boolean endsWith(String s, String end) {
		if (s == null) return false;
		return s.endsWith(end);
	}
}
