package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.privimex.android.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What a press in the Lists widget may do — and the signature every button's click carries.
 *
 * <p>Tick-off is a write, so a click crossing the boundary is signed with a key kept in this
 * phone's widget preferences. A click that cannot prove itself is left alone.
 */
final class ListPress {

    static final String ACTION = "app.privimex.android.widget.LIST";

    private static final String TAG = "SnodWidget";
    /**
     * The signing key is stored under this name in snod_widgets. If it is cleared, key() makes a
     * new one, and every signature already placed on a widget stops matching.
     */
    private static final String KEY_PREF = "listPressKey";

    /**
     * The pages the widget may open — the ones a list can sit on. Exact or with a query, nothing
     * else.
     */
    static final List<String> PAGES = Arrays.asList(
            "/app/tasks/", "/app/calendar/", "/app/rituals/", "/app/notes/", "/app/meals/",
            "/dashboard/", "/settings/widgets/");

    private ListPress() {
    }

    static PendingIntent openTemplate(Context context) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW, null, context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 7 is shared with pressTemplate. One is an activity PendingIntent and the
        // other a broadcast, so the two stay distinct.
        return PendingIntent.getActivity(context, 7, intent,
                changeable() | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static Intent openFill(String path) {
        return new Intent().setData(Uri.parse(
                "app.privimex.android://open" + path));
    }

    /**
     * The template that pressOpen, pressTick and pressItem fill. Every click lands in pressed().
     */
    static PendingIntent pressTemplate(Context context) {
        return PendingIntent.getBroadcast(context, 7,
                new Intent(ACTION, null, context, WidgetPressReceiver.class),
                changeable() | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An open carries no signature. pressed() opens it only if snodPage accepts the path.
     */
    static Intent pressOpen(String path) {
        return new Intent().setData(new Uri.Builder()
                .scheme("snod-widget").authority("open")
                .appendQueryParameter("path", path).build());
    }

    /**
     * The fill-in for a tick-off box: signed by this phone's key, so a click the user makes is
     * honoured and any other is not. The signature names the account, so a URI from another
     * account's placement carries a signature that fails here.
     */
    static Intent pressTick(
            Context context, String uuid, boolean done) {
        // done is always "0" or "1", the only two values pressed() accepts.
        String doneFlag = done ? "1" : "0";
        // The uuid is encoded so it stays one path segment, which pressed() reads back with
        // getLastPathSegment.
        Uri data = Uri
                .parse("snod-widget://tick/" + Uri.encode(uuid)).buildUpon()
                .appendQueryParameter("done", doneFlag)
                .appendQueryParameter("sig", signature(context,
                        WidgetPrefs.account(context), uuid, doneFlag))
                .build();
        return new Intent().setData(data);
    }

    /**
     * A tick on one checkbox inside a list — signed like the rest of this boundary. The item rides
     * the URI whole (its position, its words, its state) so the click changes nothing the user did
     * not see.
     */
    static Intent pressItem(
            Context context, String listId, NotesWidgetRules.Item item, boolean done) {
        String doneFlag = done ? "1" : "0";
        // The Builder encodes listId and text, so spaces, slashes or ampersands in them survive
        // the trip.
        Uri data = new Uri.Builder().scheme("snod-widget").authority("item")
                .appendPath(listId)
                .appendQueryParameter("index", String.valueOf(item.index))
                .appendQueryParameter("text", item.text)
                .appendQueryParameter("done", doneFlag)
                .appendQueryParameter("sig", itemSignature(context,
                        WidgetPrefs.account(context), listId, item.index, item.text, doneFlag))
                .build();
        return new Intent().setData(data);
    }

    /**
     * True only for Snod's own pages: no spaces, control characters or backslashes, and a listed
     * page exactly or followed by a query.
     */
    static boolean snodPage(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char here = path.charAt(i);
            // Codes up to 0x20 cover the space and every control character, and 0x7f is DEL.
            if (here <= ' ' || here == '\\' || here == 0x7f) return false;
        }
        for (String allowed : PAGES) {
            // "/app/tasks/?id=3" passes, while "/app/tasks/x" and "/app/tasks" do not.
            if (path.equals(allowed) || path.startsWith(allowed + "?")) return true;
        }
        return false;
    }

    /** Reached by a press broadcast: tick-off travels on, an open goes to Snod, all else is empty. */
    static void pressed(Context context, Uri data,
            BroadcastReceiver.PendingResult result) {
        // The URI host names the press: tick, item or open.
        String action = data.getHost();
        if ("tick".equals(action)) {
            String uuid = data.getLastPathSegment();
            String done = data.getQueryParameter("done");
            String account = WidgetPrefs.account(context);
            // A click that fails the check is dropped: nothing is written.
            if (uuid == null || account == null
                    || (!"0".equals(done) && !"1".equals(done))
                    || !signedBy(context, account, uuid, done,
                            data.getQueryParameter("sig"))) {
                Log.w(TAG, "a list tick without Snod's signature: left alone");
            } else {
                // On success the pending result goes on with the data, and this method returns
                // before finishing it.
                SnodWidgetProvider.tickPressed(context, data, result);
                return;
            }
        } else if ("item".equals(action)) {
            String listId = data.getLastPathSegment();
            String text = data.getQueryParameter("text");
            String done = data.getQueryParameter("done");
            String account = WidgetPrefs.account(context);
            // A missing or malformed index gives -1, which the check below refuses.
            int index = indexOf(data.getQueryParameter("index"));
            if (listId == null || text == null || index < 0 || account == null
                    || (!"0".equals(done) && !"1".equals(done))
                    || !itemSignedBy(context, account, listId, index, text, done,
                            data.getQueryParameter("sig"))) {
                Log.w(TAG, "a list item without Snod's signature: left alone");
            } else {
                NotesWidgetProvider.checkPressed(context, data, result);
                return;
            }
        } else if ("open".equals(action)) {
            String path = data.getQueryParameter("path");
            // Any path that is not a listed page is dropped without a log line.
            if (snodPage(path)) {
                Intent open = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("app.privimex.android://open" + path),
                        context, MainActivity.class);
                // startActivity from a receiver's context rather than an activity needs a new
                // task.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(open);
                } catch (RuntimeException e) {
                    // Only the exception's class is logged, and the broadcast is still finished
                    // below.
                    Log.w(TAG, "list open refused: " + e.getClass().getSimpleName());
                }
            }
        }
        // Every path that does not hand the result on ends here, so the broadcast's pending result
        // is always finished.
        result.finish();
    }

