/*
 * Runs one HTTPS GET for a JavaScript caller through Capacitor; get validates the address and
 * hands the work to a two-thread pool, so the bridge call returns at once. run follows redirects
 * by hand, checking each target with LinkedFetchRules before connecting to it. It reports most
 * outcomes as flags or a status in one JSObject, and rejects only non-https addresses. One
 * scheduler thread, shared by all fetches, arms a disconnect on each hop for the time left on the
 * overall budget, and a finally cancels it when the hop ends.
 */
package app.privimex.android.linked;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * On-device helper that fetches a linked document over HTTPS. Policy (https-only,
 * public hosts only, redirect rules, size and time budgets) lives in
 * {@link LinkedFetchRules}; this class is only the transport. Besides the body it
 * reports the status, the ETag/Last-Modified validators, and whether the fetch
 * timed out, went offline, was too big or targeted a non-public host.
 */
@CapacitorPlugin(name = "SnodLinkedFetch")
public class LinkedFetchPlugin extends Plugin {
    /**
     * Two worker threads, so at most two fetches run at once and later calls wait in the pool's
     * queue.
     */
    private final ExecutorService fetches = Executors.newFixedThreadPool(2);
    /**
     * One thread serves every watchdog timer; a timer that fires only calls disconnect on its own
     * connection.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();

    @PluginMethod
    public void get(PluginCall call) {
        // A missing url is null here, which isHttps refuses, so it is rejected below.
        final String url = call.getString("url");
        if (!LinkedFetchRules.isHttps(url)) {
            call.reject("Only https addresses are fetched.");
            return;
        }
        // Validators are cleaned before the handoff; a null, blank or over-512-character value
        // becomes null and sends no conditional header.
        final String etag = LinkedFetchRules.validator(call.getString("etag"));
        final String modified = LinkedFetchRules.validator(call.getString("modified"));
        fetches.execute(() -> run(call, url, etag, modified));
    }

    private void run(PluginCall call, String urlText, String etag, String modified) {
        // This start time anchors the 60 s budget across all hops; for example, if the first hop
        // used 45 s, the next hop's watchdog gets the remaining 15 s.
        final long started = System.currentTimeMillis();
        JSObject out = new JSObject();
        HttpURLConnection http = null;
        try {
            URL url;
            try {
                url = new URL(urlText);
            } catch (MalformedURLException e) {
                // Status 0 with no other flag marks an address that URL cannot parse.
                out.put("status", 0);
                call.resolve(out);
                return;
            }
            // Refuse a non-public host before making any connection.
            if (!LinkedFetchRules.isPublicAddress(url)) {
                out.put("notPublic", true);
                call.resolve(out);
                return;
            }
            // Counts hops already followed; it is checked before the next hop, so at most three
            // redirects are followed and a fourth redirect response yields status 0.
            int redirects = 0;
            while (true) {
                http = (HttpURLConnection) url.openConnection();
                // A connection that is not HTTPS ends the call with a rejection rather than a
                // flag.
                if (!(http instanceof HttpsURLConnection)) {
                    call.reject("Only https addresses are fetched.");
                    return;
                }
                long remaining = LinkedFetchRules.TOTAL_MS - (System.currentTimeMillis() - started);
                if (remaining <= 0) {
                    out.put("timedOut", true);
                    call.resolve(out);
                    return;
                }
                // The step timeout only bounds connect/read stalls. A one-shot
                // watchdog is also armed for the time remaining on the overall
                // budget, so it disconnects the in-flight connection when that
                // budget is spent.
                final HttpURLConnection connection = http;
                final ScheduledFuture<?> timer =
                    watchdog.schedule(connection::disconnect, remaining,
                        TimeUnit.MILLISECONDS);
                try {
                    http.setConnectTimeout(LinkedFetchRules.STEP_MS);
                    http.setReadTimeout(LinkedFetchRules.STEP_MS);
                    // Redirects are followed by hand so every hop's host is
                    // re-validated.
                    http.setInstanceFollowRedirects(false);
                    http.setUseCaches(false);
                    http.setRequestProperty("Accept", "text/calendar, text/plain;q=0.9, */*;q=0.1");
                    if (etag != null) http.setRequestProperty("If-None-Match", etag);
                    if (modified != null) http.setRequestProperty("If-Modified-Since", modified);

