/*
 * Logs info messages, and builds and saves aef_archiveerrorlog rows that record why one bill was
 * not archived.
 */
package kd.fi.aef.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogUtil {

    public static void printLog(Log log, String text, Object... args) {
        log.info(text, args);
    }

    /**
     * This only builds the row and does not save it. Callers collect the rows and pass them to
     * saveErrorLog, which saves them all in one call.
     */
    public static DynamicObject generateArchiveErrorLog(String billType, Long billId, Long schemeId, String isReverse,
            String traceId, String message) {
        DynamicObject errorLog = BusinessDataServiceHelper.newDynamicObject("aef_archiveerrorlog");
        errorLog.set("billtype", billType);
        errorLog.set("billid", billId);
        errorLog.set("scheme", schemeId);
        errorLog.set("isreverse", isReverse);
        errorLog.set("traceid", traceId);
        errorLog.set("message", message);
        return errorLog;
    }

    public static void saveErrorLog(List<DynamicObject> errorLogs) {
        BusinessDataServiceHelper.save(errorLogs.toArray(new DynamicObject[0]));
    }
}
