/*
 * Creates a uniquely named log file. The base name gets a millisecond timestamp, the parent
 * directory is created if missing, and a numeric index is tried until createNewFile succeeds. The
 * index starts at the directory's entry count, so with four entries the first try is
 * name.stamp.4.log.
 */
package io.eltatia.logger.helper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class FileHelper {
    public static final synchronized File createNewLogFile(String fileName, final Long maxFileLength) throws IOException {
        final String dateStr = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(System.currentTimeMillis());
        fileName += "." + dateStr;
        final File rootDir = new File(fileName).getAbsoluteFile().getParentFile();
        rootDir.mkdirs();
        int maxFileIndex = rootDir.list().length;

        String fileNameStr = fileName + "." + maxFileIndex + ".log";
        File retFile = new File(fileNameStr);
        while (!retFile.createNewFile()) {
            fileNameStr = fileName + "." + maxFileIndex + ".log";
            retFile = new File(fileNameStr);
            maxFileIndex++;
        }
        return retFile;
    }
}
