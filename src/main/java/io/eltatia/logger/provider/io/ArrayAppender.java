/*
 * Contract for writing the elements of one array class into a buffer.
 */
package io.eltatia.logger.provider.io;

interface ArrayAppender {
  void append(int intends, StringBuilder buffer, Object objects);
}
