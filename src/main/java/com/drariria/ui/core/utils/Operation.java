/*
 * Holds an operation's title, name and icon and precomputes a JSON string with icon, title and
 * events. The events text is wrapped in a JSONValue before being put; name is kept only on the
 * object and not put in the JSON.
 */
package com.drariria.ui.core.utils;

import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;

public class Operation {
    String title;
    String name;
    /**
     * Serialized JSON; the constructor's local variable of the same name shadows this field.
     */
    String json;
    String icon;

    public Operation(String title, String name, String events, String icon) {
	this.title = title;
	this.name = name;
	this.icon = icon;
	JSONObject json = new JSONObject();
	try {
	    json.put("icon", icon);
	    json.put("title", title);
	    json.put("events", new JSONValue(events));
	} catch (JSONException e) {
	    this.json = "{}";
	}
	// Serialized from whatever keys were put before any JSONException.
	this.json = json.toString();
    }

    public String getTitle() {
	return title;
    }

    public String getJson() {
	return json;
    }

    public String getIcon() {
	return icon;
    }

    public String getName() {
	return name;
    }
}
