/*
 * Process-wide helpers: leveled logging to standard error, and two converters for values read
 * through org.json, used by the loader, the parser and the function calls.
 */
package unnamed;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * Messages on standard error, and helpers for the values that org.json gives.
 */
public final class Log {

    private Log() {
    }

    /**
     * Writes the message when level is at or below the threshold: 3, or the system property
     * "log.level" when it is set. Level 4 is for traces and 5 for details.
     */
    public static void log(int level, String message) {
        // The property is read on every call, so changing it while running takes effect at once; a
        // value that is not an integer falls back to 3.
        if (level <= Integer.getInteger("log.level", 3)) {
            System.err.println(message);
        }
    }

    /**
     * Errors and notices, at level 1.
     */
    public static void log(String message) {
        log(1, message);
    }

    public static String[] keysOf(JSONObject object) {
        // Copies the keys into a new array, so the result does not follow later changes to the
        // object.
        return object.keySet().toArray(new String[0]);
    }

    /**
     * Integer and Double come back as they are. Other whole numbers that fit an int become
     * Integer, any other Number becomes Double, and what is not a Number comes back unchanged.
     */
    public static Object normalizeNumber(Object value) {
        if (!(value instanceof Number) || value instanceof Integer || value instanceof Double) {
            return value;
        }
        Number number = (Number) value;
        if (value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger) {
            BigInteger whole = (value instanceof BigInteger) ? (BigInteger) value :
                    BigInteger.valueOf(number.longValue());
            // A bitLength below 32 means the value lies within the int range, -2147483648 to
            // 2147483647; 12345678901 has 34 bits and becomes Double 1.2345678901E10.
            if (whole.bitLength() < 32) {
                return Integer.valueOf(whole.intValue());
            }
        }
        return Double.valueOf(number.doubleValue());
    }
}
