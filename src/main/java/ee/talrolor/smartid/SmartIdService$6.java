/*
 * Gson TypeToken subclass fixed to Boolean, so its generic supertype carries Boolean at runtime.
 */
package ee.talrolor.smartid;

import com.google.gson.reflect.TypeToken;

class SmartIdService$6 extends TypeToken<Boolean>
{
}
