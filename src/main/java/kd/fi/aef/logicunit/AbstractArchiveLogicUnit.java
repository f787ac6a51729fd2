package kd.fi.aef.logicunit;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.*;

public abstract class AbstractArchiveLogicUnit {

    protected ArchiveContext context;
    protected String billType;
    protected Set<Long> ids;
    protected String archivesCode;
    protected String batchCode;
    protected String billName;
    protected String isReverse;
    protected String printSample;
    protected String pageId;
    protected String printId;
    protected String printType;
    protected Map<Long, PrintIdandType> billIdAndPrintIdMap;
    protected String schemeId;
    protected String isNeedAttachFile;
    protected String application;
    protected Long userId;
    protected String uploadway;
    protected String flag;
    protected String uploadUrl;
    protected String uploadNoticeUrl;

    public void run(ArchiveContext context) {
        this.context = context;
        execute();
    }

    protected abstract void execute();

    protected void uploadFile(String url, FpyUploadItem item, String billName, String className, boolean isXml) {
        if (isXml) {
            item.setFilebase64(Base64.getEncoder().encodeToString(item.getFilebase64().getBytes(StandardCharsets.UTF_8)));
        }
        post(url, item, billName);
    }

    protected void noticeArchive(String url, FpyUploadItem item, String billName, String className) {
        item.setFilebase64(null);
        post(url, item, billName);
    }

    private void post(String url, FpyUploadItem item, String billName) {
        String error;
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(SerializationUtils.toJsonString(item).getBytes(StandardCharsets.UTF_8));
            }
            error = "HTTP " + connection.getResponseCode();
            if (connection.getResponseCode() / 100 == 2) {
                return;
            }
        } catch (IOException e) {
            error = e.toString();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的文件%2$s上传至电子档案失败：%3$s",
                "AbstractArchiveLogicUnit_0", "fi-aef-common", new Object[] {}), billName, item.getFileName(), error));
    }

    protected void setPrintFileRelatedInfo(FpyUploadItem item, String pdfUrl) throws IOException {
        setAttachmentsRelatedInfo(item, pdfUrl);
    }

    protected void setAttachmentsRelatedInfo(FpyUploadItem item, String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            item.setFilebase64(Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
    }

    protected void saveDynamicObjects(String className, List<DynamicObject> records, String billName, Set<Long> ids,
            String billType) {
        BusinessDataServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    protected void saveArchiveConfig(String billType, String batchCode, String isNeedAttachFile, String remark) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("aef_archiveconfig");
        config.set("billtype", billType);
        config.set("batchcode", batchCode);
        config.set("isneedattachfile", isNeedAttachFile);
        BusinessDataServiceHelper.save(new DynamicObject[] {config});
    }

    protected void updateRecordToReserve(String className, Set<Long> ids, String billType, String reason,
            String batchCode) {
        DynamicObject[] records = BusinessDataServiceHelper.load("aef_archiverecord",
                "status,reversereason,reversedate,batchcode", SingleArchiveUtil.getFilingFilters(billType, ids));
        Date now = new Date();
        for (DynamicObject record : records) {
            record.set("status", "2");
            record.set("reversereason", reason);
            record.set("reversedate", now);
            record.set("batchcode", batchCode);
        }
        BusinessDataServiceHelper.save(records);
    }

    protected void deleteArchiveConfig(String billType, String batchcode) {
        BusinessDataServiceHelper.delete("aef_archiveconfig",
                new QFilter[] {new QFilter("billtype", "=", billType), new QFilter("batchcode", "=", batchcode)});
    }
}
