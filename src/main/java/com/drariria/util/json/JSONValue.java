/*
 * Wraps any object so JSONPart.join inserts its toString text raw, without quotes; a null object
 * makes both methods throw NullPointerException.
 */
package com.drariria.util.json;

public class JSONValue implements JSONString {
    private Object ret = null;

    public JSONValue(Object obj) {
        this.ret = obj;
    }

    @Override
    public String toJSONString() {
        return ret.toString();
    }

    public String toString() {
        return ret.toString();
    }
}