                    // getResponseCode sends the request; a 304 Not Modified falls through to the
                    // non-2xx path and returns validators with no text.
                    int status = http.getResponseCode();
                    if (LinkedFetchRules.isRedirect(status)) {
                        URL target = LinkedFetchRules.redirectTarget(url, http.getHeaderField("Location"));
                        if (target == null || !"https".equalsIgnoreCase(target.getProtocol())
                                || redirects >= LinkedFetchRules.MAX_REDIRECTS) {
                            out.put("status", 0);
                            call.resolve(out);
                            return;
                        }
                        if (!LinkedFetchRules.isPublicAddress(target)) {
                            out.put("notPublic", true);
                            call.resolve(out);
                            return;
                        }
                        timer.cancel(false);
                        // The old connection is closed and http cleared so the outer finally does
                        // not act on a stale hop.
                        http.disconnect();
                        http = null;
                        url = target;
                        redirects++;
                        continue;
                    }
                    out.put("status", status);
                    String newEtag = LinkedFetchRules.validator(http.getHeaderField("ETag"));
                    String newModified = LinkedFetchRules.validator(http.getHeaderField("Last-Modified"));
                    if (newEtag != null) out.put("etag", newEtag);
                    if (newModified != null) out.put("modified", newModified);
                    if (status >= 200 && status < 300) {
                        // An unknown length is -1, which passes here and leaves the limit to the
                        // per-chunk check.
                        if (LinkedFetchRules.declaredTooBig(http.getContentLengthLong())) {
                            out.put("tooBig", true);
                            call.resolve(out);
                            return;
                        }
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // Because the size check follows each write, up to one 16 KiB chunk beyond
                        // MAX_BYTES can be buffered before tooBig is reported.
                        byte[] chunk = new byte[16 * 1024];
                        try (InputStream input = http.getInputStream()) {
                            while (true) {
                                int read = input.read(chunk);
                                if (read == -1) break;
                                buffer.write(chunk, 0, read);
                                // Check the size budget and the elapsed deadline
                                // per chunk, so a stalling or oversized body
                                // abandons early instead of being buffered whole.
                                if (LinkedFetchRules.readTooMuch(buffer.size())) {
                                    out.put("tooBig", true);
                                    call.resolve(out);
                                    return;
                                }
                                if (LinkedFetchRules.pastDeadline(started, System.currentTimeMillis())) {
                                    out.put("timedOut", true);
                                    call.resolve(out);
                                    return;
                                }
                            }
                        }
                        // The body is decoded only after a complete read, using the declared
                        // charset or UTF-8.
                        out.put("text", new String(buffer.toByteArray(),
                            LinkedFetchRules.charsetOf(http.getContentType())));
                    }
                    call.resolve(out);
                    return;
                } finally {
                    // cancel(false) does not interrupt; if the timer already fired, its disconnect
                    // has surfaced here as an IOException.
                    timer.cancel(false);
                }
            }
        } catch (IOException error) {
            // The watchdog firing or a step timeout counts as timed out, not
            // offline.
            if (LinkedFetchRules.pastDeadline(started, System.currentTimeMillis())
                    || error instanceof SocketTimeoutException) {
                out.put("timedOut", true);
            } else {
                // Any other IOException, such as a failed lookup or refused connection, is
                // reported as offline.
                out.put("offline", true);
            }
            call.resolve(out);
        } finally {
            // Closes the last connection on every exit; after a redirect the field is already
            // null, so nothing is closed twice.
            if (http != null) http.disconnect();
        }
    }
}
