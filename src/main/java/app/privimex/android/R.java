package app.privimex.android;

public final class R {
    private R() {}

    public static final class bool {

        private bool() {}

        public static int snod_preview_widgets = 2131034114;
    }

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 2131099716;

        public static int snod_launch_background = 2131099745;

        public static int widget_mark_bracken = 2131099754;

        public static int widget_mark_firth = 2131099755;

        public static int widget_mark_gorse = 2131099756;

        public static int widget_mark_haar = 2131099757;

        public static int widget_mark_heather = 2131099758;

        public static int widget_mark_lichen = 2131099759;

        public static int widget_mark_loch = 2131099760;

        public static int widget_mark_moss = 2131099761;

        public static int widget_mark_peat = 2131099762;

        public static int widget_mark_rowan = 2131099763;

        public static int widget_mark_slate = 2131099764;

        public static int widget_mark_thrift = 2131099765;

        public static int widget_preview_edge = 2131099766;

        public static int widget_preview_fill = 2131099767;

        public static int widget_preview_gorse_edge = 2131099768;

        public static int widget_preview_gorse_fill = 2131099769;

        public static int widget_preview_gorse_line = 2131099770;

        public static int widget_preview_gorse_muted = 2131099771;

        public static int widget_preview_gorse_on = 2131099772;

        public static int widget_preview_gorse_tint = 2131099773;

        public static int widget_preview_line = 2131099774;

        public static int widget_preview_loch_edge = 2131099775;

        public static int widget_preview_loch_fill = 2131099776;

        public static int widget_preview_loch_line = 2131099777;

        public static int widget_preview_loch_muted = 2131099778;

        public static int widget_preview_loch_on = 2131099779;

        public static int widget_preview_loch_tint = 2131099780;

        public static int widget_preview_moss_edge = 2131099781;

        public static int widget_preview_moss_fill = 2131099782;

        public static int widget_preview_moss_line = 2131099783;

        public static int widget_preview_moss_muted = 2131099784;

        public static int widget_preview_moss_on = 2131099785;

        public static int widget_preview_moss_tint = 2131099786;

        public static int widget_preview_muted = 2131099787;

        public static int widget_preview_on = 2131099788;

        public static int widget_preview_page_background = 2131099789;

        public static int widget_preview_page_border = 2131099790;

        public static int widget_preview_page_edge = 2131099791;

        public static int widget_preview_page_muted = 2131099792;

        public static int widget_preview_page_surface = 2131099793;

        public static int widget_preview_page_text = 2131099794;

        public static int widget_preview_rowan_edge = 2131099795;

        public static int widget_preview_rowan_fill = 2131099796;

        public static int widget_preview_rowan_line = 2131099797;

        public static int widget_preview_rowan_muted = 2131099798;

        public static int widget_preview_rowan_on = 2131099799;

        public static int widget_preview_rowan_tint = 2131099800;

        public static int widget_preview_tint = 2131099801;

