/*
 * Tests UriUtils' query encoding, building, appending and parsing, plus its http check and host
 * whitelist. Also covers HttpUtils' parameter lists and Rfc2109Utils' cookie header parser,
 * including which malformed input throws which exception.
 */
package com.evsavio.android.net;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.evsavio.android.http.HttpUtils;
import com.evsavio.android.http.Rfc2109Utils;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UriHttpCookieTest {

    @Test
    public void queriesAreBuiltAppendedAndParsed() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("q", "a b&c");
        // Form encoding turns a space into + and & into %26, so "a b&c" gives q=a+b%26c.
        assertEquals("q=a+b%26c", UriUtils.encode(bundle));
        // A null bundle encodes to the empty string.
        assertEquals("", UriUtils.encode(null));
        Bundle numbers = new Bundle();
        numbers.putInt("n", 7);
        // Non-string values are written as text, so the int 7 becomes 7.
        assertEquals("n=7", UriUtils.encode(numbers));

        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("a b", "c&d"), new BasicNameValuePair("e", "f"));
        // True encodes names and values alike; false joins them unchanged.
        assertEquals("a+b=c%26d&e=f", UriUtils.buildQuery(pairs, true));
        assertEquals("a b=c&d&e=f", UriUtils.buildQuery(pairs, false));
        // An empty list gives null, not the empty string.
        assertNull(UriUtils.buildQuery(new ArrayList<NameValuePair>(), true));

        // The query goes in before the fragment, so #top stays last.
        assertEquals("http://h/p?a=1#top", UriUtils.appendQuery(URI.create("http://h/p#top"), "a=1").toString());
        // An existing query is joined to the new one with &.
        assertEquals("http://h/p?x=1&a=1", UriUtils.appendQuery(URI.create("http://h/p?x=1"), "a=1").toString());
        // An empty query after ? takes the new one without a leading &.
        assertEquals("http://h/p?a=1", UriUtils.appendQuery(URI.create("http://h/p?"), "a=1").toString());
        assertThrows(NullPointerException.class, () -> UriUtils.appendQuery(URI.create("http://h/"), null));

        // The duplicate x keeps its last value, a bare y maps to "", z=a=b keeps only a, and %20
        // decodes to a space.
        Bundle query = UriUtils.parseQuery("http://h/p?x=1&y&z=a=b&x=2&s=a%20b");
        assertEquals("2", query.getString("x"));
        assertEquals("", query.getString("y"));
        assertEquals("a", query.getString("z"));
        assertEquals("a b", query.getString("s"));
        // A null query decodes to an empty result, not null.
        assertTrue(UriUtils.decodeQuery(null).isEmpty());
    }

    @Test
    public void httpCheckAndHostWhitelist() {
        // The scheme check ignores case.
        assertTrue(UriUtils.isHttpUri("HTTPS://h/p"));
        assertFalse(UriUtils.isHttpUri("ftp://h/p"));
        assertFalse(UriUtils.isHttpUri("mailto:a@example.com"));
        assertFalse(UriUtils.isHttpUri("/relative"));
        // The space makes this an invalid URI, which is reported as false rather than thrown.
        assertFalse(UriUtils.isHttpUri("http://bad host/"));

        // Patterns are searched for within the host, not matched against all of it, so this one is
        // anchored to need example.com at the end and at a label boundary.
        List<Pattern> anchored = Collections.singletonList(Pattern.compile("(^|\\.)example\\.com$"));
        // Upper-case letters in the host still match the lower-case pattern.
        assertTrue(UriUtils.uriMatchesHostWhitelist("http://WWW.Example.com/x", anchored));
        // The $ anchor refuses a host that only begins with example.com.
        assertFalse(UriUtils.uriMatchesHostWhitelist("http://example.com.evil.org/", anchored));
        // Without anchors, example is found inside notexample.org.
        assertTrue(UriUtils.uriMatchesHostWhitelist("http://notexample.org/", Collections.singletonList(Pattern.compile("example"))));
        // A URI with no host never matches, and a null whitelist likewise gives false.
        assertFalse(UriUtils.uriMatchesHostWhitelist("mailto:a@example.com", anchored));
        assertFalse(UriUtils.uriMatchesHostWhitelist("http://example.com/", null));
    }

    @Test
    public void parameterListsFromMapsAndJson() throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", 1);
        map.put("b", true);
        // Entries keep the map's iteration order, and values become text: 1 and true.
        assertEquals("[a=1, b=true]", HttpUtils.parameterListFromMap(map).toString());
        map.put("c", null);
        // A null value throws NullPointerException.
        assertThrows(NullPointerException.class, () -> HttpUtils.parameterListFromMap(map));

        List<NameValuePair> params = HttpUtils.parameterListFromJsonObject(new JSONObject("{\"o\":{\"k\":\"v\"}}"));
        assertEquals("o", params.get(0).getName());
        // A nested object is sent as its JSON text.
        assertEquals("{\"k\":\"v\"}", params.get(0).getValue());
        assertThrows(NullPointerException.class, () -> HttpUtils.parameterListFromJsonObject(null));
    }

    @Test
    public void cookieHeadersAreParsed() {
        // $Version is dropped and the quotes are stripped with the inner space kept. The bare b
        // gets an empty value, and c's unquoted value ends at the space, leaving four cookies.
        List<Cookie> cookies = Rfc2109Utils.parseCookieHeaderValue("$Version=1; a=\"x y\"; b; c=d e ;f=g");
        StringBuilder sb = new StringBuilder();
        for (Cookie c : cookies) sb.append(c.getName()).append('=').append(c.getValue()).append('|');
        assertEquals("a=x y|b=|c=d|f=g|", sb.toString());
        // An empty part between two semicolons leaves only the first cookie.
        assertEquals(1, Rfc2109Utils.parseCookieHeaderValue("a=1;;b=2").size());

        // An unclosed quote throws IndexOutOfBoundsException; a name followed by other text, or
        // text right after a closing quote, throws IllegalArgumentException.
        assertThrows(IndexOutOfBoundsException.class, () -> Rfc2109Utils.parseCookieHeaderValue("a=\"x"));
        assertThrows(IllegalArgumentException.class, () -> Rfc2109Utils.parseCookieHeaderValue("a b"));
        assertThrows(IllegalArgumentException.class, () -> Rfc2109Utils.parseCookieHeaderValue("a=\"x\"y"));
    }
}
