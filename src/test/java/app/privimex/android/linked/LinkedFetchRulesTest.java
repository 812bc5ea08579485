/*
 * Unit-tests the pure rule functions behind the linked fetch without Android or a network. The
 * rules cover which host names and URLs count as public, which statuses redirect and where to, the
 * time and size budgets, and how charsets and validators are cleaned.
 */
package app.privimex.android.linked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LinkedFetchRulesTest {

    @Test
    public void onlyPublicNamesCount() {
        // A trailing dot and a non-ASCII label are both still public names.
        assertTrue(LinkedFetchRules.isPublicHost("calendar.example.com."));
        assertTrue(LinkedFetchRules.isPublicHost("bücher.example"));
        // Rejects local and home suffixes, single-label names, IP literals including the hex form,
        // empty labels, spaces, the empty string and null.
        for (String host : new String[] {"localhost", "nas.local", "c.home", "x.home.arpa",
                "intranet", "127.0.0.1", "0x7f.0.0.1", "a..b", "a b.com", "", null}) {
            assertFalse(host, LinkedFetchRules.isPublicHost(host));
        }
    }

    @Test
    public void anAddressNeedsHttpsNoUserinfoAndPort443() throws Exception {
        // An explicit :443 counts the same as the default port.
        assertTrue(LinkedFetchRules.isPublicAddress(new URL("https://example.com:443/a")));
        assertFalse(LinkedFetchRules.isPublicAddress(new URL("http://example.com/a")));
        assertFalse(LinkedFetchRules.isPublicAddress(new URL("https://me@example.com/a")));
        assertFalse(LinkedFetchRules.isPublicAddress(new URL("https://example.com:8443/a")));
        // The scheme check ignores case, and null is simply false.
        assertTrue(LinkedFetchRules.isHttps("HTTPS://example.com"));
        assertFalse(LinkedFetchRules.isHttps(null));
    }

    @Test
    public void redirectsResolveAgainstTheirBase() throws Exception {
        assertTrue(LinkedFetchRules.isRedirect(308));
        assertFalse(LinkedFetchRules.isRedirect(304));
        URL base = new URL("https://example.com/a/b.ics");
        // The target is trimmed and then resolved against the base's directory, so c.ics replaces
        // b.ics.
        assertEquals(new URL("https://example.com/a/c.ics"), LinkedFetchRules.redirectTarget(base, " c.ics "));
        assertNull(LinkedFetchRules.redirectTarget(base, "  "));
        // A blank target or a scheme URL cannot handle gives null instead of throwing.
        assertNull(LinkedFetchRules.redirectTarget(base, "nope://x"));
    }

    @Test
    public void budgetsAreStrictlyExceeded() {
        // A gap of exactly 60,000 is still inside the deadline, and 60,001 is past it.
        assertFalse(LinkedFetchRules.pastDeadline(1_000, 61_000));
        assertTrue(LinkedFetchRules.pastDeadline(1_000, 61_001));
        // 5,000,000 bytes read is allowed and one more is too much.
        assertFalse(LinkedFetchRules.readTooMuch(5_000_000));
        assertTrue(LinkedFetchRules.readTooMuch(5_000_001));
        // -1 means the length is unknown, which is not treated as too big.
        assertFalse(LinkedFetchRules.declaredTooBig(-1));
        assertTrue(LinkedFetchRules.declaredTooBig(5_000_001));
    }

    @Test
    public void charsetsAndValidatorsAreNormalized() {
        // Quotes around the charset name are stripped, and an unknown or missing charset falls
        // back to UTF-8.
        assertEquals(StandardCharsets.ISO_8859_1, LinkedFetchRules.charsetOf("text/plain; charset=\"ISO-8859-1\""));
        assertEquals(StandardCharsets.UTF_8, LinkedFetchRules.charsetOf("text/plain; charset=klingon"));
        assertEquals(StandardCharsets.UTF_8, LinkedFetchRules.charsetOf(null));
        // Validators are trimmed and lose CR and LF, so they cannot split a header.
        assertEquals("\"abc\"", LinkedFetchRules.validator(" \"a\r\nbc\" "));
        assertNull(LinkedFetchRules.validator("  "));
        // Blank and 513-character validators are both dropped as null.
        assertNull(LinkedFetchRules.validator("x".repeat(513)));
    }
}
