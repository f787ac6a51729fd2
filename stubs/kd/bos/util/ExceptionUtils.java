// Platform stand-in: exception utilities.
package kd.bos.util;

import java.util.Arrays;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable e) {
        return e + " " + Arrays.toString(e.getStackTrace());
    }
}