        public static int widget_preview_well = 2131099802;
    }

    public static final class drawable {

        private drawable() {}

        public static int companion_badge = 2131230826;

        public static int ic_launcher_foreground = 2131230839;

        public static int ic_launcher_monochrome = 2131230840;

        public static int ic_stat_snod = 2131230844;

        public static int splash = 2131230860;

        public static int widget_bar_end = 2131230864;

        public static int widget_bar_mid = 2131230865;

        public static int widget_bar_start = 2131230866;

        public static int widget_box_done_ring = 2131230867;

        public static int widget_box_ring = 2131230868;

        public static int widget_brae_asleep = 2131230869;

        public static int widget_brae_cheer = 2131230870;

        public static int widget_brae_concentrate = 2131230871;

        public static int widget_brae_idle = 2131230872;

        public static int widget_brae_wave = 2131230873;

        public static int widget_brae_yawn = 2131230874;

        public static int widget_bubble_tail = 2131230875;

        public static int widget_check = 2131230876;

        public static int widget_dash = 2131230877;

        public static int widget_dot = 2131230878;

        public static int widget_edge_left = 2131230879;

        public static int widget_focus_ring_fill = 2131230880;

        public static int widget_focus_ring_track = 2131230881;

        public static int widget_glyph_calendar = 2131230882;

        public static int widget_glyph_notes = 2131230883;

        public static int widget_glyph_routines = 2131230884;

        public static int widget_glyph_tasks = 2131230885;

        public static int widget_ic_check = 2131230886;

        public static int widget_ic_chevron_left = 2131230887;

        public static int widget_ic_chevron_right = 2131230888;

        public static int widget_ic_ellipsis = 2131230889;

        public static int widget_ic_list_checks = 2131230890;

        public static int widget_ic_list_todo = 2131230891;

        public static int widget_ic_lock = 2131230892;

        public static int widget_ic_maximize_2 = 2131230893;

        public static int widget_ic_pause = 2131230894;

        public static int widget_ic_play = 2131230895;

        public static int widget_ic_plus = 2131230896;

        public static int widget_ic_repeat = 2131230897;

        public static int widget_ic_rotate_ccw = 2131230898;

        public static int widget_ic_skip_forward = 2131230899;

        public static int widget_ic_sun = 2131230900;

        public static int widget_ic_timer = 2131230901;

        public static int widget_moon_full = 2131230902;

        public static int widget_moon_new = 2131230903;

        public static int widget_pill = 2131230904;

        public static int widget_pill_line = 2131230905;

        public static int widget_rail_fill = 2131230906;

        public static int widget_round12 = 2131230907;

        public static int widget_round4 = 2131230908;

        public static int widget_round4_hair = 2131230909;

        public static int widget_round4_line = 2131230910;

        public static int widget_round4_ring = 2131230911;

        public static int widget_round6 = 2131230912;

        public static int widget_round6_ring = 2131230913;

        public static int widget_stone = 2131230914;

        public static int widget_stripes = 2131230915;

        public static int widget_stripes_tile = 2131230916;

        public static int widget_tick_ring = 2131230917;
    }

    public static final class font {

        private font() {}

        public static int atkinson = 2131296256;

        public static int atkinson_next = 2131296257;
    }

    public static final class id {

        private id() {}

        public static int bd_back = 2131361859;

        public static int bd_back_icon = 2131361860;

        public static int bd_bar = 2131361861;

        public static int bd_cols = 2131361862;

        public static int bd_on = 2131361863;

        public static int bd_on_icon = 2131361864;

        public static int bd_where = 2131361865;

        public static int bdl_back = 2131361866;

        public static int bdl_back_icon = 2131361867;

        public static int bdl_bar = 2131361868;

        public static int bdl_c0 = 2131361869;

        public static int bdl_c0_count = 2131361870;

        public static int bdl_c0_head = 2131361871;

        public static int bdl_c0_line = 2131361872;

        public static int bdl_c0_list = 2131361873;

        public static int bdl_c0_more = 2131361874;

        public static int bdl_c0_name = 2131361875;

        public static int bdl_c0_well = 2131361876;

        public static int bdl_c1 = 2131361877;

        public static int bdl_c1_count = 2131361878;

        public static int bdl_c1_head = 2131361879;

        public static int bdl_c1_line = 2131361880;

        public static int bdl_c1_list = 2131361881;

        public static int bdl_c1_more = 2131361882;

        public static int bdl_c1_name = 2131361883;

        public static int bdl_c1_well = 2131361884;

        public static int bdl_c2 = 2131361885;

        public static int bdl_c2_count = 2131361886;

        public static int bdl_c2_head = 2131361887;

        public static int bdl_c2_line = 2131361888;

        public static int bdl_c2_list = 2131361889;

        public static int bdl_c2_more = 2131361890;

        public static int bdl_c2_name = 2131361891;

        public static int bdl_c2_well = 2131361892;

        public static int bdl_c3 = 2131361893;

        public static int bdl_c3_count = 2131361894;

        public static int bdl_c3_head = 2131361895;

        public static int bdl_c3_line = 2131361896;

        public static int bdl_c3_list = 2131361897;

        public static int bdl_c3_more = 2131361898;

        public static int bdl_c3_name = 2131361899;

        public static int bdl_c3_well = 2131361900;

        public static int bdl_cols = 2131361901;

        public static int bdl_gap1 = 2131361902;

        public static int bdl_gap2 = 2131361903;

        public static int bdl_gap3 = 2131361904;

        public static int bdl_on = 2131361905;

        public static int bdl_on_icon = 2131361906;

        public static int bdl_where = 2131361907;

        public static int bubble_border = 2131361911;

        public static int bubble_fill = 2131361912;

        public static int bubble_tail_border = 2131361913;

        public static int bubble_tail_fill = 2131361914;

        public static int bubble_words = 2131361915;

        public static int card_count = 2131361917;

        public static int card_figure = 2131361918;

        public static int card_label = 2131361919;

        public static int card_meta = 2131361920;

        public static int card_rows = 2131361921;

        public static int cell = 2131361922;

        public static int cell_date = 2131361923;

        public static int cell_dot_0 = 2131361924;

        public static int cell_dot_1 = 2131361925;

        public static int cell_dot_2 = 2131361926;

        public static int cell_line = 2131361927;

        public static int cell_moon = 2131361928;

        public static int cell_ring = 2131361929;

        public static int cell_well = 2131361930;

        public static int check_box = 2131361934;

        public static int check_box_line = 2131361935;

        public static int check_done_fill = 2131361936;

        public static int check_done_ring = 2131361937;

        public static int check_done_tick = 2131361938;

        public static int check_line = 2131361939;

        public static int check_row = 2131361940;

        public static int check_text = 2131361941;

        public static int check_well = 2131361942;

        public static int ev = 2131361961;

        public static int ev_bar = 2131361962;

        public static int ev_bar_ring = 2131361963;

        public static int ev_late = 2131361964;

        public static int ev_late_line = 2131361965;

        public static int ev_late_well = 2131361966;

        public static int ev_late_words = 2131361967;

        public static int ev_line = 2131361968;

        public static int ev_moon = 2131361969;

        public static int ev_repeat = 2131361970;

        public static int ev_time = 2131361971;

        public static int ev_title = 2131361972;

        public static int ev_well = 2131361973;

        public static int focus_caption = 2131361983;

        public static int focus_clock = 2131361984;

        public static int focus_controls = 2131361985;

        public static int focus_done = 2131361986;

        public static int focus_done_caption = 2131361987;

        public static int focus_done_keep = 2131361988;

        public static int focus_done_keep_spacer = 2131361989;

        public static int focus_done_keep_well = 2131361990;

        public static int focus_done_keep_words = 2131361991;

        public static int focus_done_mark = 2131361992;

        public static int focus_done_mark_spacer = 2131361993;

        public static int focus_done_mark_well = 2131361994;

        public static int focus_done_mark_words = 2131361995;

        public static int focus_done_title = 2131361996;

        public static int focus_face = 2131361997;

        public static int focus_primary = 2131361998;

        public static int focus_primary_icon = 2131361999;

        public static int focus_primary_spacer = 2131362000;

        public static int focus_primary_well = 2131362001;

        public static int focus_primary_words = 2131362002;

        public static int focus_reset = 2131362003;

        public static int focus_reset_icon = 2131362004;

        public static int focus_reset_well = 2131362005;

        public static int focus_ring_fill = 2131362006;

        public static int focus_ring_track = 2131362007;

        public static int focus_side = 2131362008;

        public static int focus_skip = 2131362009;

        public static int focus_skip_icon = 2131362010;

        public static int focus_skip_well = 2131362011;

        public static int focus_task = 2131362012;

        public static int focus_task_icon = 2131362013;

        public static int focus_task_spacer = 2131362014;

        public static int focus_task_title = 2131362015;

        public static int focus_task_well = 2131362016;

        public static int focus_time = 2131362017;

        public static int focus_today = 2131362018;

        public static int glance = 2131362021;

        public static int glance_figure = 2131362022;

        public static int glance_meta = 2131362023;

        public static int glance_more = 2131362024;

        public static int glance_title = 2131362025;

        public static int heading = 2131362027;

        public static int message = 2131362044;

        public static int message_brae = 2131362045;

        public static int message_brae_small = 2131362046;

        public static int message_button = 2131362047;

        public static int message_button_well = 2131362048;

        public static int message_button_words = 2131362049;

        public static int message_lock = 2131362050;

        public static int message_meta = 2131362051;

        public static int message_words = 2131362052;

        public static int month_back = 2131362054;

        public static int month_back_icon = 2131362055;

        public static int month_letter_0 = 2131362056;

        public static int month_letter_1 = 2131362057;

        public static int month_letter_2 = 2131362058;

        public static int month_letter_3 = 2131362059;

        public static int month_letter_4 = 2131362060;

        public static int month_letter_5 = 2131362061;

        public static int month_letter_6 = 2131362062;

        public static int month_on = 2131362063;

        public static int month_on_icon = 2131362064;

        public static int month_title = 2131362065;

        public static int month_weeks = 2131362066;

        public static int mx_bottom = 2131362068;

        public static int mx_q = 2131362069;

        public static int mx_q_count = 2131362070;

        public static int mx_q_head = 2131362071;

        public static int mx_q_line = 2131362072;

        public static int mx_q_more = 2131362073;

        public static int mx_q_name = 2131362074;

        public static int mx_q_rows = 2131362075;

        public static int mx_q_well = 2131362076;

        public static int mx_top = 2131362077;

        public static int myday_brae = 2131362078;

        public static int myday_brae_big = 2131362079;

        public static int myday_bubble = 2131362080;

        public static int myday_date = 2131362081;

        public static int myday_edge = 2131362082;

        public static int myday_line = 2131362083;

        public static int myday_lower = 2131362084;

        public static int myday_menu = 2131362085;

        public static int myday_menu_icon = 2131362086;

        public static int myday_paper = 2131362087;

        public static int myday_stones = 2131362088;

        public static int myday_words = 2131362089;

        public static int next = 2131362091;

        public static int next_label = 2131362092;

        public static int next_until = 2131362093;

        public static int next_well = 2131362094;

        public static int note_block = 2131362097;

        public static int note_block_quote = 2131362098;

        public static int note_block_text = 2131362099;

        public static int note_card = 2131362100;

        public static int note_card_bar = 2131362101;

        public static int note_card_line = 2131362102;

        public static int note_card_marks = 2131362103;

        public static int note_card_time = 2131362104;

        public static int note_card_title = 2131362105;

        public static int note_card_well = 2131362106;

        public static int note_card_words = 2131362107;

        public static int qa_badge_plus = 2131362116;

        public static int qa_badge_well = 2131362117;

        public static int qa_bg = 2131362118;

        public static int qa_edge = 2131362119;

        public static int qa_glyph = 2131362120;

        public static int qa_press = 2131362121;

        public static int qa_words = 2131362122;

        public static int routine_done_check = 2131362128;

        public static int routine_done_dot = 2131362129;

        public static int routine_done_ring = 2131362130;

        public static int routine_dot_fill = 2131362131;

        public static int routine_dot_ring = 2131362132;

        public static int routine_line = 2131362133;

        public static int routine_meta = 2131362134;

        public static int routine_name = 2131362135;

        public static int routine_play = 2131362136;

        public static int routine_play_icon = 2131362137;

        public static int routine_rail = 2131362138;

        public static int routine_rail_fill = 2131362139;

        public static int routine_rail_track = 2131362140;

        public static int routine_row = 2131362141;

        public static int routine_well = 2131362142;

        public static int row = 2131362143;

        public static int row_chip = 2131362144;

        public static int row_chip_line = 2131362145;

        public static int row_chip_well = 2131362146;

        public static int row_chip_words = 2131362147;

        public static int row_done_check = 2131362148;

        public static int row_done_dot = 2131362149;

        public static int row_done_ring = 2131362150;

        public static int row_dot = 2131362151;

        public static int row_dot_fill = 2131362152;

        public static int row_dot_ring = 2131362153;

        public static int row_edge = 2131362154;

        public static int row_edge_ring = 2131362155;

        public static int row_line = 2131362156;

        public static int row_meta = 2131362157;

        public static int row_ring = 2131362158;

        public static int row_tick = 2131362159;

        public static int row_tick_ring = 2131362160;

        public static int row_title = 2131362161;

        public static int row_well = 2131362162;

        public static int run_activity = 2131362163;

        public static int run_box = 2131362164;

        public static int run_box_spacer = 2131362165;

        public static int run_box_well = 2131362166;

        public static int run_label = 2131362167;

        public static int run_next = 2131362168;

        public static int run_resume = 2131362169;

        public static int run_resume_icon = 2131362170;

        public static int run_resume_spacer = 2131362171;

        public static int run_resume_well = 2131362172;

        public static int run_resume_words = 2131362173;

        public static int stone = 2131362202;

        public static int stone_big = 2131362203;

        public static int stone_done_check = 2131362204;

        public static int stone_done_dot = 2131362205;

        public static int stone_done_ring = 2131362206;

        public static int stone_edge = 2131362207;

        public static int stone_fill = 2131362208;

        public static int stone_foot = 2131362209;

        public static int stone_foot_icon = 2131362210;

        public static int stone_glyph = 2131362211;

        public static int stone_label = 2131362212;

        public static int stone_tick = 2131362213;

        public static int stone_tick_ring = 2131362214;

        public static int stone_title = 2131362215;

        public static int tasks_count = 2131362234;

        public static int tasks_edge = 2131362235;

        public static int tasks_fill = 2131362236;

        public static int tasks_foot = 2131362237;

        public static int tasks_glyph = 2131362238;

        public static int tasks_head = 2131362239;

        public static int tasks_name = 2131362240;

        public static int tasks_rows = 2131362241;

        public static int tasks_stone = 2131362242;

        public static int week = 2131362265;

        public static int widget_bar = 2131362267;

        public static int widget_bar_plus = 2131362268;

        public static int widget_bar_well = 2131362269;

        public static int widget_bar_words = 2131362270;

        public static int widget_bg = 2131362271;

        public static int widget_big = 2131362272;

        public static int widget_big_plus = 2131362273;

        public static int widget_big_well = 2131362274;

        public static int widget_board_lists = 2131362275;

        public static int widget_content = 2131362276;

        public static int widget_corner = 2131362277;

        public static int widget_count = 2131362278;

        public static int widget_edge = 2131362279;

        public static int widget_glyph = 2131362280;

        public static int widget_glyph_big = 2131362281;

        public static int widget_header = 2131362282;

        public static int widget_list = 2131362283;

        public static int widget_menu = 2131362284;

        public static int widget_menu_icon = 2131362285;

        public static int widget_menu_small = 2131362286;

        public static int widget_menu_small_icon = 2131362287;

        public static int widget_name = 2131362288;

        public static int widget_open = 2131362289;

        public static int widget_open_icon = 2131362290;

        public static int widget_rail = 2131362291;

        public static int widget_rail_fill = 2131362292;

        public static int widget_rail_track = 2131362293;

        public static int wk_ad = 2131362295;

        public static int wk_ad_bg = 2131362296;

        public static int wk_ad_ring = 2131362297;

        public static int wk_ad_title = 2131362298;

        public static int wk_allday = 2131362299;

        public static int wk_allday_row = 2131362300;

        public static int wk_back = 2131362301;

        public static int wk_back_icon = 2131362302;

        public static int wk_bar = 2131362303;

        public static int wk_bar_bg = 2131362304;

        public static int wk_bar_days = 2131362305;

        public static int wk_bar_more = 2131362306;

        public static int wk_bar_ring = 2131362307;

        public static int wk_bar_title = 2131362308;

        public static int wk_block = 2131362309;

        public static int wk_block_bg = 2131362310;

        public static int wk_block_dot = 2131362311;

        public static int wk_block_edge = 2131362312;

        public static int wk_block_ring = 2131362313;

        public static int wk_block_stripes = 2131362314;

        public static int wk_block_title = 2131362315;

        public static int wk_blocks = 2131362316;

        public static int wk_cell = 2131362317;

        public static int wk_cells = 2131362318;

        public static int wk_clear = 2131362319;

        public static int wk_col = 2131362320;

        public static int wk_col_line = 2131362321;

        public static int wk_cols = 2131362322;

        public static int wk_earlier = 2131362323;

        public static int wk_grid = 2131362324;

        public static int wk_hour = 2131362325;

        public static int wk_hour_label = 2131362326;

        public static int wk_hour_line = 2131362327;

        public static int wk_hours = 2131362328;

        public static int wk_later = 2131362329;

        public static int wk_moment = 2131362330;

        public static int wk_more = 2131362331;

        public static int wk_name = 2131362332;

        public static int wk_names = 2131362333;

        public static int wk_now = 2131362334;

        public static int wk_on = 2131362335;

        public static int wk_on_icon = 2131362336;

        public static int wk_sky = 2131362337;

        public static int wk_title = 2131362338;

        public static int wk_unknown = 2131362339;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131558428;

        public static int widget_board = 2131558446;

        public static int widget_board_lists = 2131558447;

        public static int widget_cal_cell = 2131558448;

        public static int widget_cal_glance = 2131558449;

        public static int widget_cal_heading = 2131558450;

        public static int widget_cal_month = 2131558451;

        public static int widget_cal_next = 2131558452;

        public static int widget_cal_row = 2131558453;

        public static int widget_cal_week = 2131558454;

        public static int widget_cal_wk = 2131558455;

        public static int widget_cal_wk_allday = 2131558456;

        public static int widget_cal_wk_bar = 2131558457;

        public static int widget_cal_wk_bar_day = 2131558458;

        public static int widget_cal_wk_block = 2131558459;

        public static int widget_cal_wk_cell = 2131558460;

        public static int widget_cal_wk_clear = 2131558461;

        public static int widget_cal_wk_col = 2131558462;

        public static int widget_cal_wk_hour = 2131558463;

        public static int widget_cal_wk_moment = 2131558464;

        public static int widget_cal_wk_more = 2131558465;

        public static int widget_cal_wk_name = 2131558466;

        public static int widget_calendar_preview = 2131558467;

        public static int widget_calendar_week_preview = 2131558468;

        public static int widget_check_row = 2131558469;

        public static int widget_focus_column = 2131558470;

        public static int widget_focus_done = 2131558471;

        public static int widget_focus_face = 2131558472;

        public static int widget_focus_preview = 2131558473;

        public static int widget_focus_row = 2131558474;

        public static int widget_focus_side = 2131558475;

        public static int widget_frame = 2131558476;

        public static int widget_matrix = 2131558477;

        public static int widget_matrix_gap = 2131558478;

        public static int widget_matrix_q = 2131558479;

        public static int widget_message = 2131558480;

        public static int widget_myday = 2131558481;

        public static int widget_myday_preview = 2131558482;

        public static int widget_myday_stone = 2131558483;

        public static int widget_myday_tall = 2131558484;

        public static int widget_myday_tasks = 2131558485;

        public static int widget_myday_top = 2131558486;

        public static int widget_note_block = 2131558487;

        public static int widget_note_card = 2131558488;

        public static int widget_notes_list_preview = 2131558489;

        public static int widget_notes_one_preview = 2131558490;

        public static int widget_notes_preview = 2131558491;

        public static int widget_quick_add = 2131558492;

        public static int widget_quick_add_preview = 2131558493;

        public static int widget_routine_row = 2131558494;

        public static int widget_routine_run = 2131558495;

        public static int widget_routines_preview = 2131558496;

        public static int widget_task_card = 2131558497;

        public static int widget_task_card_row = 2131558498;

        public static int widget_task_row = 2131558499;

        public static int widget_task_row_meta = 2131558500;

        public static int widget_task_row_two = 2131558501;

        public static int widget_tasks_board_preview = 2131558502;

        public static int widget_tasks_matrix_preview = 2131558503;

        public static int widget_tasks_preview = 2131558504;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class raw {

        private raw() {}

        public static int widget_event_looks = 2131689474;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755038;

        public static int custom_url_scheme = 2131755065;

        public static int package_name = 2131755078;

        public static int title_activity_main = 2131755081;

        public static int widget_calendar_description = 2131755082;

        public static int widget_calendar_label = 2131755083;

        public static int widget_calendar_preview_date = 2131755084;

        public static int widget_calendar_preview_event = 2131755085;

        public static int widget_calendar_preview_more = 2131755086;

        public static int widget_calendar_preview_next = 2131755087;

        public static int widget_calendar_preview_title = 2131755088;

        public static int widget_calendar_week_description = 2131755089;

        public static int widget_calendar_week_label = 2131755090;

        public static int widget_calendar_week_preview_days = 2131755091;

        public static int widget_calendar_week_preview_one = 2131755092;

        public static int widget_calendar_week_preview_range = 2131755093;

        public static int widget_calendar_week_preview_three = 2131755094;

        public static int widget_calendar_week_preview_two = 2131755095;

        public static int widget_focus_description = 2131755096;

        public static int widget_focus_label = 2131755097;

        public static int widget_focus_preview_caption = 2131755098;

        public static int widget_focus_preview_start = 2131755099;

        public static int widget_focus_preview_time = 2131755100;

        public static int widget_myday_description = 2131755101;

        public static int widget_myday_label = 2131755102;

        public static int widget_myday_preview_date = 2131755103;

        public static int widget_myday_preview_due = 2131755104;

        public static int widget_myday_preview_event = 2131755105;

        public static int widget_myday_preview_length = 2131755106;

        public static int widget_myday_preview_line = 2131755107;

        public static int widget_myday_preview_next = 2131755108;

        public static int widget_myday_preview_routine = 2131755109;

        public static int widget_myday_preview_routine_time = 2131755110;

        public static int widget_myday_preview_soon = 2131755111;

        public static int widget_myday_preview_task = 2131755112;

        public static int widget_myday_preview_time = 2131755113;

        public static int widget_myday_preview_todo = 2131755114;

        public static int widget_notes_description = 2131755115;

        public static int widget_notes_label = 2131755116;

        public static int widget_notes_list_description = 2131755117;

        public static int widget_notes_list_label = 2131755118;

        public static int widget_notes_list_preview_add = 2131755119;

        public static int widget_notes_list_preview_card_1 = 2131755120;

        public static int widget_notes_list_preview_card_2 = 2131755121;

        public static int widget_notes_list_preview_title = 2131755122;

        public static int widget_notes_list_preview_words_1 = 2131755123;

        public static int widget_notes_list_preview_words_2 = 2131755124;

        public static int widget_notes_one_description = 2131755125;

        public static int widget_notes_one_label = 2131755126;

        public static int widget_notes_one_preview_add = 2131755127;

        public static int widget_notes_one_preview_heading = 2131755128;

        public static int widget_notes_one_preview_item = 2131755129;

        public static int widget_notes_one_preview_title = 2131755130;

        public static int widget_notes_one_preview_words = 2131755131;

        public static int widget_notes_preview_add = 2131755132;

        public static int widget_notes_preview_count = 2131755133;

        public static int widget_notes_preview_item_1 = 2131755134;

        public static int widget_notes_preview_item_2 = 2131755135;

        public static int widget_notes_preview_title = 2131755136;

        public static int widget_open_app = 2131755137;

        public static int widget_preview_count = 2131755138;

        public static int widget_preview_due_1 = 2131755139;

        public static int widget_preview_due_2 = 2131755140;

        public static int widget_preview_more = 2131755141;

        public static int widget_preview_task_1 = 2131755142;

        public static int widget_preview_task_2 = 2131755143;

        public static int widget_preview_title = 2131755144;

        public static int widget_quick_add_description = 2131755145;

        public static int widget_quick_add_label = 2131755146;

        public static int widget_routines_description = 2131755147;

        public static int widget_routines_label = 2131755148;

        public static int widget_routines_preview_count = 2131755149;

        public static int widget_routines_preview_meta_1 = 2131755150;

        public static int widget_routines_preview_meta_2 = 2131755151;

        public static int widget_routines_preview_name_1 = 2131755152;

        public static int widget_routines_preview_name_2 = 2131755153;

        public static int widget_routines_preview_title = 2131755154;

        public static int widget_settings = 2131755155;

        public static int widget_tasks_board_description = 2131755156;

        public static int widget_tasks_board_label = 2131755157;

        public static int widget_tasks_board_preview_doing = 2131755158;

        public static int widget_tasks_board_preview_todo = 2131755159;

        public static int widget_tasks_description = 2131755160;

        public static int widget_tasks_label = 2131755161;

        public static int widget_tasks_matrix_description = 2131755162;

        public static int widget_tasks_matrix_label = 2131755163;

        public static int widget_tasks_matrix_preview_delegate = 2131755164;

        public static int widget_tasks_matrix_preview_do = 2131755165;

        public static int widget_tasks_matrix_preview_eliminate = 2131755166;

        public static int widget_tasks_matrix_preview_schedule = 2131755167;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131820549;

        public static int AppTheme_NoActionBar = 2131820550;

        public static int AppTheme_NoActionBarLaunch = 2131820551;
    }

    public static final class xml {

        private xml() {}

        public static int config = 2131951617;

        public static int file_paths = 2131951618;

        public static int snod_calendar_week_widget_info = 2131951620;

        public static int snod_calendar_widget_info = 2131951621;

        public static int snod_focus_widget_info = 2131951622;

        public static int snod_myday_widget_info = 2131951623;

        public static int snod_notes_list_widget_info = 2131951624;

        public static int snod_notes_one_widget_info = 2131951625;

        public static int snod_notes_widget_info = 2131951626;

        public static int snod_quick_add_widget_info = 2131951627;

        public static int snod_routines_widget_info = 2131951628;

        public static int snod_tasks_board_widget_info = 2131951629;

        public static int snod_tasks_matrix_widget_info = 2131951630;

        public static int snod_tasks_widget_info = 2131951631;
    }
}
