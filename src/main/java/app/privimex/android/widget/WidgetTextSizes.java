/*
 * Holds a fixed table from widget layout resource ids to the text sizes, in sp, of the text views
 * in each layout, and hands out one layout's entry through of(). The table is filled once by the
 * static initializer when the class loads, so it is complete before any lookup. Each entry is a
 * flat int array of pairs, a view id followed by its size, and a layout not in the table yields an
 * empty array.
 */
package app.privimex.android.widget;

import app.privimex.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Text sizes for the widget text views, in sp, keyed by layout.
 */
final class WidgetTextSizes {
  /**
   * Each value has even length: indices 0, 2, 4 hold view ids and indices 1, 3, 5 hold the size
   * for the id just before. For example, widget_cal_glance holds 8 ints, which is four pairs with
   * sizes 28, 16, 14 and 13.
   */
  private static final Map<Integer, int[]> SIZES = new HashMap<>();
  static {
    SIZES.put(R.layout.widget_board, new int[]{R.id.bd_where, 12});
    // The bdl_* pairs here reappear with the same sizes in the widget_frame entry, so changing one
    // of these sizes means editing both lists.
    SIZES.put(R.layout.widget_board_lists, new int[]{R.id.bdl_where, 12, R.id.bdl_c0_name, 13, R.id.bdl_c0_count, 13, R.id.bdl_c0_more, 12, R.id.bdl_c1_name, 13, R.id.bdl_c1_count, 13, R.id.bdl_c1_more, 12, R.id.bdl_c2_name, 13, R.id.bdl_c2_count, 13, R.id.bdl_c2_more, 12, R.id.bdl_c3_name, 13, R.id.bdl_c3_count, 13, R.id.bdl_c3_more, 12});
    SIZES.put(R.layout.widget_cal_cell, new int[]{R.id.cell_date, 13});
    SIZES.put(R.layout.widget_cal_glance, new int[]{R.id.glance_figure, 28, R.id.glance_title, 16, R.id.glance_meta, 14, R.id.glance_more, 13});
    SIZES.put(R.layout.widget_cal_heading, new int[]{R.id.heading, 13});
    SIZES.put(R.layout.widget_cal_month, new int[]{R.id.month_title, 15, R.id.month_letter_0, 12, R.id.month_letter_1, 12, R.id.month_letter_2, 12, R.id.month_letter_3, 12, R.id.month_letter_4, 12, R.id.month_letter_5, 12, R.id.month_letter_6, 12});
    // ev_time, ev_title and ev_late_words also appear with the same sizes in the widget_cal_row
    // entry, because each layout's list is kept separately.
    SIZES.put(R.layout.widget_cal_next, new int[]{R.id.next_label, 13, R.id.ev_time, 14, R.id.ev_title, 16, R.id.ev_late_words, 13, R.id.next_until, 14});
    SIZES.put(R.layout.widget_cal_row, new int[]{R.id.ev_time, 14, R.id.ev_title, 16, R.id.ev_late_words, 13});
    SIZES.put(R.layout.widget_cal_wk, new int[]{R.id.wk_title, 15, R.id.wk_unknown, 14});
    SIZES.put(R.layout.widget_cal_wk_allday, new int[]{R.id.wk_ad_title, 12});
    SIZES.put(R.layout.widget_cal_wk_bar, new int[]{R.id.wk_bar_title, 12});
    SIZES.put(R.layout.widget_cal_wk_bar_day, new int[]{R.id.wk_bar_more, 12});
    SIZES.put(R.layout.widget_cal_wk_block, new int[]{R.id.wk_block_title, 12});
    SIZES.put(R.layout.widget_cal_wk_col, new int[]{R.id.wk_earlier, 12, R.id.wk_later, 12});
    SIZES.put(R.layout.widget_cal_wk_hour, new int[]{R.id.wk_hour_label, 12});
    SIZES.put(R.layout.widget_cal_wk_more, new int[]{R.id.wk_more, 12});
    SIZES.put(R.layout.widget_cal_wk_name, new int[]{R.id.wk_name, 12});
    SIZES.put(R.layout.widget_check_row, new int[]{R.id.check_text, 16});
    // These six pairs match the widget_focus_row entry exactly. The widget_focus_face entry holds
    // only its first three pairs, and widget_focus_side holds only its last three.
    SIZES.put(R.layout.widget_focus_column, new int[]{R.id.focus_time, 28, R.id.focus_clock, 28, R.id.focus_caption, 13, R.id.focus_task_title, 14, R.id.focus_primary_words, 14, R.id.focus_today, 14});
    SIZES.put(R.layout.widget_focus_done, new int[]{R.id.focus_done_caption, 12, R.id.focus_done_title, 16, R.id.focus_done_mark_words, 14, R.id.focus_done_keep_words, 14});
    SIZES.put(R.layout.widget_focus_face, new int[]{R.id.focus_time, 28, R.id.focus_clock, 28, R.id.focus_caption, 13});
    SIZES.put(R.layout.widget_focus_row, new int[]{R.id.focus_time, 28, R.id.focus_clock, 28, R.id.focus_caption, 13, R.id.focus_task_title, 14, R.id.focus_primary_words, 14, R.id.focus_today, 14});
    SIZES.put(R.layout.widget_focus_side, new int[]{R.id.focus_task_title, 14, R.id.focus_primary_words, 14, R.id.focus_today, 14});
    // Besides its own widget_* views, this entry repeats every bdl_* pair from widget_board_lists,
    // giving 20 pairs in all.
    SIZES.put(R.layout.widget_frame, new int[]{R.id.widget_name, 13, R.id.widget_count, 13, R.id.widget_bar_words, 16, R.id.bdl_where, 12, R.id.bdl_c0_name, 13, R.id.bdl_c0_count, 13, R.id.bdl_c0_more, 12, R.id.bdl_c1_name, 13, R.id.bdl_c1_count, 13, R.id.bdl_c1_more, 12, R.id.bdl_c2_name, 13, R.id.bdl_c2_count, 13, R.id.bdl_c2_more, 12, R.id.bdl_c3_name, 13, R.id.bdl_c3_count, 13, R.id.bdl_c3_more, 12, R.id.widget_corner, 13});
    SIZES.put(R.layout.widget_matrix_q, new int[]{R.id.mx_q_name, 13, R.id.mx_q_count, 13, R.id.mx_q_more, 12});
    SIZES.put(R.layout.widget_message, new int[]{R.id.message_words, 17, R.id.message_meta, 14, R.id.message_button_words, 14});
    SIZES.put(R.layout.widget_myday, new int[]{R.id.myday_date, 16, R.id.myday_line, 13, R.id.bubble_words, 14});
    SIZES.put(R.layout.widget_myday_stone, new int[]{R.id.stone_label, 13, R.id.stone_big, 22, R.id.stone_title, 14, R.id.stone_foot, 13});
    SIZES.put(R.layout.widget_myday_tall, new int[]{R.id.myday_date, 16, R.id.myday_line, 13, R.id.bubble_words, 14});
    SIZES.put(R.layout.widget_myday_tasks, new int[]{R.id.tasks_name, 13, R.id.tasks_count, 13, R.id.tasks_foot, 13});
    SIZES.put(R.layout.widget_myday_top, new int[]{R.id.myday_date, 16, R.id.myday_line, 13, R.id.bubble_words, 14});
    SIZES.put(R.layout.widget_note_block, new int[]{R.id.note_block_text, 15});
    SIZES.put(R.layout.widget_note_card, new int[]{R.id.note_card_title, 15, R.id.note_card_marks, 13, R.id.note_card_time, 12, R.id.note_card_words, 13});
    SIZES.put(R.layout.widget_quick_add, new int[]{R.id.qa_words, 14});
    SIZES.put(R.layout.widget_routine_row, new int[]{R.id.routine_name, 16, R.id.routine_meta, 13});
    SIZES.put(R.layout.widget_routine_run, new int[]{R.id.run_label, 13, R.id.run_activity, 16, R.id.run_next, 13, R.id.run_resume_words, 16});
    SIZES.put(R.layout.widget_task_card, new int[]{R.id.card_figure, 28, R.id.card_label, 13, R.id.card_meta, 14});
    SIZES.put(R.layout.widget_task_card_row, new int[]{R.id.row_title, 16, R.id.row_chip_words, 13});
    SIZES.put(R.layout.widget_task_row, new int[]{R.id.row_title, 16, R.id.row_chip_words, 13});
    SIZES.put(R.layout.widget_task_row_meta, new int[]{R.id.row_title, 16, R.id.row_meta, 13, R.id.row_chip_words, 13});
    SIZES.put(R.layout.widget_task_row_two, new int[]{R.id.row_title, 16, R.id.row_chip_words, 13});
  }

  /**
   * The private constructor keeps the class from being instantiated, so it is reached only through
   * its static members.
   */
  private WidgetTextSizes() {
  }

  /** Flat {textViewId, sp,...} for this layout, empty if it has none. */
  static int[] of(int layout) {
    // The int layout is boxed to an Integer key, and a layout missing from the table gives null.
    int[] sizes = SIZES.get(layout);
    // On a miss, a new zero-length array is returned, so a caller stepping through pairs runs no
    // iterations. On a hit, the caller gets the same array instance the table holds.
    return sizes == null ? new int[0] : sizes;
  }
}
