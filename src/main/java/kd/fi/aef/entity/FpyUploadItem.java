/*
 * The JSON body posted to the archive service for one file. post serializes it with
 * SerializationUtils.toJsonString, so the field names become the JSON keys.
 */
package kd.fi.aef.entity;

import java.util.Map;

import lombok.*;

@Getter
@Setter
public class FpyUploadItem {

    private String archivesCode;

    private String accountBookNo;

    private String accountBookName;

    private String period;

    private String batchCode;

    private int businessType;

    private String fileName;

    /**
     * For XML, this holds raw text until uploadFile encodes it to base64. Other files already hold
     * base64, and noticeArchive clears it.
     */
    private String filebase64;

    /**
     * The constructor does not set this field, so it stays null unless the setter is called.
     */
    private Map<String, String> billidsMap;

    public FpyUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
            String batchCode, int businessType, String fileName, String filebase64) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchCode = batchCode;
        this.businessType = businessType;
        this.fileName = fileName;
        this.filebase64 = filebase64;
    }
}
