/*
 * Builds the text of a JSON object step by step, keeping only the members, without outer braces,
 * in a StringBuilder; toString adds the braces. The join and append methods add "name":value
 * members with a comma between them: join(String, String) quotes and escapes the value, while
 * append inserts it as raw JSON text. Names are never escaped. remove scans the top-level members
 * to delete one. cleanJS swaps the Base64 segments that JSObjectValue wraps in @js-start/@js-end
 * markers for their decoded text, which ends up unquoted.
 */
package com.drariria.util.json;

import com.drariria.util.Search;
import com.evdedex.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON片段
 */
public class JSONPart implements JSONString {
    private static final long serialVersionUID = 1L;
    private StringBuilder ret;

    public JSONPart() {
        this(128);
    }

    public JSONPart(int size) {
        ret = new StringBuilder(size);
    }

    /**
     * An empty string makes charAt(0) throw StringIndexOutOfBoundsException. Braces are stripped
     * only when both ends have them, so "{\"a\":1}" is stored as "\"a\":1".
     */
    public JSONPart(String json) {
        this(json.length());
        if (json.charAt(0) == '{' && json.charAt(json.length() - 1) == '}')
            json = json.substring(1, json.length() - 1);
        ret.append(json);
    }

    /**
     * ret is set only by copyFrom, since this constructor does not chain to another.
     */
    public JSONPart(JSONObject object) {
        copyFrom(object);
    }

    /**
     * The capacity counts the value, the name and 3 more characters for the two quotes and the
     * colon; the value is stored raw.
     */
    public JSONPart(String name, String value) {
        this(value.length() + name.length() + 3);
        ret.append("\"").append(name).append("\":").append(value).toString();
    }

    /**
     * The copy gets its own builder, so later changes to either part do not affect the other.
     */
    public JSONPart copy() {
        JSONPart jp = new JSONPart(ret.length());
        jp.ret.append(ret);
        return jp;
    }

    /**
     * Counts characters, not members; join(JSONPart) uses it only to test whether a part is empty.
     */
    public int size() {
        return this.ret.length();
    }

    /**
     * 删除某个元素
     *
     * @param name
     *            要删除的key
     */
    public void remove(String name) {
        // Deletes the first top-level member "name":value with one comma beside it; commas inside
        // strings, objects and arrays do not end a member. An absent key leaves the part as it is.
        String s = ret.toString(), key = new StringBuilder("\"").append(name).append("\":").toString();
        // depth counts open braces and brackets outside strings; from is the index where the
        // current top-level member starts.
        int depth = 0, from = 0;
        boolean quoted = false;
        for (int i = 0; i <= s.length(); i++) {
            // A comma past the end lets the last member be checked like the others.
            char c = i < s.length() ? s.charAt(i) : ',';
            if (quoted) {
                // Skipping the escaped character keeps \" from ending the string.
                if (c == '\\')
                    i++;
                else if (c == '"')
                    quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                // The key must start exactly at the member start, with no whitespace, as join and
                // append write it.
                if (s.startsWith(key, from)) {
                    // Example: in "a":1,"b":2 (length 11), removing a deletes 0..6 along with its
                    // trailing comma; removing b (from 6, i 11) deletes 5..11 along with its
                    // leading comma.
                    ret.delete(from > 0 ? from - 1 : 0, from == 0 && i < s.length() ? i + 1 : i);
                    return;
                }
                from = i + 1;
            }
        }
    }

    /**
     * 合并jp到自身
     *
     * @param jp
     * @return
     */
    public JSONPart join(JSONPart jp) {
        // A null or empty part is skipped so that no stray comma is added; member names are not
        // checked for duplicates.
        if (jp != null && jp.size() > 0) {
            if (ret.length() > 0)
                ret.append(",");
            ret.append(jp.ret);
        }
        return this;
    }

