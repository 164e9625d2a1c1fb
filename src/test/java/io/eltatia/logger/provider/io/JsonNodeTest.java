package io.eltatia.logger.provider.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JsonNodeTest {

  @Test
  void enumerationIsWrittenAsArray() {
    assertEquals(
        "[\"a\",2,null]",
        JsonNode.writeAsString(Collections.enumeration(Arrays.asList("a", 2, null))));
  }
}
