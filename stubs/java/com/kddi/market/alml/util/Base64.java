// Stand-in for au Market's licence library (com.kddi.market.alml.util.Base64), which no registry
// serves: Base64 with android.util.Base64 flags (2 = NO_WRAP; 8 = URL_SAFE).
package com.kddi.market.alml.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String str, int flags) {
        if (str == null) {
            return null;
        }
        String s = str.replaceAll("\\s", "");
        return (flags & 8) != 0 ? java.util.Base64.getUrlDecoder().decode(s) : java.util.Base64.getDecoder().decode(s);
    }
}
