/*
 * Wraps a response writer so that values written to the response are checked for tainted data
 * first. The String, char-array, Object and CharSequence forms of write, print, println and append
 * pass their value through process. process marks the parent writer as used and, when the value is
 * tracked as tainted and not marked safe for XSS, hands it to the registered XSS analyzer. The
 * analyzer may let the value through, substitute a remediated value, or abort the output by
 * throwing AttackBlockedException. flush and close also update the parent: flush marks it
 * committed and close runs its callback.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.PrintWriter;
import java.io.Writer;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.RemediationException;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSSPrintWriter extends PrintWriter {

    private static final Logger logger = LoggerFactory.getLogger("XSSPrintWriter");
    private final TaintedObjects taintedObjects;
    /**
     * State shared with the parent: process and write(int) flag it as used, flush marks it
     * committed, and close runs its callback.
     */
    private final ByteArrayPrintWriter parent;

    public XSSPrintWriter(final ByteArrayPrintWriter parent, final Writer writer, final TaintedObjects taintedObjects) {
        super(writer);
        this.parent = parent;
        this.taintedObjects = taintedObjects;
    }

    @Override
    public void flush() {
        super.flush();
        // The flag is raised only after super.flush returns, so a flush that throws leaves it
        // unset.
        this.parent.isCommited = true;
    }

    <T> T process(final T s) {

        // Runs before any check, so the parent learns the writer was used even for untainted
        // values or when no tainted-object store is set.
        parent.setWriterUsed(true);

        // Tainted values not secured for XSS are passed to the XSS analyzer
        if (taintedObjects != null && taintedObjects.contains(s)) {
            TaintedObject<?> taintedObject = taintedObjects.get(s);
            // Only tainted values that lack an XSS-safe mark reach the analyzer; all other values
            // pass through unchanged.
            if (!TaintedUtils.isSecureForMark(taintedObject, VulnerabilityType.XSS)) {
                try {
                    ((Consumer<Object>) ServiceRegistryFactory.get(Analyzers.class).getAnalyzer(VulnerabilityType.XSS))
                            .accept(taintedObject);
                } catch (RemediationException e) {
                    // The analyzer signals a replacement by throwing; the carried value is written
                    // in place of the original.
                    return (T) e.getToReturn();
                } catch (AttackBlockedException e1) {
                    // Caught ahead of the generic handler so that a block stops the output; any
                    // other error is logged at debug level and the original value is written.
                    throw e1;
                } catch (Exception e) {
                    logger.debug("Error processing response", e);
                }
            }
        }

        return s;
    }

    @Override
    public void write(final int c) {
        parent.setWriterUsed(true);
        super.write(c);
    }

    @Override
    public void write(final String s, final int off, final int len) {
        // In this form and the other offset and char-array forms, the result of process is
        // discarded, so the analyzer still runs but the original data is written.
        process(s);
        super.write(s, off, len);
    }

    @Override
    public void write(final char[] s, final int off, final int len) {
        process(s);
        super.write(s, off, len);
    }

    @Override
    public void write(final String s) {
        if (s != null) {
            super.write(process(s));
        } else {
            // A null string skips analysis and is written as the text "null".
            super.write(String.valueOf(s));
        }
    }

    @Override
    public void write(final char[] s) {
        process(s);
        super.write(s);
    }

    @Override
    public void print(final String s) {
        super.print(process(s));
    }

    @Override
    public void print(final Object obj) {
        super.print(process(obj));
    }

    @Override
    public void print(final char[] obj) {
        process(obj);
        super.print(obj);
    }

    @Override
    public void println(final String x) {
        super.println(process(x));
    }

    @Override
    public void println(final Object x) {
        super.println(process(x));
    }

    @Override
    public void println(final char[] obj) {
        process(obj);
        super.println(obj);
    }

    @Override
    public PrintWriter append(final CharSequence csq) {
        return super.append(process(csq));
    }

    @Override
    public PrintWriter append(final CharSequence csq, final int start, final int end) {
        process(csq);
        return super.append(csq, start, end);
    }

    @Override
    public void close() {
        if (parent.closeCallback != null) {
            // The callback runs before the underlying writer is closed.
            parent.closeCallback.run();
        }
        super.close();
    }
}
