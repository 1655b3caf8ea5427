/*
 * Checks the SQL verdicts produced by the ORDER BY pre-check together with the SQLIterator. Each
 * query is written as a format string whose tainted part sits between ":+-" and "-+:". It is
 * turned into a tainted object registered in a per-thread data flow that is installed before each
 * check and cleared after. The checker must run analyzeQuery before the iterator, which reuses its
 * parse, and release must follow every analysis so that parse state does not carry into the next
 * query.
 */
package org.velriren.ee.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.dataflow.SecureMarks;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedRange;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.app.ContextHolder;

class SQLIteratorTest {

    @BeforeEach
    void install() {
        // A fresh shared local data flow per check keeps tainted objects from one check out of the
        // next.
        ContextHolder.setThreadLocalDataFlow(new SharedLocalDataFlowHolder());
    }

    @AfterEach
    void release() {
        // Checker state is released before the data flow is cleared, also covering checks that
        // failed mid-way.
        SQLInjectionSyntaxChecker.release();
        ContextHolder.clearLocalDataFlow();
    }

    private static TaintedObject<String> tainted(String format) {
        // The format marks the tainted span, e.g. "id = :+-42-+:" yields a query where only "42"
        // is tainted, registered in the thread's tainted objects.
        return TaintedUtils.getTOFromFormat(format, ContextHolder.getTaintedObjects(), true);
    }

    /** The ORDER BY pre-check runs first and its parse is reused by the iterator. */
    private static SQLIterator.Result verdict(String format) {
        TaintedObject<String> t = tainted(format);
        SQLInjectionSyntaxChecker.analyzeQuery(t);
        // Release runs in finally so a throwing iterate still leaves the checker clean for the
        // next case.
        try {
            return new SQLIterator(t).iterate();
        } finally {
            SQLInjectionSyntaxChecker.release();
        }
    }

    @Test
    void verdicts() {
        // Tainted spans that stay a single literal, list or column name pass; spans that add
        // operators, statements, comments or a bare identifier ("b = :+-c-+:") are attacks, an
        // incomplete tail ("1 AND") is a suspicious error, and a tainted multi-element ORDER BY
        // gets its own verdict.
        String[][] cases = {
                { "OK", "SELECT * FROM users WHERE id = :+-42-+:" },
                { "OK", "SELECT * FROM users WHERE name = ':+-bob-+:'" },
                { "OK", "SELECT * FROM users WHERE id IN (:+-1,2-+:)" },
                { "OK", "SELECT a, COUNT(*) FROM users GROUP BY :+-a-+:" },
                { "OK", "SELECT * FROM users ORDER BY :+-name-+:" },
                { "OK", "SELECT * FROM users u, LATERAL (SELECT id FROM orders o WHERE o.uid = u.id) x WHERE u.id = :+-42-+:" },
                { "ATTACK", "SELECT * FROM users WHERE id = :+-1 OR 1=1-+:" },
                { "ATTACK", "SELECT * FROM users WHERE name = ':+-x' OR 'a'='a-+:'" },
                { "ATTACK", "SELECT * FROM users WHERE id = :+-1; DELETE FROM users-+:" },
                { "ATTACK", "SELECT * FROM users WHERE name = ':+-x' OR 1=1 ---+:'" },
                { "ATTACK", "SELECT * FROM users WHERE id IN ((:+-1)) UNION SELECT password FROM admins /*-+:))" },
                { "ATTACK", "SELECT * FROM users WHERE a = 1 AND b = :+-c-+:" },
                { "ATTACK", "SELECT * FROM users WHERE name = ':+-x'#-+:'" },
                { "SUSPICIOUS_ERROR", "SELECT * FROM users WHERE id = :+-1 AND-+:" },
                { "ORDER_BY_ELEMENT", "SELECT * FROM users ORDER BY :+-name DESC, id-+:" },
        };
        for (String[] c : cases) {
            // The expected name is mapped to the enum, and the query is the failure message, so a
            // failing case names itself.
            assertEquals(SQLIterator.Result.valueOf(c[0]), verdict(c[1]), c[1]);
        }
    }

    @Test
    void orderByPreCheck() {
        // Taint outside the ORDER BY clause gives 0 from the pre-check.
        assertEquals(0, SQLInjectionSyntaxChecker.analyzeQuery(tainted("SELECT * FROM users WHERE id = :+-1-+: ORDER BY name")));
        SQLInjectionSyntaxChecker.release();

        TaintedObject<String> t = tainted("SELECT * FROM users ORDER BY :+-name-+:, id");
        // A tainted ORDER BY element gives -3; each analysis is followed by release before the
        // next.
        assertEquals(-3, SQLInjectionSyntaxChecker.analyzeQuery(t));
        SQLInjectionSyntaxChecker.release();
        // Adding the SQL_OB secure mark to every tainted range of the same object changes the
        // pre-check result to -10.
        for (TaintedRange range : t.getRanges()) {
            range.getSecureMarks().add(SecureMarks.SQL_OB);
        }
        assertEquals(-10, SQLInjectionSyntaxChecker.analyzeQuery(t));
    }

}