    /**
     * 合并string到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, String value) {
        // A null value is written as the bare token null.
        if (value == null)
            return append(name, "null");
        if (ret.length() > 0)
            ret.append(",");
        ret.append('"').append(name).append("\":\"");
        int pos = -1;
        int len = value.length();
        // Example: the value a"b followed by a newline is written as "a\"b\n".
        while (++pos < len) {
            char c = value.charAt(pos);
            switch (c) {
                // break falls through to append the quote or backslash after its backslash.
                // continue skips the append.
                case '"':
                case '\\': {
                    ret.append('\\');
                    break;
                }
                case '\n': {
                    this.ret.append("\\n");
                    continue;
                }
                case '\r': {
                    // carriage returns are dropped
                    continue;
                }
                default:
                    break;
            }
            ret.append(c);
        }

        ret.append('"');
        return this;
    }

    /**
     * 合并int到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, int value) {
        // Numbers and booleans go through append unquoted, so join("n", 7) adds "n":7.
        return append(name, String.valueOf(value));
    }

    /**
     * 合并float到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, float value) {
        return append(name, String.valueOf(value));
    }

    /**
     * 合并double到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, double value) {
        return append(name, String.valueOf(value));
    }

    /**
     * 合并boolean到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, boolean value) {
        return append(name, String.valueOf(value));
    }

    /**
     * 合并long到自身
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, long value) {
        return append(name, String.valueOf(value));
    }

    /**
     * 危险方法：合并对象到自身，请在jso为String，Intergout，Long，Float，Byte，Double时调用该方法。其余请调用join(String
     * name, String value)方法
     *
     * @param name
     * @param value
     * @return
     */
    public JSONPart join(String name, Object value) {
        // Other JSONString types such as JSONValue, JSObjectValue and JSONPart supply their own
        // raw text. Any other object is escaped as a string, so an Integer 5 becomes "5", with
        // quotes.
        if (value instanceof JSONString) {
            return append(name, ((JSONString) value).toJSONString());
        } else if ((value instanceof JSONObject) || (value instanceof JSONArray)) {
            return append(name, value.toString());
        } else if (value == null) {
            return append(name, "null");
        }
        return join(name, value.toString());
    }

    /**
     * 追加json字符串
     *
     * @param name
     * @param value json格式值
     * @return 合并后的自身
     */
    public JSONPart append(String name, String value) {
        // value must already be valid JSON text, because it is appended without escaping.
        if (ret.length() > 0)
            ret.append(',');
        ret.append('"').append(name).append("\":").append(value);
        return this;
    }

    /**
     * Replaces every occurrence from left to right, changing the builder in place.
     */
    public static void replaceAll(StringBuilder builder, String from, String to) {
        int index = builder.indexOf(from);
        while (index != -1) {
            builder.replace(index, index + from.length(), to);
            // Searching on from the end of the replacement keeps the inserted text from being
            // matched again, so replacing "a" with "aa" still ends.
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    public String toJSONString() {
        return this.toString();
    }

    public void copyFrom(JSONObject json) {
        // Drops the first and last characters, which are the braces JSONObject.toString writes.
        // Whatever content was there before is thrown away.
        String text = json.toString();
        ret = new StringBuilder(text.substring(1, text.length() - 1));
    }

    /**
     * 获得StringBuilder
     *
     * @return StringBuilder
     */
    public StringBuilder getBuilder() {
        // This is the live builder, so edits to it change this part directly.
        return this.ret;
    }

    public boolean equals(Object obj) {
        // The text is compared with braces included, so member order matters. JSONObject.NULL
        // reports equal to null and is therefore rejected. Any object with the same toString
        // matches, so the String "{}" equals an empty part.
        if (obj == null || obj.equals(null)) {
            return false;
        } else {
            return obj.toString().equals(this.toString());
        }
    }

    public JSONObject toJSONObject() throws JSONException {
        // Throws JSONException when the content does not parse, for example after cleanJS has
        // inserted raw script.
        return new JSONObject(this.toString());
    }

    /**
     * 输出为String
     *
     * @return JSON格式String
     */
    public String toString() {
        // The 2 extra characters of capacity hold the braces.
        StringBuilder sb = new StringBuilder(this.ret.length() + 2);
        sb.append("{").append(this.ret).append("}");
        return sb.toString();
    }

    /**
     * 将Base64编码的JS片段解码还原
     */
    public JSONPart cleanJS() {
        JSONPart jp = new JSONPart(this.ret.length());
        StringBuilder sb = new StringBuilder(this.ret.length() + 2);
        // Even indexes are read as plain text and odd indexes as encoded segments. The
        // quote-marker pairs are dropped, which leaves the decoded text unquoted.
        String resultSplit[] = Search.splitKey(this.ret.toString(), "\"@js-start", "@js-end\"");
        for (int i = 0; i < resultSplit.length; i++)
            if (i % 2 == 0) {
                sb.append(resultSplit[i]);
            } else {
                sb.append(Base64.decodeString(resultSplit[i]));
            }
        // The result is a new part; this part is left unchanged.
        jp.ret.append(sb);
        return jp;
    }

}
