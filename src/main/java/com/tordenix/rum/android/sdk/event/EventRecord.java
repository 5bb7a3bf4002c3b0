/*
 * Pairs an event name with a read-only view of its attributes and turns them into JSON of the form
 * {"name":...,"attributes":{...}} for listeners and logging.
 */
package com.tordenix.rum.android.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * One reported event: its name and its attributes. Null attributes are left out of the JSON.
 */
public class EventRecord {
    public final String name;
    public final Map<String, Object> attributes;

    public EventRecord(String name, Map<String, Object> attributes) {
        this.name = name;
        // A view, not a copy: later changes to the caller's map show through, and a null map
        // throws NullPointerException here.
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object get(String key) {
        return attributes.get(key);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            JSONObject attrs = new JSONObject();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (entry.getValue() != null) {
                    // wrap turns maps, collections and arrays into JSON objects and arrays.
                    attrs.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            }
            json.put("attributes", attrs);
        } catch (JSONException ignored) {
            // keys are never null, so put does not throw
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Gives the same text as toJson, so printing a record prints its JSON.
        return toJson();
    }
}
