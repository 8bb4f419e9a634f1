package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.dto.RawJson;

import g.a.b.j_2;
import g.a.b.k_2;
import g.a.b.l_2;
import g.a.b.p_2;

import java.lang.reflect.Type;

/**
 * Utility to keep the raw JSON response in parsable objects too
 */
final class RawJSONDeserializer implements k_2<RawJson> {
    public RawJSONDeserializer() {
    }

    @Override
    public RawJson deserialize(l_2 json, Type typeOfT, j_2 context) throws p_2 {
        // Keeps json.toString() unparsed in RawJson; null input yields null.
        if (json != null) {
            return new RawJson(json.toString());
        }

        return null;
    }
}
