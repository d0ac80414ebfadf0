/*
 * Process-wide mutable static strings, null until assigned, except the constant and the empty
 * serverVersion.
 */
package com.almefen.dto;

public class CommonParam {
	public static String map_ItemName=null;
	public static String typeid=null;
	public static final String jsnumber="No_APPSTORE";
	public static String publicName=null;
	public static String lastnum = null;
	
	public static String  serverVersion = ""; // 服务器版本号
}
