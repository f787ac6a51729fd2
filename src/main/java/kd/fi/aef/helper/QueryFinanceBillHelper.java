/*
 * Reads the bill-number field name from the bill type's registered metadata.
 */
package kd.fi.aef.helper;

import kd.bos.entity.EntityMetadataCache;

public class QueryFinanceBillHelper {

    public static String getBillNo(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getBillNo();
    }
}
