/*
 * Turns any JSON element into a RawJson holding its serialized text, so a field keeps the exact
 * JSON it was parsed from.
 */
package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.dto.RawJson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Utility to keep the raw JSON response in parsable objects too
 */
final class RawJSONDeserializer implements JsonDeserializer<RawJson> {
    public RawJSONDeserializer() {
    }

    @Override
    public RawJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A null element maps to a null RawJson.
        if (json != null) {
            return new RawJson(json.toString());
        }

        return null;
    }
}
