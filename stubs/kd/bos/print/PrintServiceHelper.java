// Platform stand-in: print service (a renderer) writing placeholder PDFs.
package kd.bos.print;

import java.io.IOException;
import java.util.*;

import kd.bos.fileservice.FileServiceFactory;

public class PrintServiceHelper {

    public static String print(String pageId, String formId, String templateId, List<Object> pks, String formType,
            String printType) throws IOException {
        String path = "/print/" + UUID.randomUUID() + ".pdf";
        String pdf = "%PDF-1.4\n%" + formId + pks + " template " + templateId + " " + printType + "\n%%EOF\n";
        FileServiceFactory.getAttachmentFileService().upload(path, pdf.getBytes());
        return path;
    }
}
