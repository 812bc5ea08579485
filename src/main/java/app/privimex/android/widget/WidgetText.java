/*
 * Measures how widget text will lay out, in dp. Each measurement builds a paint with the shared
 * cached typeface at the requested sp size, measures in pixels, then divides by display density to
 * return dp. The typeface is resolved on the first call and reused for every later one.
 */
package app.privimex.android.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.privimex.android.R;

/** Shared text measurement for the widgets, in the Atkinson face where available. */
final class WidgetText {

  /**
   * Shared by every caller and never reset, so the first context's font resources decide both
   * faces.
   */
  private static Typeface regular;
  private static Typeface bold;

  private WidgetText() {}

  /** Memoised: the font is looked up once. */
  private static synchronized Typeface face(Context context, boolean isBold) {
    // Both faces are assigned together under the lock, so a non-null regular implies bold is set
    // too.
    if (regular == null) {
      Typeface family = null;
      // Resources.getFont exists only from API 26; older devices go straight to the default face.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          family = context.getResources().getFont(R.font.atkinson);
        } catch (RuntimeException ignored) {
          // Falls back to the system face.
        }
      }
      if (family == null) family = Typeface.DEFAULT;
      regular = family;
      bold = Typeface.create(family, Typeface.BOLD);
    }
    return isBold ? bold : regular;
  }

  private static TextPaint paint(Context context, float sp, boolean isBold) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(face(context, isBold));
    // The sp size is scaled through display metrics, so the user's font scale changes every
    // measurement.
    paint.setTextSize(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
    return paint;
  }

  static float widthDp(Context context, String text, float sp, boolean isBold) {
    if (text == null || text.isEmpty()) return 0f;
    float density = context.getResources().getDisplayMetrics().density;
    return paint(context, sp, isBold).measureText(text) / density;
  }

  static int lines(
      Context context,
      String text,
      float sp,
      boolean isBold,
      float widthDp,
      int maxLines) {
    // Empty text or no width counts as one line, so callers always reserve at least one row.
    if (text == null || text.isEmpty() || widthDp <= 0f) return 1;
    // The width is floored at 1 px because the layout needs a positive width; 0.3dp at density 2
    // truncates to 0 and becomes 1.
    int width = Math.max(
        1, (int) (widthDp * context.getResources().getDisplayMetrics().density));
    TextPaint paint = paint(context, sp, isBold);
    StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(maxLines)
        .setIncludePad(false)
        .build();
    return Math.max(1, layout.getLineCount());
  }

  static float lineDp(Context context, float sp) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    TextPaint paint = paint(context, sp, false);
    // Ascent is negative, so descent minus ascent is the line height; ascent -20px and descent 5px
    // at density 2.5 give 10dp.
    return (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) / metrics.density;
  }

  static float textDp(
      Context context,
      String text,
      float sp,
      boolean isBold,
      float widthDp,
      int maxLines) {
    float density = context.getResources().getDisplayMetrics().density;
    // Empty text is measured as a single space, so the result is one line's height rather than
    // zero.
    String value = text == null || text.isEmpty() ? " " : text;
    int width = Math.max(1, (int) (widthDp * density));
    StaticLayout.Builder builder = StaticLayout.Builder.obtain(
            value, 0, value.length(), paint(context, sp, isBold), width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(Math.max(1, maxLines))
        .setIncludePad(false);
    // setUseLineSpacingFromFallbacks needs API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Include fallback fonts' line spacing in the measured height.
      builder.setUseLineSpacingFromFallbacks(true);
    }
    return builder.build().getHeight() / density;
  }
}
