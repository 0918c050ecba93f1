/*
 * Hides part of a string by replacing each character in a range with an asterisk.
 */
package jp.co.weltalin.android.ads.sharedlib.util;

/**
 * 文字列マスクを行います
 */
public class StringMasker {

    public static String maskFrom(String target, int startIndex) {
        return maskRange(target, startIndex, target.length());
    }

    /**
     * Bounds follow String.substring, so out-of-range indexes throw; for example ("abcdef", 2, 4)
     * gives "ab**ef".
     */
    public static String maskRange(String target, int startIndex, int endIndex) {

        String befor = target.substring(0, startIndex);
        String mask = target.substring(startIndex, endIndex).replaceAll(".", "*");
        String after = target.substring(endIndex, target.length());

        return befor + mask + after;
    }

}
