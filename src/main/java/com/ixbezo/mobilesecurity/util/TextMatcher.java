/*
 * Case-insensitive substring test: matches("Contacts", "TACT") is true and a null text gives
 * false; filter must not be null.
 */
package com.ixbezo.mobilesecurity.util;

import java.util.Locale;

public class TextMatcher {
    /**
     * Whether text contains filter, ignoring case.
     */
    public static boolean matches(String text, String filter) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }
}
