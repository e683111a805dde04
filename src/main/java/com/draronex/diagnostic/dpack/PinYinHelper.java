/*
 * Converts text one character at a time. syllableOf asks pinyin4j for a character's readings in
 * the shared format (lower case, no tone, ü written as v) and keeps the first. toPinyin joins
 * whole syllables and toPinyinFirstLetter takes only their first letters; both copy every
 * character without a reading unchanged and return null for null text.
 */
package com.draronex.diagnostic.dpack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese package names, for searching and sorting them (pinyin4j; a character with
 * several readings takes its first). Other characters are kept as they are.
 */
public class PinYinHelper {
    /**
     * One shared format, set up once in the static block before any call can use it.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * "大众 A" with separator "" gives "dazhong A"; the separator goes between syllables.
     */
    public static String toPinyin(String text, String separator) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The separator only goes between two syllables next to each other: "大众" with "-" gives
        // "da-zhong", but "大 众" gives "da zhong" because the space breaks the run.
        boolean lastWasSyllable = false;
        for (char c : text.toCharArray()) {
            String syllable = syllableOf(c);
            if (syllable == null) {
                sb.append(c);
            } else {
                if (lastWasSyllable && separator != null) {
                    sb.append(separator);
                }
                sb.append(syllable);
            }
            // Any copied character resets the run, so no separator appears next to it.
            lastWasSyllable = syllable != null;
        }
        return sb.toString();
    }

    /**
     * "大众 A" gives "dz A".
     */
    public static String toPinyinFirstLetter(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String syllable = syllableOf(c);
            // A null separator is not involved here; each syllable is cut to its first letter.
            sb.append(syllable == null ? c : syllable.charAt(0));
        }
        return sb.toString();
    }

    private static String syllableOf(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // A null result, an empty array or an empty first reading all count as no reading, so
            // the caller copies the character.
            return readings == null || readings.length == 0 || readings[0].isEmpty() ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination ex) {
            // A format error is also treated as no reading, so the character is copied instead of
            // failing the whole text.
            return null;
        }
    }
}
