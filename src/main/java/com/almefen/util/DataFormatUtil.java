/*
 * Reads a text file from the app's assets into a string through a lazily created single instance.
 * Before opening the asset, it looks the file name up in a static map and returns the stored
 * string if one is there.
 */
package com.almefen.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DataFormatUtil {
	@SuppressWarnings("unchecked")
	private static Map dataMap = new HashMap();

	private static DataFormatUtil dataFormat = null;

	private DataFormatUtil() {

	}

	public static DataFormatUtil getInstance() {
		if (dataFormat == null) {
			dataFormat = new DataFormatUtil();
		}
		return dataFormat;
	}

	/**
	 * 读取asset目录下面的文件的数据，返回字符串
	 */
	@SuppressWarnings("unchecked")
	public String getFromAssets(Context context, String fileName) {
		if (fileName != null && !fileName.trim().equals("")
				&& dataMap.get(fileName) != null) {
			return (String) dataMap.get(fileName);
		} else {

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream inputStream = null;
			try {
				// When open throws, inputStream stays null, which is why the finally block checks
				// it before closing.
				inputStream = context.getAssets().open(fileName);
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte buffer[] = new byte[1024];
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					outputStream.close();
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Decodes with the platform default charset; after a failed open or read, this returns
			// whatever was read so far, or an empty string.
			return outputStream.toString();
		}

	}

}
