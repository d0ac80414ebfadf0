package com.almefen.util;

/**
 * 字符串工具类
 */
public class StringUtil {

	/** 截取标题，超过长度的部分不显示 **/
	public static String subTitle(String str, int length) {
		if (str == null) {
			return "";
		}
		if (str.length() > length) {
			return str.substring(0, length);
		}
		return str;
	}

	/** 截取字符串，超过长度时加上后缀 **/
	public static String subString(String str, int length, String suffix) {
		if (str == null) {
			return "";
		}
		if (str.length() > length) {
			return str.substring(0, length) + suffix;
		}
		return str;
	}
}
