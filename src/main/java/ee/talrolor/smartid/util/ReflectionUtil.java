package ee.talrolor.smartid.util;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utility class for Java reflection.
 */
public class ReflectionUtil {

    /**
     * Tries to find a method matching the given objects class and getterName and return the String result of the
     * invoked method. Returns Null if any error occurs, or if result is not String.
     * @param object an object
     * @param getterName name of the expected getter method
     * @return String result of the object's getter or null
     */
    public static String callStringGetterByName (Object object, String getterName) {
        // Stays null for a null object, an empty name, any reflection or getter failure, a null
        // return, or a non-String return.
        String result = null;
        if(object != null && !TextUtils.isEmpty(getterName)){
            try {
                // getMethod finds only public methods, inherited ones included, with no
                // parameters. A getter that takes arguments counts as missing.
                Method m = object.getClass().getMethod(getterName);
                // Exceptions thrown by the getter itself arrive wrapped in
                // InvocationTargetException and are logged below, never rethrown.
                Object methodResult = m.invoke(object);
                if (methodResult instanceof String){
                    result = (String) methodResult;
                }
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e){
                // At least one of the possible reflection exceptions happened. Don't invoke the getter but log as
                // debug, so it is possible to see in debug sessions the specific details but does not log a warning.
                Log.getInstance(ReflectionUtil.class).d("callStringGetterByName - failed to call the getter " +
                        getterName + "() via reflection (you can probably ignore this warning, older API is being " +
                        "used)", e);
            } catch (Throwable t) {
                // Catch all other exceptions that should never occur
                Log.getInstance(ReflectionUtil.class).d("callStringGetterByName - failed to call the getter " +
                        getterName + "() via reflection (you can probably ignore this warning, older API is being " +
                        "used)", t);
            }

        }
        return result;
    }

    /**
     * Checks whether the given object has a public no-argument method with the provided name.
     * @return true if such method exists, otherwise false.
     */
    public static boolean hasStringGetterByName (Object object, String getterName){
        // Only the existence of a public no-argument method is checked. Its return type is not
        // checked, so a non-String getter still yields true.
        boolean result = false;
        if(object != null && !TextUtils.isEmpty(getterName)) {
            try {
                object.getClass().getMethod(getterName);
                result = true;
            } catch (NoSuchMethodException nsme) {
                // The getter was not found. Log as debug, so it is possible to see in debug sessions the specific
                // details but does not log a warning.
                Log.getInstance(ReflectionUtil.class).d("hasStringGetterByName - failed to find the getter" +
                        getterName + "() via reflection (you can probably ignore this warning, older API is being " +
                        "used)", nsme);
            } catch (Throwable t){
                // Other failures, such as a SecurityException from getMethod, are logged at debug
                // level too. The caller just sees false.
                Log.getInstance(ReflectionUtil.class).d("hasStringGetterByName - failed to find the getter " +
                        getterName +  "() via reflection (you can probably ignore this warning, older API is being " +
                        "used)", t);
            }
        }
        return result;
    }

}
