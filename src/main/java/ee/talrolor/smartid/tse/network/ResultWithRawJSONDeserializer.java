package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.dto.RawJson;
import ee.talrolor.smartid.tse.dto.ResultWithRawJson;

import g.a.b.f_2;
import g.a.b.g_2;
import g.a.b.j_2;
import g.a.b.k_2;
import g.a.b.l_2;
import g.a.b.p_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Utility to keep the raw JSON response in parsable objects too
 */
final class ResultWithRawJSONDeserializer implements k_2<ResultWithRawJson> {

    // for deserializing the 'result' into real object
    private final f_2 gson;

    public ResultWithRawJSONDeserializer() {

        g_2 builder
                = new g_2();

        // The inner parser knows RawJson but not ResultWithRawJson, so RawJson fields inside the
        // result stay raw.
        builder.c(RawJson.class, new RawJSONDeserializer());

        this.gson = builder.b();
    }

    @Override
    public ResultWithRawJson deserialize(l_2 json, Type typeOfT, j_2 context) throws p_2 {
        if (json != null && typeOfT != null) {
            // The target must be parameterized, e.g. ResultWithRawJson<X>; a plain class fails
            // this cast with ClassCastException. The JSON is kept as text and also parsed into X.
            ParameterizedType pType = (ParameterizedType) typeOfT;
            Type[] types = pType.getActualTypeArguments();
            if (!(types == null || types.length < 1)) {
                return new ResultWithRawJson(json.toString(), gson.j(json.toString(), types[0]));
            } else {
                throw new p_2("Unable to get the actual type arguments during deserialization");
            }
        }

        return null;
    }
}
