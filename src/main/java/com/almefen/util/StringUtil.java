/*
 * Static string helpers: two shorten text to a length (null gives ""), and one makes a salted
 * PBKDF2 hash for local storage.
 */
package com.almefen.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
			// The suffix is added on top of the length: ("abcdef", 3, "...") gives "abc...".
			return str.substring(0, length) + suffix;
		}
		return str;
	}

	/** 密码的加盐散列（PBKDF2），格式 盐:散列；本地只保存它，不保存密码本身 **/
	public static String hashPassword(String password) {
		try {
			byte[] salt = new byte[16];
			// A new random salt on each call means equal passwords are stored as different
			// strings.
			new SecureRandom().nextBytes(salt);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
			// NO_WRAP keeps line breaks out, and Base64 never contains ':', so the split point is
			// unambiguous.
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
