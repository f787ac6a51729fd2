package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

public class ArchiveCommonBillByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private final static Log logger = LogFactory.getLog(ArchiveCommonBillByFpyLogicUnit.class);

    private static final String CLASS_NAME = "ArchiveCommonBillByFpyLogicUnit";

    @Override
    protected void execute() {

        // 进行归档
        // 获取单据标准信息
        String datefield = context.getDateField();
        // 日志对象
        List<DynamicObject> errDyns = new ArrayList<>(16);
        // 结果集
        ArrayList<DynamicObject> dynObjects = new ArrayList<>();
        // ids must not be empty. The first-bill query takes ids.iterator().next().
        QFilter idFilter = new QFilter("id", "in", ids);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        String mainorg = entityType.getMainOrg();
        // 获取当前第一个的期间和主营业务组织

        DynamicObject dyn = QueryServiceHelper.queryOne(billType,
                "id," + mainorg + ".id org," + mainorg + ".number orgnumber," + mainorg + ".name orgname," + datefield
                        + " period",
                new QFilter[] {new QFilter("id", "=", ids.iterator().next())});

        // 获取归档的数据
        Set<Long> isfiling = SingleArchiveUtil.getFilingIds(billType, ids);
        String select = ArchiveUtil.getSelectFields(billType, datefield);
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveCommonBillByFpyLogicUnit.excute", billType, select,
                new QFilter[] {idFilter}, null);
        // The loop below consumes set row by row, so the XML builder gets this copy to make its
        // own pass over the same rows.
        DataSet xmlSet = set.copy();
        // 电子回单可能有多张影像 单据会对应影像 这里单独一个map处理
        Map<Long, List<String>> elecUrlMap = new HashMap<>(16);
        // An electronic receipt can have several image URLs. Blank URLs are skipped, so a bill
        // with only blank URLs gets no entry.
        if ("bei_elecstatement".equals(billType)) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.elecUrlMap", "bei_elecstatement",
                    "id ,urlentry.e_fileservicepath url", new QFilter[] {idFilter}, null)) {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    String url = row.getString("url");
                    if (StringUtils.isNotBlank(url)) {
                        elecUrlMap.computeIfAbsent(id, value -> new ArrayList<>()).add(url);
                    }
                }

            }
        }

        // 对单据的附件进行归档
        String attachtabJson = context.getAttachtabJson();
        // 获取单据和影像的对应关系
        Map<String, Map<Long, List<String>>> imageNumberMap = SingleArchiveUtil.getImageNumberMap(billType, ids);
        // bos_attachment表查询信息 判断是否存在附件 如存在生成对应的path信息和附件名称
        Map<Long, List<Attach>> attachMap = getIdAndAttachFiles(billType, ids, attachtabJson);
        // 判断是否存在附件结束
        // 下面就是生单据数据 和 文件上传
        Date nowTime = new Date();
        // Org and period come from the first id's bill only. They name every uploaded file and the
        // XML for the whole batch.
        String orgNo = dyn.getString("orgnumber");
        String orgName = dyn.getString("orgname");
        String dateStr = DateUtil.getShortStr(dyn.getDate("period"));
        Map<Long, List<String>> billFileNameMap = new HashMap<>(100);

        FpyUploadItem fpyUploadItem = new FpyUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode,
                getBusinessType(billType, false), null, null);
        // 打印文件上传的ids这里会出现部分套打 所以需要对ids重新赋值用于回写状态
        Set<Long> needArchiveIds = new HashSet<>(16);
        // This starts as all ids. A bill is removed only when it has no print template or its
        // print upload fails. The set that remains is written back to the context and passed to
        // the XML builder.
        needArchiveIds.addAll(ids);

        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ",
                "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common", new Object[] {}), billType, ids.size(),
                Thread.currentThread().getName());

        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        Map<String, String> billidsMap = new HashMap<>();
        while (set.hasNext()) {
            Row row = set.next();
            Long billId = row.getLong(idField);
            String billNo = row.getString(billnoField);
            // Key is id + "." + type + "_" + id, with ap_finapbill listed as ap_invoice. For
            // example, bill 7 of ap_finapbill gives "7.ap_invoice_7". The map is filled before the
            // reverse check and before any upload, so it covers every queried bill.
            billidsMap.put(billId + "." + ("ap_finapbill".equals(billType) ? "ap_invoice" : billType) + "_" + billId.toString(), billName + billNo);

            // For example, bill 42 of cas_cashjournal gives "cas_cashjournal_42.pdf".
            String fileName = billType + "_" + billId + ".pdf";
            // One upload item is reused for every bill, so file name, business type, book and period are reset on
            // each row. The electronic-receipt and attachment branches overwrite the file name.
            fpyUploadItem.setFileName(fileName);
            fpyUploadItem.setBusinessType(getBusinessType(billType, false));
            fpyUploadItem.setAccountBookNo(orgNo);
            fpyUploadItem.setAccountBookName(orgName);
            fpyUploadItem.setPeriod(dateStr);
            // 1.套打文件的处理
            if ("2".equals(isReverse)) {
                continue;
            }
            List<Object> pks = new ArrayList<>(2);
            pks.add(billId);
            try {
                String pdfUrl = null;
                // 针对电子回单逻辑 1.pdf列表url 2.拆分URL 3.对应的单据多张摘要性影像
                if ("bei_elecstatement".equals(billType)) {
                    List<String> urls = elecUrlMap.getOrDefault(billId, List.of());
                    FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();

                    for (String url : urls) {
                        // The stored path is turned into a real path before the file name is taken
                        // from it. Each URL is uploaded as its own file, and its name is kept for
                        // the XML.
                        url = attachmentFileService.getFileServiceExt().getRealPath(url);
                        billFileNameMap.computeIfAbsent(billId, value -> new ArrayList<>())
                                .add(ElecreceiptUtils.getFileName(url));
                        fpyUploadItem.setFileName(ElecreceiptUtils.getFileName(url));
                        setAttachmentsRelatedInfo(fpyUploadItem, url);
                        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
                    }

                } else {
                    billFileNameMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(fileName);
                    // A non-blank printSample means one template for all bills. Otherwise each
                    // bill needs its own template entry, and a bill without one is dropped with an
                    // error log.
                    if (StringUtils.isNotBlank(printSample)) {
                        pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);
                    } else {
                        if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                            needArchiveIds.remove(billId);
                            String message = String.format(
                                    ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。",
                                            "ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[] {}),
                                    billType, row.getString(billnoField));
                            errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId,
                                    Long.valueOf(schemeId), isReverse,
                                    TraceIdUtil.getCurrentTraceIdString(), message));
                            continue;
                        }
                        PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                        pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm",
                                printIdandType.getPrintType());
                    }
                    setPrintFileRelatedInfo(fpyUploadItem, pdfUrl);
                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
                }
            } catch (Exception e) {
                needArchiveIds.remove(billId);
                String message = String.format(
                        ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}",
                                "ArchiveCommonBillLogicUnit_2", "fi-aef-common", new Object[] {}),
                        billType, billId, e.getMessage());
                errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.valueOf(schemeId),
                        isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                continue;
            }

            // Attachments are sent only when the flag is "1". An IOException here ends the whole
            // run. It is thrown before errDyns is saved and before any archive record is written.
            if ("1".equals(isNeedAttachFile)) {
                List<Attach> attaches = attachMap.get(billId);
                try {
                    if (attaches != null) {
                        for (Attach attach : attaches) {
                            String url = attach.getUrl();
                            // Name is id_size_name, for example "42_1024_a.pdf". The business type
                            // switches to the attachment code, which is 4 for the default types.
                            fpyUploadItem.setFileName(billId + "_" + attach.getFileSize() + "_" + attach.getFileName());
                            fpyUploadItem.setBusinessType(getBusinessType(billType, true));
                            setAttachmentsRelatedInfo(fpyUploadItem, url);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, false);
                        }
                    }
                } catch (IOException e) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName,
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。",
                                    "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common", new Object[] {}), billName,
                                    ExceptionUtils.getExceptionStackTraceMessage(e)));

                }

            }
            // Status "1" record, built only for bills that reached this point.
            dynObjects.add(SingleArchiveUtil.getArchiveRecordDynamicObject(billType, application, schemeId, row,
                    userId, nowTime, uploadway, "1", null, row.getDate("period"), null, batchCode));
        }

        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
        }
        // With no bill left, the context gets an empty set and the run stops. No XML, records or
        // notice are produced.
        if (needArchiveIds.size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        context.setNeedArchiveIds(needArchiveIds);
        // 生成xml文件
        Map<String, Object> imageMap = getImgConfig(imageNumberMap);
        String xmlstr = "";
        try {
            xmlstr = CreateXmlUtil.createCommonBillXml(xmlSet, billFileNameMap, billName, attachMap, imageMap, billType,
                    flag, isfiling, needArchiveIds);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName,
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("创建%1$s的关联单据xml描述失败{%2$s}。",
                            "ArchiveCommonBillByFpyLogicUnit_6", "fi-aef-common", new Object[] {}), billName,
                            ExceptionUtils.getExceptionStackTraceMessage(e)));

        }
        String desc = String.format(
                ResManager.loadKDString("%s单据", "ArchiveCommonBillByFpyLogicUnit_3", "fi-aef-common",
                        new Object[] {}),
                orgName + dateStr);
        // The XML is named from the "%s单据" text filled with orgName + dateStr, followed by
        // batchCode and ".xml".
        fpyUploadItem.setFilebase64(xmlstr);
        fpyUploadItem.setBusinessType(getBusinessType(billType, false));
        fpyUploadItem.setFileName(desc + batchCode + ".xml");
        fpyUploadItem.setBillidsMap(billidsMap);
        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, true);

        // 存归档记录
        if ("1".equals(isReverse)) {
            saveDynamicObjects(CLASS_NAME, dynObjects, billName, ids, billType);
            saveArchiveConfig(billType, batchCode, isNeedAttachFile, null);
        } else {
            updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(), batchCode);
            deleteArchiveConfig(billType, context.getBatchcode());
        }
        // 发送归档通知
        noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
    }

    // 获取影像信息
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        DynamicObject imagedyo =
                BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig",
                        "number,imagesystermip,imageport,enable",
                        new QFilter[] {imageFilter});
        // 判断是否配置了发票云
        QFilter invoiceFilter = new QFilter("client_id", "!=", "");
        // "enable" is set to "A" only when an invoice-cloud config with a non-empty client_id
        // exists.
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        // Image-system keys are added only when a bas_imageconfig numbered FPY exists. Otherwise
        // the map may be empty.
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }

        return imageMap;
    }

    /**
     * Returns attachments per bill id. Bills without attachments have no key.
     */
    private Map<Long, List<Attach>> getIdAndAttachFiles(String billType, Set<Long> ids, String attachtabJson) {
        Map<Long, List<Attach>> map = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<>();
        // The attachment panel filter applies only when attachtabJson is given. The panel ids are
        // that JSON map's keys.
        if (StringUtils.isNotBlank(attachtabJson)) {
            Map<String, String> attachtabmap = SerializationUtils.fromJsonString(attachtabJson, Map.class);
            qfilters.add(new QFilter("fattachmentpanel", "in", attachtabmap.keySet()));
        }
        qfilters.add(new QFilter("fbilltype", "=", billType));
        // finterid is compared as text, so ids are converted to strings.
        qfilters.add(new QFilter("finterid", "in", ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "fextname,fbilltype,ffileid,finterid,fattachmentname,fsize",
                qfilters.toArray(new QFilter[0]), "finterid")) {

            for (Row row : dataSet) {
                Long id = row.getLong("finterid");
                Attach attach = new Attach();
                attach.setBillId(row.getString("finterid"));
                attach.setBillType(billType);
                attach.setExtName(row.getString("fextname"));
                attach.setFileName(row.getString("fattachmentname"));
                attach.setUrl(row.getString("ffileid"));
                attach.setFileSize(row.getLong("fsize"));
                if (map.containsKey(id)) {
                    map.get(id).add(attach);
                } else {
                    List<Attach> list = new ArrayList<>();
                    list.add(attach);
                    map.put(id, list);
                }

            }
        }
        return map;
    }

    private int getBusinessType(String billtype, boolean isattach) {
        int businessType = 0;
        // Cash and bank types keep their code whether or not the file is an attachment. Every
        // other type gets 3, or 4 for an attachment.
        switch (billtype) {
            case "cas_bankstatement":
            case "bei_elecstatement":
                businessType = 20;
                break;
            case "cas_cashjournal":
                businessType = 18;
                break;
            case "cas_bankjournal":
                businessType = 17;
                break;
            case "cas_balanceadjust":
                businessType = 19;
                break;
            default:
                businessType = 3;
                if (isattach) {
                    businessType = 4;
                }
        }
        return businessType;
    }

}
