/*
 * Takes the part after the last slash; without a slash, the whole path.
 */
package kd.fi.aef.common.util;

public class ElecreceiptUtils {

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
