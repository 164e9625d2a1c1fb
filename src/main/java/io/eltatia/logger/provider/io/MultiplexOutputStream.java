/*
 * Fans every write, flush and close out to a changing set of output streams. The set is a
 * copy-on-write array in a volatile field. Mutators build a new array under a lock and publish it
 * in one assignment, while the I/O methods iterate whatever array they read without locking. An
 * exception from one member is printed and swallowed so the others still get the call.
 */
package io.eltatia.logger.provider.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiplexOutputStream extends OutputStream {
  /**
   * Never changed in place, so a loop holding the old array stays consistent while a stream is
   * added or removed.
   */
  private volatile OutputStream[] outputStreamList = new OutputStream[0];
  private Object lock = new Object();

  public void addOutputStream(OutputStream outputStream) {
    List<OutputStream> outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
    // The unlocked check avoids the lock when the stream is already present; addOutputStream never
    // adds a stream that equals one already held.
    if (!outputStreams.contains(outputStream)) {
      synchronized (lock) {
        // Copied again under the lock, so a change made meanwhile by another thread is kept.
        outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
        if (!outputStreams.contains(outputStream)) {
          outputStreams.add(outputStream);
          outputStreamList = outputStreams.toArray(new OutputStream[outputStreams.size()]);
        }
      }
    }
  }

  @SuppressWarnings("unused")
  public void removeOutputStream(OutputStream outputStream) {
    List<OutputStream> outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
    if (outputStreams.contains(outputStream)) {
      synchronized (lock) {
        outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
        if (outputStreams.contains(outputStream)) {
          outputStreams.remove(outputStream);
          outputStreamList = outputStreams.toArray(new OutputStream[outputStreams.size()]);
        }
      }
    }
  }

  @SuppressWarnings("unused")
  public void replaceOutputStream(OutputStream oldOutputStream, OutputStream newOutputStream) {
    List<OutputStream> outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
    if (outputStreams.contains(oldOutputStream)) {
      synchronized (lock) {
        outputStreams = new ArrayList<OutputStream>(Arrays.asList(outputStreamList));
        // The new stream goes at the end, not at the old one's position, and nothing changes if
        // the old stream was removed in the meantime.
        if (outputStreams.remove(oldOutputStream)) {
          outputStreams.add(newOutputStream);
          outputStreamList = outputStreams.toArray(new OutputStream[outputStreams.size()]);
        }
      }
    }
  }

  @Override
  public void write(int b) throws IOException {
    for (OutputStream os : outputStreamList) {
      try {
        os.write(b);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    for (OutputStream os : outputStreamList) {
      try {
        os.write(b);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    for (OutputStream os : outputStreamList) {
      try {
        os.write(b, off, len);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void flush() throws IOException {
    for (OutputStream os : outputStreamList) {
      try {
        os.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void close() throws IOException {
    for (OutputStream os : outputStreamList) {
      try {
        // PrintStream members are left open, so System.out or System.err, both PrintStreams, stay
        // usable if they are in the set.
        if (!(os instanceof PrintStream)) {
          os.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
