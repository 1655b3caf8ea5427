package org.velriren.ee.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IOUtilsTest {

    @Test
    void decompressionHandsBackTheSameArrayWhenTheDataIsNotCompressed() throws Exception {
        byte[] plain = "<html>body</html>".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, IOUtils.gunzipIt(IOUtils.gzipIt(plain)));
        assertArrayEquals(plain, IOUtils.inflateIt(IOUtils.deflateIt(plain)));
        // ResponseContentImpl tells an uncompressed body by this identity
        assertSame(plain, IOUtils.gunzipIt(plain));
        assertSame(plain, IOUtils.inflateIt(plain));
    }
}
