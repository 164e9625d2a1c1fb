/*
 * File sink for log output that moves to a new file once the current one grows past the configured
 * maximum length. createFile opens each new file in append mode and writes a header to it. It
 * echoes the header to stdout and to a LogDispatcher when configured, then swaps the file in. Size
 * is checked only on flush, so writes always go to the current stream and rotation waits for the
 * next flush.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.helper.ConfigurationHelper;
import io.eltatia.logger.helper.FileHelper;
import io.eltatia.logger.provider.LoggerProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogFileOutputStream extends OutputStream {
  private File logFile;
  private LoggerProvider loggerProvider;
  private long fileMaxLength = 0L;
  private FileOutputStream fileOutputStream;

  public LogFileOutputStream(final LoggerProvider loggerProvider) throws IOException {
    this.loggerProvider = loggerProvider;
    createFile();
  }

  private synchronized void createFile() throws IOException {

    fileMaxLength = loggerProvider.getLoggerConfiguration().getFileMaxLength();

    // Creates a file on first use, and later only when the current file is strictly longer than
    // the limit: with a limit of 1000, a 1000-byte file is kept and a 1001-byte one is rotated.
    if (logFile == null || logFile.length() > fileMaxLength) {
      final File theLogFile =
          FileHelper.createNewLogFile(
              loggerProvider.getLoggerConfiguration().getFileName(), fileMaxLength);
      final FileOutputStream newFileOutputStream = new FileOutputStream(theLogFile, true);

      final String logHeadString = ConfigurationHelper.createLogHead(loggerProvider);
      byte[] bytes = logHeadString.getBytes(PreDefinition.CharsetEncoding);

      try {
        newFileOutputStream.write(bytes);
        if (loggerProvider.getLoggerConfiguration().getPrintStdout()) {
          System.out.print(logHeadString);
        }

        if (loggerProvider.getLogDispatcher() != null) {
          loggerProvider.getLogDispatcher().emit(loggerProvider, null, bytes);
        }
      } catch (IOException | RuntimeException e) {
        // the new file is not switched to, so its stream is closed here
        newFileOutputStream.close();
        throw e;
      }

      // switch to the new stream before closing the old one
      final FileOutputStream oldFileOutputStream = fileOutputStream;
      fileOutputStream = newFileOutputStream;
      if (oldFileOutputStream != null) {
        oldFileOutputStream.flush();
        oldFileOutputStream.close();
      }

      // logFile changes only after a successful swap, so a failed header write leaves the old file
      // in place and the next flush tries the rotation again.
      logFile = theLogFile;
    }
  }

  private void createNewFile() throws IOException {
    // Reached only from the synchronized flush and using the limit read by the last createFile. A
    // file can overshoot by whatever was written since the previous flush: with a limit of 1000,
    // 980 bytes on disk and a 100-byte write reach 1080 before rotation.
    if (logFile.length() > fileMaxLength) {
      createFile();
    }
  }

  @Override
  public synchronized void write(int b) throws IOException {
    fileOutputStream.write(b);
  }

  @Override
  public synchronized void write(final byte[] b) throws IOException {
    fileOutputStream.write(b);
  }

  @Override
  public synchronized void write(final byte[] b, final int off, final int len)
      throws IOException {
    fileOutputStream.write(b, off, len);
  }

  @Override
  public synchronized void flush() throws IOException {
    fileOutputStream.flush();
    createNewFile();
  }

  @Override
  public void close() throws IOException {
    fileOutputStream.close();
  }
}
