package org.velriren.ee.commons.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MediaTypeTest {

    @Test
    void contentTypesParseWithoutThrowing() {
        assertEquals(StandardCharsets.ISO_8859_1,
                MediaType.parseMediaType("text/html; Charset=\"ISO-8859-1\"; q=1").getCharSet());
        assertNull(MediaType.parseMediaType("application/json").getCharSet());
        assertNull(MediaType.parseMediaType("text/plain; charset=no-such-charset").getCharSet());
        assertNull(MediaType.parseMediaType("text/plain; charset=bad name!").getCharSet());
        assertNull(MediaType.parseMediaType(null));
        assertNull(MediaType.parseMediaType("garbage"));
        assertNull(MediaType.parseMediaType("a/b/c"));
    }
}
