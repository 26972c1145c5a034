/*
 * Static helpers that turn Bundles and name/value pairs into URL query strings, parse query
 * strings back into Bundles of strings, and append a query to an existing URI while keeping its
 * fragment. They also test string URIs for an HTTP or HTTPS scheme, or for a host matched by a
 * list of regex patterns. The methods share no state: parseQuery hands the raw query of a parsed
 * URI to decodeQuery, and the others stand alone.
 */
package com.evsavio.android.net;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class UriUtils {

    /**
     * Joins each key and value as key=value separated by '&', in the Bundle's key iteration order.
     * A null or empty Bundle gives an empty string. Values go through String.valueOf, so a null
     * value is written as the text null; a Bundle with a=1 and b="x y" gives a=1&b=x+y in some key
     * order.
     */
    public static String encode(Bundle bundle) {
        StringBuilder b;

        if (bundle == null) {
            return "";
        }

        b = new StringBuilder();

        boolean first = true;
        for (String key : bundle.keySet()) {
            if (first) {
                first = false;
            } else {
                b.append('&');
            }

            b.append(URLEncoder.encode(key));
            b.append('=');
            b.append(URLEncoder.encode(String.valueOf(bundle.get(key))));
        }

        return b.toString();
    }

    public static URI appendQuery(URI uri, String query) {
        StringBuilder sb;
        String s;

        if (uri == null) {
            throw new NullPointerException("uri cannot be null");
        }

        if (query == null) {
            throw new NullPointerException("query cannot be null");
        }

        sb = new StringBuilder();

        s = uri.getScheme();
        if (s != null) {
            sb.append(s);
            sb.append(':');
        }

        s = uri.getRawSchemeSpecificPart();
        if (s == null) {
            sb.append('?');
        } else {
            sb.append(s);

            int i = s.indexOf('?');
            if (i == -1) {
                // No question mark
                sb.append('?');
            } else {
                if (query.length() > 0 && i != s.length() - 1) {
                    // There are already parameters after the question mark,
                    // so the new query needs a leading ampersand
                    sb.append('&');
                }
            }
        }

        sb.append(query);

        s = uri.getRawFragment();
        if (s != null) {
            sb.append('#');
            sb.append(s);
        }

        return URI.create(sb.toString());
    }

    /**
     * Returns null, not an empty string, when params is empty. With encode set, names and values
     * are UTF-8 form-encoded, so the pair (q, "a b") gives q=a+b; without it, they are appended as
     * given.
     */
    public static String buildQuery(Collection<? extends NameValuePair> params, boolean encode) {
        StringBuilder b;
        boolean first;

        if (params == null) {
            throw new NullPointerException("params cannot be null");
        }

        b = new StringBuilder();

        try {
            first = true;
            for (NameValuePair nvp : params) {
                String name;
                String value;

                if (first) {
                    first = false;
                } else {
                    b.append('&');
                }

                name = nvp.getName();
                value = nvp.getValue();

                if (encode) {
                    name = URLEncoder.encode(name, "UTF-8");
                }
                b.append(name);
                b.append('=');
                if (encode) {
                    value = URLEncoder.encode(value, "UTF-8");
                }
                b.append(value);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should always be supported
            throw new RuntimeException(e);
        }

        return first ? null : b.toString();
    }

    /**
     * Parses a query in the specified string.
     *
     * @param query The uri from which to parse the query.
     * @return A bundle containing a mapping of query parameter keys to their respective values.
     */
    public static Bundle parseQuery(String query) throws URISyntaxException {
        URI uri = new URI(query);
        return decodeQuery(uri.getRawQuery());
    }

    /**
     * Splits on '&' and then '=', URL-decodes each key and value, and stores every value as a
     * string. A parameter with no '=' maps to an empty string, and a repeated key keeps its last
     * value. Null or empty input gives an empty Bundle.
     */
    public static Bundle decodeQuery(String query) {
        Bundle b = new Bundle();
        if (query == null || query.equals("")) {
            return b;
        }

        String params[] = query.split("&");

        for (String s : params) {
            String param[] = s.split("=");
            String value = param.length > 1 ? URLDecoder.decode(param[1]) : "";
            b.putString(URLDecoder.decode(param[0]), value);
        }
        return b;
    }

    public static boolean isHttpUri(String uri) {
        URI u;
        String scheme;

        if (uri == null) {
            throw new NullPointerException("Argument cannot be null");
        }

        try {
            u = URI.create(uri);

            // Relative URIs have no scheme and opaque ones such as mailto:x have no hierarchical
            // part; both are rejected before the scheme is read, so getScheme is non-null below.
            if (!u.isAbsolute() || u.isOpaque()) {
                return false;
            }

            // Normalize the scheme
            scheme = u.getScheme();
            scheme = scheme.toLowerCase();

            if (scheme.equals("http") || scheme.equals("https")) {
                return true;
            }
        } catch (Throwable e) {
            // Invalid URI, definitely not an HTTP URI
        }

        return false;
    }

    /**
     * A null whitelist, a URI without a host such as a relative path, or a string URI.create
     * rejects all give false.
     */
    public static boolean uriMatchesHostWhitelist(String uri, Collection<Pattern> whitelist) {
        URI u;
        String host;

        if (uri == null) {
            throw new NullPointerException("Argument URI cannot be null");
        }

        if (whitelist == null) {
            return false;
        }

        try {
            u = URI.create(uri);

            host = u.getHost();
            if (host == null) {
                return false;
            }

            // Normalize host name to lower case for the benefit of some
            // regex patterns
            host = host.toLowerCase();

            for (Pattern p : whitelist) {
                // find() accepts a match anywhere in the host, so an unanchored pattern such as
                // b\.test also matches a.b.test; use ^ and $ for exact hosts.
                if (p.matcher(host).find()) {
                    return true;
                }
            }
        } catch (Throwable t) {
            // Invalid URI
        }

        return false;
    }
}
