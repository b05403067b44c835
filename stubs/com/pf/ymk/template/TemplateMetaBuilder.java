// Stand-in for the maker's template meta (look name and notes) builder, written from the app's call sites.
package com.pf.ymk.template;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateMetaBuilder {
    private String name = "";

    public TemplateMetaBuilder() {
    }

    public TemplateMetaBuilder(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                name = new JSONObject(json).optString("name", "");
            } catch (JSONException e) {
                name = "";
            }
        }
    }

    public TemplateMetaBuilder setName(String name) {
        this.name = name == null ? "" : name;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    /** The meta as JSON text, e.g. {"name":"Look 1"}. */
    public String build() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
