// Platform stand-in: file service, files under the folder fileservice.root.
package kd.bos.fileservice;

import java.io.*;
import java.nio.file.*;

public class FileService {

    private Path file(String path) {
        return Paths.get(System.getProperty("fileservice.root"), path);
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(file(path));
    }

    public void upload(String path, byte[] data) throws IOException {
        Files.createDirectories(file(path).getParent());
        Files.write(file(path), data);
    }

    public FileService getFileServiceExt() {
        return this;
    }

    public String getRealPath(String path) {
        return path;
    }
}
