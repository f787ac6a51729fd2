/*
 * Formats a date as yyyy-MM-dd text in the JVM default time zone.
 */
package kd.fi.aef.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String getShortStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
