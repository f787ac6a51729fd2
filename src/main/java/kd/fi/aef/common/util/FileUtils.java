/*
 * Passes a print request straight to PrintServiceHelper.print and returns the location string it
 * gives, which setPrintFileRelatedInfo can read.
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.util.List;

import kd.bos.print.PrintServiceHelper;

public class FileUtils {

    public static String getPrintUrl(String pageId, String formId, String templateId, List<Object> pks,
            String formType, String printType) throws IOException {
        return PrintServiceHelper.print(pageId, formId, templateId, pks, formType, printType);
    }
}
