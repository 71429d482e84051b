/*
 * Two null-tolerant string helpers: an emptiness test and a null-to-empty conversion.
 */
package sms.bj.csibiz.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 把null转为空字符串
	 */
	public static String doEmpty(String s) {
		return s == null ? "" : s;
	}
}
