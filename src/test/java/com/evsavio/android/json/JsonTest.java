/*
 * Tests JsonObjectValidator's key rules and added rules. Also covers JsonUtils' conversion between
 * Java and org.json values, its structural equality, int array reading, refused input and shallow
 * copy.
 */
package com.evsavio.android.json;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void validatorReportsEachBrokenKeyRule() throws Exception {
        // registerKey takes a name, an expected type (null for any), whether the key is required
        // and whether a null value is allowed.
        JsonObjectValidator v = new JsonObjectValidator();
        v.registerKey("title", String.class, true, false);
        v.registerKey("count", Integer.class, false, false);
        v.registerKey("note", String.class, false, true);
        v.registerKey("any", null, false, false);

        // True reports unknown keys; this object passes because note may be null and any accepts
        // an array.
        assertFalse(v.validate(new JSONObject("{\"title\":\"t\",\"note\":null,\"any\":[1]}"), true).isError());
        // With false, extra is ignored, while the missing title and the null count are each
        // reported.
        JsonObjectValidator.ValidationResult r = v.validate(new JSONObject("{\"count\":null,\"any\":\"x\",\"extra\":1}"), false);
        assertEquals(Arrays.asList("Required entry does not exist"), r.getErrorsForKey("title"));
        assertEquals(Arrays.asList("Value cannot be null"), r.getErrorsForKey("count"));
        assertNull(r.getErrorsForKey("extra"));

        // In the description, the unknown key comes before the type error, and the entries are
        // joined with no separator.
        r = v.validate(new JSONObject("{\"title\":5,\"extra\":1}"), true);
        assertEquals("Error on key [extra]: Unrecognized key"
                + "Error on key [title]: Expected object of type [java.lang.String], got type [java.lang.Integer]",
                r.getErrorDescription());
    }

    @Test
    public void addedRulesRunOnlyAfterTheKeyRulePasses() throws Exception {
        JsonObjectValidator v = new JsonObjectValidator();
        v.registerKey("ids", JSONArray.class, true, false);
        // An added rule gets the key's value and returns an error message, or null for none.
        v.addRule("ids", new JsonObjectValidator.ArrayComponentTypeRule(Integer.class));
        v.addRule("ids", value -> "second rule");
        // tag has no registerKey, yet with true it is not reported as unrecognized once it has a
        // rule.
        v.addRule("tag", value -> value == null ? null : "tag " + value);

        JsonObjectValidator.ValidationResult r = v.validate(new JSONObject("{\"ids\":[1,\"a\",null],\"tag\":\"x\"}"), true);
        // Only index 1 is reported for the array, and the null at index 2 adds no message; both
        // added rules run in the order they were added.
        assertEquals(Arrays.asList("Invalid value at index [1]: Expected type [java.lang.Integer], got type [java.lang.String]",
                "second rule"), r.getErrorsForKey("ids"));
        assertEquals(Arrays.asList("tag x"), r.getErrorsForKey("tag"));

        r = v.validate(new JSONObject("{\"ids\":\"1\"}"), true);
        // A string where an array is required fails the key rule alone; the added rules are
        // skipped, leaving one message.
        assertEquals(1, r.getErrorsForKey("ids").size());
        // The absent tag gets no error list.
        assertNull(r.getErrorsForKey("tag"));
        // The component type must not be null.
        assertThrows(NullPointerException.class, () -> new JsonObjectValidator.ArrayComponentTypeRule(null));
    }

    @Test
    public void javaValuesGoToJsonAndBack() throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // A null map value becomes JSON null and keeps its key.
        map.put("n", null);
        // 4000000000 is beyond int range, so it stays a long; the inner map's Integer key 7
        // becomes the string "7".
        map.put("list", new Object[]{1, 4000000000L, 1.5, "s", Collections.singletonMap(7, true)});
        JSONObject json = (JSONObject) JsonUtils.toJson(map);
        // The literal's key order differs from the map's insertion order, so equals compares
        // objects by content.
        assertTrue(JsonUtils.equals(new JSONObject("{\"list\":[1,4000000000,1.5,\"s\",{\"7\":true}],\"n\":null}"), json));

        // Back in Java, JSON null returns as null, arrays as Object[], and each number keeps its
        // Integer, Long or Double type.
        Map<?, ?> back = (Map<?, ?>) JsonUtils.fromJson(json);
        assertTrue(back.containsKey("n"));
        assertNull(back.get("n"));
        Object[] list = (Object[]) back.get("list");
        assertEquals(Arrays.asList(1, 4000000000L, 1.5, "s"), Arrays.asList(list).subList(0, 4));
        // The key stays "7", so a non-string key does not come back as it went in.
        assertEquals(Collections.singletonMap("7", true), list[4]);

        // Java null and JSONObject.NULL count as equal, but 1 and 1L do not: the numeric types
        // must match.
        assertTrue(JsonUtils.equals(null, JSONObject.NULL));
        assertFalse(JsonUtils.equals(1, 1L));
        assertFalse(JsonUtils.equals(new JSONObject("{\"a\":1}"), new JSONObject("{\"b\":1}")));
        // Numeric strings are accepted, so "4" reads as 4.
        assertArrayEquals(new int[]{3, 4}, JsonUtils.intArrayFromJson(new JSONArray("[3,\"4\"]")));
    }

    @Test
    public void invalidValuesAreRefusedAndCopiesAreShallow() throws Exception {
        // NaN and infinities cannot be JSON numbers, and objects of unsupported types are refused.
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.toJson(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.toJson(new Object()));
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.fromJson(Double.POSITIVE_INFINITY));
        // A null argument to fromJson throws NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> JsonUtils.fromJson(null));
        // One non-numeric string fails the whole array.
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.intArrayFromJson(new JSONArray("[1,\"x\"]")));

        JSONObject original = new JSONObject("{\"a\":1,\"inner\":{\"b\":2}}");
        // Only the top level is copied: setting a on the copy leaves the original at 1, while
        // inner is the same object in both.
        JSONObject copy = JsonUtils.copy(original);
        copy.put("a", 9);
        assertEquals(1, original.getInt("a"));
        assertSame(original.get("inner"), copy.get("inner"));
    }
}