    /** A non-negative position, or -1 — the URI is given by whatever launched it. */
    static int indexOf(String value) {
        // Six digits at most keeps parseInt below 1,000,000, so it cannot overflow. Signs, spaces
        // and an empty string give -1.
        if (value == null || value.isEmpty() || value.length() > 6) return -1;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return -1;
        }
        return Integer.parseInt(value);
    }

    private static int changeable() {
        // From API 31 a PendingIntent must state its mutability, and a template must be mutable so
        // fill-ins merge into it. Earlier versions take 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    static String signature(
            Context context, String account, String uuid, String done) {
        return ListSignature.sign(key(context), account, uuid, done);
    }

    static boolean signedBy(Context context, String account,
            String uuid, String done, String sig) {
        return ListSignature.matches(key(context), account, uuid, done, sig);
    }

    static String itemSignature(Context context, String account,
            String listId, int index, String text, String done) {
        return ListSignature.signItem(key(context), account, listId, index, text, done);
    }

    static boolean itemSignedBy(Context context, String account, String listId,
            int index, String text, String done, String sig) {
        return ListSignature.matchesItem(key(context), account, listId, index, text, done, sig);
    }

    /**
     * Synchronized so that two first presses cannot each make and store a different key.
     */
    private static synchronized byte[] key(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("snod_widgets", Context.MODE_PRIVATE);
        String existing = prefs.getString(KEY_PREF, null);
        if (existing != null) {
            return Base64.decode(existing, Base64.NO_WRAP);
        }
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        // commit() writes synchronously, so the key is stored before any signature made from it
        // leaves this method.
        prefs.edit().putString(KEY_PREF, Base64.encodeToString(
                fresh, Base64.NO_WRAP)).commit();
        return fresh;
    }

    /** A tick-off that is proven by this phone's key, or is ignored. */
    static final class ListSignature {
        private ListSignature() {
        }

        /**
         * @param done the state Snod is being asked to set, signed in so it cannot be flipped
         */
        static String sign(byte[] key, String account, String uuid, String done) {
            // The message reads "tick|account|uuid|done". A null account signs as empty, but
            // matches refuses a null account, so such a signature never verifies.
            return hmac(key, "tick|" + (account == null ? "" : account) + "|" + uuid + "|" + done);
        }

        /**
         * The item leg: the position, the words, and the state signed together, so a click may only
         * say what the item already was and what it should become — it cannot retitle anything.
         */
        static String signItem(byte[] key, String account, String listId,
                int index, String text, String done) {
            // The text goes in as SHA-256 hex, 64 characters whatever its length, so changing any
            // word changes the signature.
            return hmac(key, "item|" + (account == null ? "" : account) + "|" + listId + "|"
                    + index + "|" + hex(sha256(text)) + "|" + done);
        }

        static boolean matchesItem(byte[] key, String account, String listId, int index,
                String text, String done, String sig) {
            // Null fields or a negative index fail before any hashing.
            if (sig == null || account == null || listId == null || text == null || index < 0) {
                return false;
            }
            byte[] want = signItem(key, account, listId, index, text, done)
                    .getBytes(StandardCharsets.UTF_8);
            // isEqual does not stop at the first differing byte, and a signature of another length
            // simply fails.
            return MessageDigest.isEqual(want, sig.getBytes(StandardCharsets.UTF_8));
        }

        private static String hmac(byte[] key, String message) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                // A missing algorithm is not a click to drop, so it throws instead of answering
                // false.
                throw new IllegalStateException(e);
            }
        }

        private static byte[] sha256(String text) {
            try {
                return MessageDigest.getInstance("SHA-256")
                        .digest(text.getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Lowercase, two digits per byte: 0xA3 gives "a3", so a 32-byte HMAC gives 64 characters.
         */
        private static String hex(byte[] bytes) {
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                // The & 0xf undoes the sign extension of a negative byte.
                out.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        }

        static boolean matches(byte[] key, String account, String uuid, String done, String sig) {
            // done is not checked here, because pressed() has already limited it to "0" or "1".
            if (sig == null || account == null) return false;
            byte[] want = sign(key, account, uuid, done).getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(want, sig.getBytes(StandardCharsets.UTF_8));
        }
    }
}
