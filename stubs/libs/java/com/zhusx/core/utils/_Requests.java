// Replacement for the zhusx core library (not served), written from the app's callers: adds query parameters
// to an address.
package com.zhusx.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class _Requests {

    /** url with each non-null parameter appended URL-encoded (before any "#fragment"); a null url counts as "". */
    public static String encodeUrl(String url, Map<String, ?> params) {
        String base = url == null ? "" : url;
        String fragment = "";
        int hash = base.indexOf('#');
        if (hash >= 0) {
            fragment = base.substring(hash);
            base = base.substring(0, hash);
        }
        StringBuilder result = new StringBuilder(base);
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() == null) continue;
                char last = result.length() == 0 ? 0 : result.charAt(result.length() - 1);
                if (result.indexOf("?") < 0) result.append('?');
                else if (last != '?' && last != '&') result.append('&');
                result.append(encode(entry.getKey())).append('=').append(encode(entry.getValue().toString()));
            }
        }
        return result.append(fragment).toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
