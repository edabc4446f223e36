package com.drariria.util.json;

import java.io.Serializable;

/**
 * JSONPart splices this output in verbatim, with no quoting or escaping.
 */
public interface JSONString extends Serializable, org.json.JSONString {

    /**
     * The <code>toJSONString</code> method allows a class to produce its own
     * JSON serialization.
     *
     * @return A strictly syntactically correct JSON text.
     */
    public String toJSONString();
}
