package io.eltatia.logger.provider.io;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Walks an Enumeration as an Iterator, so Node writes it the same way as any other iterator.
 */
public class EnumerationIterator<T> implements Iterator<T> {
  private final Enumeration<T> enumeration;

  public EnumerationIterator(final Enumeration<T> enumeration) {
    this.enumeration = enumeration;
  }

  @Override
  public boolean hasNext() {
    return enumeration.hasMoreElements();
  }

  /**
   * Past the end, nextElement throws NoSuchElementException, as Iterator requires. remove keeps
   * Iterator's default and throws UnsupportedOperationException.
   */
  @Override
  public T next() {
    return enumeration.nextElement();
  }
}
