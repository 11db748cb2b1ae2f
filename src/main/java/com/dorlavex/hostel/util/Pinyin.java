package com.dorlavex.hostel.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Lower-case, toneless pinyin of Chinese names (ü written v), through pinyin4j. Characters that
 * are not Chinese pass through unchanged. A character with several readings takes its first.
 */
public class Pinyin {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * e.g. 北京 gives "beijing".
	 */
	public static String getPinYin(String src) {
		StringBuilder sb = new StringBuilder();
		for (char c : src.toCharArray()) {
			String syllable = syllable(c);
			sb.append(syllable != null ? syllable : String.valueOf(c));
		}
		return sb.toString();
	}

	/**
	 * The first letter of each syllable, e.g. 北京 gives "bj".
	 */
	public static String getPinYinHeadChar(String src) {
		StringBuilder sb = new StringBuilder();
		for (char c : src.toCharArray()) {
			String syllable = syllable(c);
			sb.append(syllable != null ? syllable.charAt(0) : c);
		}
		return sb.toString();
	}

	/**
	 * Null when the character has no pinyin.
	 */
	private static String syllable(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (readings != null && readings.length > 0 && readings[0].length() > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}
}
