/*
 * Builds the batch description XML. A "bills" root carries the bill type, name, flag and every
 * String entry of imageMap as attributes. Each row whose id is in archiveIds becomes a "bill"
 * element listing its printed file names, attachments and image numbers. The method returns the
 * serialized text. Row columns are read under the aliases that ArchiveUtil.getSelectFields
 * produces.
 */
package kd.fi.aef.common.util;

import java.io.StringWriter;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;

import kd.bos.algo.*;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.helper.QueryFinanceBillHelper;

public class CreateXmlUtil {

    @SuppressWarnings("unchecked")
    public static String createCommonBillXml(DataSet rows, Map<Long, List<String>> fileNames, String billName,
            Map<Long, List<Attach>> attachMap, Map<String, Object> imageMap, String billType, String flag,
            Set<Long> filingIds, Set<Long> archiveIds) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element)doc.appendChild(doc.createElement("bills"));
        root.setAttribute("billtype", billType);
        root.setAttribute("billname", billName);
        root.setAttribute("flag", flag);
        // Only String values become attributes, so the "numbermap" entry, which is a map, is
        // skipped here.
        imageMap.forEach((key, value) -> {
            if (value instanceof String) {
                root.setAttribute(key, (String)value);
            }
        });
        // "numbermap" has the shape that SingleArchiveUtil.getImageNumberMap returns: bill type,
        // then bill id, then image numbers. When it is absent, the default yields an empty map, so
        // no image elements are written.
        Map<Long, List<String>> imageNumbers = ((Map<String, Map<Long, List<String>>>)imageMap
                .getOrDefault("numbermap", Map.of(billType, Map.of()))).get(billType);
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        // Rows that are not in archiveIds are skipped, so the document lists only the bills that
        // are still being archived.
        for (Row row : rows) {
            Long id = row.getLong(idField);
            if (archiveIds.contains(id)) {
                Element bill = append(root, "bill", null);
                bill.setAttribute("id", id.toString());
                bill.setAttribute("billno", row.getString(billNoField));
                // This is "true" when the bill already has a filed record, as bill 102 does in the
                // test data.
                bill.setAttribute("filed", String.valueOf(filingIds.contains(id)));
                fileNames.getOrDefault(id, List.of()).forEach(name -> append(bill, "file", name));
                attachMap.getOrDefault(id, List.of()).forEach(
                        attach -> append(bill, "attach", id + "_" + attach.getFileSize() + "_" + attach.getFileName()));
                imageNumbers.getOrDefault(id, List.of()).forEach(number -> append(bill, "image", number));
            }
        }
        StringWriter xml = new StringWriter();
        // This uses an identity transformer with default output settings.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        return xml.toString();
    }

    /**
     * A null text leaves the element without a text child, which is how the empty "bill" elements
     * are made.
     */
    private static Element append(Element parent, String name, String text) {
        Element child = (Element)parent.appendChild(parent.getOwnerDocument().createElement(name));
        child.setTextContent(text);
        return child;
    }
}
