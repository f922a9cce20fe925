package com.leon.lfilepickerlibrary.e;

/**
 * Stand-in for the string helper the code finds in the file-picker library's package under the
 * obfuscated name c_2 (the library is not served by a registry): do_(a, b) is true when both
 * texts are non-empty and equal; if_(s) is true when the text holds any whitespace.
 */
public class c_2 {

    public static boolean do_(String a, String b) {
        return a != null && b != null && a.length() > 0 && a.equals(b);
    }

    public static boolean if_(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
