/*
 * Runs one archive logic unit end to end from a single JSON input. run seeds a new temporary file
 * store, entity metadata and in-memory tables from the input's "files", "meta" and "tables"
 * sections. It then starts a local HTTP server, points the unit's upload and notice URLs at it,
 * merges "context" into the given context and runs the unit. main takes the JSON path as its first
 * argument and prints the ids left to archive, each recorded request and three archive tables. The
 * file root property, EntityMetadataCache.TYPES and BusinessDataServiceHelper.TABLES are global,
 * so two runs must not overlap.
 */
package kd.fi.aef.example;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fpy.FpyArchiveServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.*;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.aef.logicunit.ArchiveContext;
import kd.fi.aef.logicunit.fpy.ArchiveCommonBillByFpyLogicUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.bos.dataentity.serialization.SerializationUtils.MAPPER;

public class ArchiveExample {

    public static void main(String[] args) throws IOException {
        ArchiveContext context = new ArchiveContext();
        FpyArchiveServer server = run(MAPPER.readTree(new File(args[0])), context);
        System.out.println("archived ids: " + context.getNeedArchiveIds());
        for (Map<String, Object> request : server.requests) {
            System.out.println(request.get("path") + " " + request.get("fileName") + " " + request.get("businessType"));
            // Notice requests are posted after noticeArchive sets filebase64 to null, so they
            // arrive with a null body field and are not decoded here.
            if (request.get("billidsMap") != null && request.get("filebase64") != null) {
                System.out.println(new String(Base64.getDecoder().decode((String)request.get("filebase64")), UTF_8));
            }
        }
        // table creates an empty list for an entity that has no rows, so such a table prints as
        // [].
        for (String entity : new String[] {"aef_archiverecord", "aef_archiveerrorlog", "aef_archiveconfig"}) {
            System.out.println(entity + ": " + BusinessDataServiceHelper.table(entity));
        }
    }

    public static FpyArchiveServer run(JsonNode input, ArchiveContext context) throws IOException {
        // A new directory on each call means files uploaded by an earlier run are not found. It
        // must be set before the uploads below, because FileService resolves every path under this
        // property.
        System.setProperty("fileservice.root", Files.createTempDirectory("fileservice").toString());
        // Each entry maps a file-service path to the file's text, which is stored as UTF-8 bytes.
        for (Map.Entry<String, JsonNode> file : input.get("files").properties()) {
            FileServiceFactory.getAttachmentFileService().upload(file.getKey(), file.getValue().asText().getBytes(UTF_8));
        }
        // TYPES is not cleared, so entries from an earlier run stay unless the same key is given
        // again.
        input.get("meta").properties().forEach(type -> EntityMetadataCache.TYPES.put(type.getKey(),
                MAPPER.convertValue(type.getValue(), MainEntityType.class)));
        // Clearing first means each run sees only the input rows, and records saved by an earlier
        // run do not leak into the next run's tables.
        BusinessDataServiceHelper.TABLES.clear();
        input.get("tables").properties().forEach(table -> table.getValue().forEach(row -> {
            DynamicObject object = new DynamicObject(table.getKey());
            object.putAll(MAPPER.convertValue(row, Map.class));
            BusinessDataServiceHelper.table(table.getKey()).add(object);
        }));
        // The server listens on a free port from its constructor on, so url is known before the
        // unit is configured.
        FpyArchiveServer server = new FpyArchiveServer();
        // The copy keeps the two URL entries out of the caller's input, which tests change and run
        // again.
        ObjectNode unit = input.get("unit").deepCopy();
        unit.put("uploadUrl", server.url + "/upload");
        unit.put("uploadNoticeUrl", server.url + "/notice");
        // updateValue merges into the existing object, so fields missing from the JSON keep the
        // values the context already had.
        MAPPER.updateValue(context, input.get("context"));
        try {
            // The unit's protected fields are bound straight from the copied JSON, because MAPPER
            // sees fields directly. run then stores the context and calls execute.
            MAPPER.updateValue(new ArchiveCommonBillByFpyLogicUnit(), unit).run(context);
        } finally {
            // The server is stopped even when the unit throws, for example on a failed upload. The
            // exception still propagates and no server is returned.
            server.stop();
        }
        // The recorded requests can still be read after stop.
        return server;
    }
}
