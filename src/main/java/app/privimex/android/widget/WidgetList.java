package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills a widget's collection view with rows, up to {@link #MOST_ROWS} of them.
 */
final class WidgetList {

    private WidgetList() {}

    /** The most rows a list shows. */
    static final int MOST_ROWS = 60;

    /** Whether collection items can be set directly on the views. */
    static boolean available() {
        // fill() builds RemoteCollectionItems, which need API 31, so callers check this first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** A collection item's id derived from a key, so it stays the same
     *  across re-queries. */
    static long stableId(String key) {
        // FNV-1a, 64-bit: stable across processes and versions, which
        // String.hashCode is not guaranteed to be.
        long hash = 0xCBF29CE484222325L;
        // The multiply wraps modulo 2^64 by design. It hashes UTF-16 chars, not bytes, so
        // non-ASCII keys give values that differ from byte-wise FNV-1a.
        for (int i = 0; i < key.length(); i++) {
            hash = (hash ^ key.charAt(i)) * 0x100000001B3L;
        }
        return hash;
    }

    /** Swaps the card's content for its list slot and fills it. */
    static void inFrame(RemoteViews frame, List<Item> items, PendingIntent template,
                        int paddingBelowDp, String words) {
        frame.setViewVisibility(R.id.widget_content, View.GONE);
        frame.setViewVisibility(R.id.widget_list, View.VISIBLE);
        fill(frame, R.id.widget_list, items, template, paddingBelowDp, words);
    }

    /** Fills a collection view whole, with a stable id on every row, a
     *  template for their clicks and bottom padding in dp. Everything past
     *  {@link #MOST_ROWS} is left out. */
    static void fill(RemoteViews views, int collection, List<Item> items,
                     PendingIntent template, int paddingBelowDp, String words) {
        Set<Integer> types = new HashSet<>();
        // Only the first MOST_ROWS items are kept; a list of exactly 60 is used as it is.
        List<Item> shown = items.size() > MOST_ROWS
                ? new ArrayList<>(items.subList(0, MOST_ROWS)) : items;
        for (Item item : shown) { types.add(item.layoutId); }
        RemoteViews.RemoteCollectionItems.Builder adapter =
                new RemoteViews.RemoteCollectionItems.Builder()
                .setHasStableIds(true).setViewTypeCount(Math.max(1, types.size()));
        Set<Long> used = new HashSet<>();
        for (Item item : shown) {
            // On a collision, step to the next free id so no two rows share one.
            long id = item.id;
            // A shifted id depends on row order, so a colliding row can change its id if rows are
            // reordered.
            while (!used.add(id)) { id++; }
            adapter.addItem(id, item.view);
        }
        views.setRemoteAdapter(collection, adapter.build());
        views.setPendingIntentTemplate(collection, template);
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Padding is in dp; for example, 16 at density 3 gives 48 px.
        views.setViewPadding(collection, 0, 0, 0,
                Math.round(paddingBelowDp * density));
        views.setContentDescription(collection, words);
    }

    static final class Item {
        final long id;
        final RemoteViews view;
        final int layoutId;

        Item(String stableKey, RemoteViews view, int layoutId) {
            this.id = stableId(stableKey);
            this.view = view;
            this.layoutId = layoutId;
        }
    }
}
