/*
 * Formats a Bundle as one line for logs, listing nested bundles the same way.
 */
package org.chromium.content.browser.service_public;

import android.os.Bundle;

public class ConstGlobal {
    private static final String TAG = ConstGlobal.class.getSimpleName();

    // one-line listing such as {class=62, params={pair_id=abc}}
    public static String SimpleUnpackString(Bundle bundle) {
        // Only the top level can print "null"; nested values are checked with instanceof, which is
        // false for null.
        if (bundle == null)
            return "null";

        StringBuilder str_b = new StringBuilder("{");
        boolean first = true;
        // Entries follow the Bundle's key set order, which is not fixed.
        for (String key : bundle.keySet()) {
            // A separator goes before every entry except the first, so no trailing comma appears.
            if (!first)
                str_b.append(", ");
            first = false;

            Object value = bundle.get(key);
            str_b.append(key).append("=");
            if (value instanceof Bundle)
                str_b.append(SimpleUnpackString((Bundle) value));
            else
                str_b.append(value);
        }
        str_b.append("}");

        return str_b.toString();
    }
}
