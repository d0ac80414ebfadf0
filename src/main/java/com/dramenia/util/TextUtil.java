/*
 * Treats null and "" as empty; a string holding one space is not empty.
 */
package com.dramenia.util;

public class TextUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
