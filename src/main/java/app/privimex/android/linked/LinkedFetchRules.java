package app.privimex.android.linked;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Policy for the on-device linked fetch: https only; public hosts only (never
 * a localhost/LAN-style name or a numeric address, no userinfo, no port other
 * than 443); 20 s per step; an absolute 60 s budget spent across up to three
 * redirects; and at most 5,000,000 bytes of body.
 */
public final class LinkedFetchRules {
    /**
     * Applied separately to connect and to each read on every hop; TOTAL_MS bounds all hops
     * together.
     */
    public static final int STEP_MS = 20_000;
    public static final long TOTAL_MS = 60_000L;
    public static final int MAX_REDIRECTS = 3;
    public static final long MAX_BYTES = 5_000_000L;

    // Names that are local/internal by convention (e.g. `c.home`); a host that
    // IS one of these, or ends with .<one of them>, is private.
    private static final Pattern PRIVATE_HOST = Pattern.compile(
        "(?:^|\\.)(?:localhost|local|lan|internal|intranet|corp|home|home\\.arpa)$");
    // A host whose final dot-label is a bare number or hex literal (`127.0.0.1`,
    // `0x7f.0.0.1`) is an address rather than a name, so it is refused.
    private static final Pattern NUMBER_LABEL =
        Pattern.compile("^(?:0x[0-9a-f]*|[0-9]+)$");
    // Characters accepted in a normalized host.
    private static final Pattern HOST_CHARACTERS =
        Pattern.compile("^[a-z0-9._-]+$");

    private LinkedFetchRules() {}

    public static boolean isHttps(String url) {
        // A case-insensitive prefix test on the text; the URL is parsed later.
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("https://");
    }

    /** A normalized host (IDNA→ASCII lowercase, one trailing dot stripped) looks public: never localhost/LAN/numeric. */
    static boolean isPublicHost(String hostname) {
        if (hostname == null) return false;
        String h;
        try {
            // A host IDN cannot convert is refused.
            h = IDN.toASCII(hostname, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Only lowercase letters, digits, dots, underscores and hyphens are
        // accepted, and at least one dot is required.
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || !HOST_CHARACTERS.matcher(h).matches() || !h.contains(".")) return false;
        if (PRIVATE_HOST.matcher(h).find()) return false;
        // Empty labels are refused; a numeric or hex final label is refused too.
        String[] labels = h.split("\\.", -1);
        for (String label : labels) if (label.isEmpty()) return false;
        return !NUMBER_LABEL.matcher(labels[labels.length - 1]).matches();
    }

    /** Whether a URL is https, has no userinfo, uses the default port or 443, and has a public host. */
    public static boolean isPublicAddress(URL url) {
        if (url == null || !"https".equalsIgnoreCase(url.getProtocol())) return false;
        if (url.getUserInfo() != null) return false;
        // getPort is -1 when the URL names no port.
        if (url.getPort() != -1 && url.getPort() != 443) return false;
        return isPublicHost(url.getHost());
    }

    public static boolean isRedirect(int status) {
        // 304 is not a redirect; it is returned to the caller as a final status.
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /** Absolute deadline: true once more than TOTAL_MS has elapsed since start. */
    public static boolean pastDeadline(long startedMs, long nowMs) {
        // Strictly greater, so exactly 60,000 ms elapsed is not yet past.
        return nowMs - startedMs > TOTAL_MS;
    }

    /** Whether accumulated bytes exceed the response budget. */
    public static boolean readTooMuch(long bytesRead) {
        return bytesRead > MAX_BYTES;
    }

    /** Resolve a redirect Location against the URL that produced it. */
    public static URL redirectTarget(URL base, String location) {
        if (base == null || location == null || location.trim().isEmpty()) return null;
        try {
            return new URL(base, location.trim());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The charset named by a Content-Type header, or UTF-8 when absent/unknown. */
    public static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    // Quotes are dropped, so `charset="utf-8"` gives utf-8; only the first charset
                    // parameter is used.
                    String name = p.substring("charset=".length()).replace("\"", "").trim();
                    try {
                        return Charset.forName(name);
                    } catch (RuntimeException e) {
                        return StandardCharsets.UTF_8;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Strip line breaks from a cache validator and bound its length. */
    public static String validator(String value) {
        if (value == null) return null;
        // Removing CR and LF keeps the value on a single header line when it is sent back.
        String stripped = value.replace("\r", "").replace("\n", "").trim();
        return stripped.isEmpty() || stripped.length() > 512 ? null : stripped;
    }

    /** True when a declared content length already exceeds the budget. */
    public static boolean declaredTooBig(long contentLength) {
        // An unknown length of -1 is never too big.
        return contentLength > MAX_BYTES;
    }
}
