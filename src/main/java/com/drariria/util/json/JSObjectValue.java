/*
 * Base64-encodes the object's toString text between quoted @js-start and @js-end markers, so it
 * travels through JSON as a string until JSONPart.cleanJS decodes it in place; toString returns
 * the plain text.
 */
package com.drariria.util.json;

import com.evdedex.util.Base64;

public class JSObjectValue implements JSONString {
    private Object ret = null;

    public JSObjectValue(Object obj) {
        this.ret = obj;
    }

    @Override
    public String toJSONString() {
        StringBuilder sb = new StringBuilder("\"@js-start");
        return sb.append(Base64.encodeString(ret.toString())).append("@js-end\"")
                .toString();
    }

    public String toString() {
        return ret.toString();
    }
}
