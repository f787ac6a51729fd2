// Platform stand-in: trace ids, a new one each call.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        return UUID.randomUUID().toString();
    }
}
