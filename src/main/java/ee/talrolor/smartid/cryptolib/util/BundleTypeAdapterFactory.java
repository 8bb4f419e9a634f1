/*
 * Gson factory that handles only Bundle types and returns null for all others, so Gson moves on to
 * its other adapters. Writing turns each bundle key into a nested object that holds the value's
 * class name and the value's own Gson JSON. Reading loads that class by name, has Gson rebuild the
 * value, and puts it back with the matching Bundle put method.
 */
package ee.talrolor.smartid.cryptolib.util;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Lets Gson store and restore {@link Bundle} values inside stored objects. Each entry is written
 * as its key with the class name and the value, so that the value comes back with its own type.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // isAssignableFrom also accepts Bundle subclasses, but read always builds a plain Bundle.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                if (bundle == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    out.name(key);
                    // A null entry is written as a bare JSON null with no type object, and read
                    // turns it back into a null string.
                    if (value == null) {
                        out.nullValue();
                        continue;
                    }
                    out.beginObject();
                    out.name("type").value(value.getClass().getName());
                    out.name("value");
                    // Serializing with the runtime class rather than Object lets a nested Bundle
                    // pass through this same factory again.
                    gson.toJson(value, value.getClass(), out);
                    out.endObject();
                }
                out.endObject();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        bundle.putString(key, null);
                        continue;
                    }
                    // Parsing the whole entry object at once lets type be read whatever order the
                    // two names appear in.
                    JsonObject entry = JsonParser.parseReader(in).getAsJsonObject();
                    Object value;
                    try {
                        value = gson.fromJson(entry.get("value"), Class.forName(entry.get("type").getAsString()));
                    } catch (ClassNotFoundException e) {
                        // A stored class name that can no longer be loaded is reported as a JSON
                        // syntax error.
                        throw new JsonSyntaxException(e);
                    }
                    if (value instanceof Bundle) {
                        bundle.putBundle(key, (Bundle) value);
                    } else if (value instanceof Parcelable) {
                        bundle.putParcelable(key, (Parcelable) value);
                    } else {
                        // Any value that is neither a Bundle nor a Parcelable is cast to
                        // Serializable; a String or an Integer, for example, is stored this way.
                        bundle.putSerializable(key, (Serializable) value);
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }
}
