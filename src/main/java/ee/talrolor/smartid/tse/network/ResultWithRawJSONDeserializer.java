/*
 * Deserializes a ResultWithRawJson by storing the element's JSON text alongside an object parsed
 * from that same text. That object takes the type argument of the requested generic type.
 */
package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.dto.RawJson;
import ee.talrolor.smartid.tse.dto.ResultWithRawJson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Utility to keep the raw JSON response in parsable objects too
 */
final class ResultWithRawJSONDeserializer implements JsonDeserializer<ResultWithRawJson> {

    // for deserializing the 'result' into real object
    private final Gson gson;

    public ResultWithRawJSONDeserializer() {

        GsonBuilder builder
                = new GsonBuilder();

        // The inner parser knows RawJson fields, so those fields keep their text inside the parsed
        // result too.
        builder.registerTypeAdapter(RawJson.class, new RawJSONDeserializer());

        this.gson = builder.create();
    }

    @Override
    public ResultWithRawJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json != null && typeOfT != null) {
            // typeOfT is cast as a parameterized type; for ResultWithRawJson<X>, types[0] is X and
            // the JSON is parsed into an X.
            ParameterizedType pType = (ParameterizedType) typeOfT;
            Type[] types = pType.getActualTypeArguments();
            if (!(types == null || types.length < 1)) {
                return new ResultWithRawJson(json.toString(), gson.fromJson(json.toString(), types[0]));
            } else {
                throw new JsonParseException("Unable to get the actual type arguments during deserialization");
            }
        }

        // A null element or a null type gives null.
        return null;
    }
}
