/*
 * Builds the select list for a bill query, aliasing each dotted field with underscores so rows can
 * be read back through getFieldName under the same names.
 */
package kd.fi.aef.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.aef.helper.QueryFinanceBillHelper;

public class ArchiveUtil {

    /**
     * With bill number "billno", main org "org" and dateField "bizdate", this gives "id id,billno
     * billno,org.id org_id,bizdate period".
     */
    public static String getSelectFields(String billType, String dateField) {
        String billNo = QueryFinanceBillHelper.getBillNo(billType);
        String mainOrgId = getMainOrgId(billType);
        return "id " + getFieldName(billType, "id") + "," + billNo + " " + getFieldName(billType, billNo) + ","
                + mainOrgId + " " + getFieldName(billType, mainOrgId) + "," + dateField + " period";
    }

    public static String getMainOrgId(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getMainOrg() + ".id";
    }

    public static String getFieldName(String billType, String field) {
        return field.replace('.', '_');
    }
}
