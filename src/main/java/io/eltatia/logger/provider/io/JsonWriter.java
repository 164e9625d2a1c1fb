/*
 * Contract for custom writers that emit one object into a node's output.
 */
package io.eltatia.logger.provider.io;

public interface JsonWriter {
  void append(Node context, int deep, Object object, Sanitizer sanitizer);
}
