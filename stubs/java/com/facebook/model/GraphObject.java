// Stand-in for the Facebook SDK 3.x (com.facebook.model.GraphObject), which no registry serves as a
// plain jar: a wrapper of a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String name);

    final class Factory {
        private Factory() {
        }

        public static GraphObject create(final JSONObject json) {
            return new GraphObject() {
                @Override
                public JSONObject getInnerJSONObject() {
                    return json;
                }

                @Override
                public Object getProperty(String name) {
                    return json.opt(name);
                }
            };
        }
    }
}
