/*
 * Null-safe blank check; trim() makes a string such as "  " count as blank.
 */
package com.lantavia.alife.utils;

public class StringUtils {

	/**
	 * 是否为空（null、空串或只有空白）
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
