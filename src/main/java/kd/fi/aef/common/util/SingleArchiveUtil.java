package kd.fi.aef.common.util;

import java.util.*;

import kd.bos.algo.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.*;
import kd.fi.aef.helper.QueryFinanceBillHelper;

public class SingleArchiveUtil {

    public static QFilter[] getFilingFilters(String billType, Set<Long> ids) {
        return new QFilter[] {new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids),
            new QFilter("status", "=", "1")};
    }

    public static Set<Long> getFilingIds(String billType, Set<Long> ids) {
        Set<Long> filingIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.getFilingIds", "aef_archiverecord",
                "billid", getFilingFilters(billType, ids), null)) {
            dataSet.forEach(row -> filingIds.add(row.getLong("billid")));
        }
        return filingIds;
    }

    public static Map<String, Map<Long, List<String>>> getImageNumberMap(String billType, Set<Long> ids) {
        Map<Long, List<String>> imageNumbers = new HashMap<>();
        QFilter[] filters = {new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.getImageNumberMap", "aef_billimage",
                "billid,imagenumber", filters, null)) {
            dataSet.forEach(row -> imageNumbers.computeIfAbsent(row.getLong("billid"), value -> new ArrayList<>())
                    .add(row.getString("imagenumber")));
        }
        return Collections.singletonMap(billType, imageNumbers);
    }

    public static DynamicObject getArchiveRecordDynamicObject(String billType, String application, String schemeId,
            Row row, Long userId, Date archiveTime, String uploadway, String status, String reverseReason,
            Date period, Date reverseDate, String batchCode) {
        String billNo = QueryFinanceBillHelper.getBillNo(billType);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("aef_archiverecord");
        record.set("billtype", billType);
        record.set("application", application);
        record.set("scheme", schemeId);
        record.set("billid", row.getLong(ArchiveUtil.getFieldName(billType, "id")));
        record.set("billno", row.getString(ArchiveUtil.getFieldName(billType, billNo)));
        record.set("org", row.getLong(ArchiveUtil.getFieldName(billType, ArchiveUtil.getMainOrgId(billType))));
        record.set("creator", userId);
        record.set("archivetime", archiveTime);
        record.set("uploadway", uploadway);
        record.set("status", status);
        record.set("reversereason", reverseReason);
        record.set("period", period);
        record.set("reversedate", reverseDate);
        record.set("batchcode", batchCode);
        return record;
    }
}
