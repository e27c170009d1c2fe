package jp.galvino.lib;

import android.text.TextUtils;

public class StringUtils {

	/**
	 * Joins the strings with the separator between them; an empty array gives "".
	 */
	public static String join(String[] strings, String separator) {
		return TextUtils.join(separator, strings);
	}
}
