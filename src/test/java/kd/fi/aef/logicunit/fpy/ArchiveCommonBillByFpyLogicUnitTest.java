/*
 * Runs ArchiveExample.run on example/bills.json, changed per test, and checks the posted requests,
 * the decoded file bodies and the resulting tables. run() reduces each request to
 * path:fileName:businessType and appends the ids left in the context, for example
 * "/upload:cas_cashjournal_101.pdf:18 ... [101, 102]". JUnit creates a new instance for each test,
 * so each test reads a fresh input, and the tables are reset inside ArchiveExample.run.
 */
package kd.fi.aef.logicunit.fpy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;
import static kd.bos.dataentity.serialization.SerializationUtils.MAPPER;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.aef.example.ArchiveExample;
import kd.fi.aef.logicunit.ArchiveContext;

class ArchiveCommonBillByFpyLogicUnitTest {

    /**
     * The expected file name of the batch XML; the upload and the notice both use it.
     */
    private static final String XML = "Org2026-11-30单据B1.xml:";

    private final ArchiveContext context = new ArchiveContext();

    /**
     * The file is read in the field initializer, which is why the constructor declares
     * IOException.
     */
    private final ObjectNode input = (ObjectNode)MAPPER.readTree(new File("example/bills.json"));

    /**
     * This is the live node inside input, so a put here changes what the next run sees;
     * ArchiveExample copies it only when run is called.
     */
    private final ObjectNode unit = (ObjectNode)input.get("unit");

    private List<Map<String, Object>> requests;

    ArchiveCommonBillByFpyLogicUnitTest() throws IOException {
    }

    private String run() throws IOException {
        requests = ArchiveExample.run(input, context).requests;
        return requests.stream().map(request -> request.get("path") + ":" + request.get("fileName") + ":"
                + request.get("businessType") + " ").collect(joining()) + context.getNeedArchiveIds();
    }

    /**
     * Only upload requests can be decoded; a notice has a null filebase64, and decoding it fails.
     */
    private String file(int request) {
        return new String(Base64.getDecoder().decode((String)requests.get(request).get("filebase64")), UTF_8);
    }

    /**
     * Joins one field of every row in table order, each value followed by a space.
     */
    private String column(String entity, String field) {
        return BusinessDataServiceHelper.table(entity).stream().map(row -> row.get(field) + " ").collect(joining());
    }

    @Test
    void archivesEveryBillWithTheSchemeTemplate() throws IOException {
        // Each bill's print is expected before its attachments, followed by the XML upload and
        // notice, all with business type 18.
        assertEquals("/upload:cas_cashjournal_101.pdf:18 /upload:101_1024_a.pdf:18 /upload:cas_cashjournal_102.pdf:18 "
                + "/upload:" + XML + "18 /notice:" + XML + "18 [101, 102]", run());
        assertTrue(file(2).contains("[102] template T1 pdf"));
        // The expected text is three columns joined: record bill ids, record statuses, then config
        // batch codes.
        assertEquals("102 101 102 1 1 1 B0 B1 ", column("aef_archiverecord", "billid")
                + column("aef_archiverecord", "status") + column("aef_archiveconfig", "batchcode"));
    }

    @Test
    void leavesOutABillWithoutItsOwnTemplate() throws IOException {
        // With a blank printSample, bill 102 has no template of its own. It gets an error log and
        // drops out of the ids, while 101 still prints with T2.
        unit.put("printSample", "");
        assertEquals("/upload:cas_cashjournal_101.pdf:18 /upload:101_1024_a.pdf:18 /upload:" + XML + "18 /notice:" + XML
                + "18 [101]", run());
        assertTrue(file(0).contains("[101] template T2 pdf"));
        assertEquals("102 ", column("aef_archiveerrorlog", "billid"));
    }

    @Test
    void uploadsEachReceiptAndLeavesOutAnUnreadableOne() throws IOException {
        // For this type the receipt file names are uploaded with type 20, and the unreadable
        // receipt 302 ends up only in the error log.
        unit.put("billType", "bei_elecstatement").putArray("ids").add(301).add(302);
        assertEquals("/upload:1a.pdf:20 /upload:1b.pdf:20 /upload:" + XML + "20 /notice:" + XML + "20 [301]", run());
        assertEquals("302 ", column("aef_archiveerrorlog", "billid"));
    }

    @Test
    void uploadsTheAttachmentsOfTheChosenPanels() throws IOException {
        unit.put("billType", "ap_finapbill").putArray("ids").add(201).add(202);
        // Business types differ by file here: 3 for the print and the XML, 4 for attachments.
        assertEquals("/upload:ap_finapbill_201.pdf:3 /upload:201_7_i.pdf:4 /upload:ap_finapbill_202.pdf:3 /upload:" + XML
                + "3 /notice:" + XML + "3 [201, 202]", run());
        // The fourth request is the XML upload, which carries billidsMap with keys of the form
        // id.invoice.
        assertEquals(Map.of("201.ap_invoice_201", "日记账A1", "202.ap_invoice_202", "日记账A2"), requests.get(3).get("billidsMap"));
        ((ObjectNode)input.get("context")).put("attachtabJson", "");
        assertTrue(run().contains(" /upload:201_7_i.pdf:4 /upload:201_4_n.txt:4 "));
        ((ObjectNode)input.get("files")).remove("/a/i");
        assertThrows(KDBizException.class, this::run);
        assertEquals("102 ", column("aef_archiverecord", "billid"));
    }

    @Test
    void reversesTheArchivedBills() throws IOException {
        // A reversal posts only the XML and notice, with no per-bill files, and marks the records
        // with status "2", the reason and batch B1.
        unit.put("isReverse", "2");
        assertEquals("/upload:" + XML + "18 /notice:" + XML + "18 [101, 102]", run());
        assertEquals("2 重做 B1 ", column("aef_archiverecord", "status") + column("aef_archiverecord", "reversereason")
                + column("aef_archiverecord", "batchcode") + column("aef_archiveconfig", "batchcode"));
    }

    @Test
    void describesTheBatchInTheXml() throws IOException {
        run();
        // The root attributes come from the image configuration. Each bill lists its file, its
        // attachment and its image numbers.
        assertTrue(file(3).contains("enable=\"A\" flag=\"0\" imagesysip=\"localhost\" imagesysport=\"8090\" imagesystype="
                + "\"FPY\"><bill billno=\"C1\" filed=\"false\" id=\"101\"><file>cas_cashjournal_101.pdf</file><attach>"
                + "101_1024_a.pdf</attach><image>IMG1</image><image>IMG2</image></bill><bill billno=\"C2\" filed=\"true\""));
        ObjectNode tables = (ObjectNode)input.get("tables");
        // Without the image configuration and the client id, the root keeps only its own
        // attributes and no image elements appear.
        tables.remove("bas_imageconfig");
        ((ObjectNode)tables.get("er_bd_kdinvoicecloudcfg").get(0)).put("client_id", "");
        run();
        assertTrue(file(3).contains("billtype=\"cas_cashjournal\" flag=\"0\"><bill") && !file(3).contains("<image>"));
    }

    @Test
    void stopsWhenNoBillIsLeft() throws IOException {
        // When both bills fail, nothing is posted and the ids are empty. Both bills get error
        // logs, and only the record for 102 remains.
        unit.put("printSample", "").putObject("billIdAndPrintIdMap");
        assertEquals("[]", run());
        assertEquals("101 102 102 ", column("aef_archiveerrorlog", "billid") + column("aef_archiverecord", "billid"));
    }
}
