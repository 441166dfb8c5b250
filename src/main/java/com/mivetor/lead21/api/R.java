package com.mivetor.lead21.api;

public final class R {
    public static final class anim {
        public static final int btn_auto_playing = 0x7f040000;
    }
    public static final class color {
        public static final int deep_gray = 0x7f070001;
        public static final int white = 0x7f070019;
    }
    public static final class dimen {
        public static final int action_bar_button_wh = 0x7f080000;
        public static final int action_bar_height = 0x7f080001;
        public static final int action_bar_text_size = 0x7f080002;
        public static final int checkmark_area = 0x7f080003;
        public static final int control_bar_btn_height = 0x7f080004;
        public static final int control_bar_btn_width = 0x7f080005;
        public static final int custom_dialog_btn_height = 0x7f080006;
        public static final int info_window_text_size = 0x7f080007;
        public static final int leadg = 0x7f080008;
        public static final int leadj = 0x7f080009;
        public static final int recharge_btn_margin = 0x7f08000a;
        public static final int recharge_item_height = 0x7f08000b;
        public static final int tab_bar_height = 0x7f08000c;
    }
    public static final class drawable {
        public static final int actionbar_btn_back = 0x7f020002;
        public static final int autoplay_icon = 0x7f020008;
        public static final int back_button = 0x7f020009;
        public static final int back_button_pressed = 0x7f02000a;
        public static final int block_arrow = 0x7f02000e;
        public static final int block_arrow_series = 0x7f02000f;
        public static final int btn_reader_menu_bg = 0x7f02002b;
        public static final int btn_reader_w = 0x7f02002c;
        public static final int btn_reader_w_disable = 0x7f02002d;
        public static final int btn_reader_w_pressed = 0x7f02002e;
        public static final int btn_reader_window_bg = 0x7f02002f;
        public static final int cover = 0x7f020038;
        public static final int drawn_rectangle = 0x7f02003f;
        public static final int flying_arrow = 0x7f02004d;
        public static final int glossary_icon = 0x7f02004e;
        public static final int ic_download_misc_file_type = 0x7f02005c;
        public static final int menu_bar_button = 0x7f02008c;
        public static final int menu_bar_button_disable = 0x7f02008d;
        public static final int menu_bar_button_pressed = 0x7f02008e;
        public static final int next_button = 0x7f02009c;
        public static final int next_button_pressed = 0x7f02009d;
        public static final int online_icon = 0x7f02009e;
        public static final int orientation_auto = 0x7f02009f;
        public static final int orientation_land = 0x7f0200a0;
        public static final int orientation_port = 0x7f0200a1;
        public static final int playing1 = 0x7f0200a4;
        public static final int playing2 = 0x7f0200a5;
        public static final int playing3 = 0x7f0200a6;
        public static final int prev_button = 0x7f0200a7;
        public static final int prev_button_pressed = 0x7f0200a8;
        public static final int preview_icon = 0x7f0200a9;
        public static final int question_mark = 0x7f0200b0;
        public static final int read_control_bar_btn_next = 0x7f0200b1;
        public static final int read_control_bar_btn_prev = 0x7f0200b2;
        public static final int sprite_20001 = 0x7f020126;
        public static final int star = 0x7f02012e;
        public static final int title_bar = 0x7f020132;
        public static final int underline = 0x7f020134;
    }
    public static final class id {
        public static final int action_bar_title = 0x7f090012;
        public static final int actionbar_title = 0x7f09001e;
        public static final int appIcon = 0x7f090045;
        public static final int btn_auto_play = 0x7f090019;
        public static final int btn_back = 0x7f090011;
        public static final int btn_glossary = 0x7f09001a;
        public static final int btn_next = 0x7f090016;
        public static final int btn_online_coach = 0x7f090018;
        public static final int btn_orientation = 0x7f09000e;
        public static final int btn_play = 0x7f09001f;
        public static final int btn_prev = 0x7f090014;
        public static final int btn_preview_coach = 0x7f090017;
        public static final int btn_reset_size = 0x7f09000f;
        public static final int coach_cover_view = 0x7f09001c;
        public static final int control_bar = 0x7f090013;
        public static final int control_bar_cover = 0x7f090015;
        public static final int cover_view = 0x7f09000d;
        public static final int curl = 0x7f09000c;
        public static final int custom_action_bar = 0x7f090010;
        public static final int custom_actionbar = 0x7f09001d;
        public static final int date_ordered_list = 0x7f090021;
        public static final int description = 0x7f090048;
        public static final int deselect_all = 0x7f090026;
        public static final int download_checkbox = 0x7f090027;
        public static final int download_icon = 0x7f090028;
        public static final int download_progress = 0x7f09002a;
        public static final int download_title = 0x7f090029;
        public static final int empty = 0x7f090023;
        public static final int imageView1 = 0x7f09001b;
        public static final int last_modified_date = 0x7f09002b;
        public static final int paused_text = 0x7f09004a;
        public static final int progress_bar = 0x7f090049;
        public static final int progress_text = 0x7f090046;
        public static final int selection_delete = 0x7f090025;
        public static final int selection_menu = 0x7f090024;
        public static final int size_ordered_list = 0x7f090022;
        public static final int size_text = 0x7f09002d;
        public static final int status_text = 0x7f09002c;
        public static final int title = 0x7f090047;
    }
    public static final class layout {
        public static final int activity_book_reader = 0x7f030000;
        public static final int activity_book_reader_coach = 0x7f030001;
        public static final int activity_book_reader_preview_coach = 0x7f030002;
        public static final int download_list = 0x7f030004;
        public static final int download_list_item = 0x7f030005;
        public static final int list_group_header = 0x7f030006;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030010;
    }
    public static final class raw {
        public static final int beep = 0x7f050000;
        public static final int block_arrow = 0x7f050001;
        public static final int block_arrow_series = 0x7f050002;
        public static final int drawn_oval = 0x7f050003;
        public static final int flying_arrow = 0x7f050004;
        public static final int question_mark = 0x7f050005;
        public static final int realm_properties = 0x7f050006;
        public static final int star = 0x7f050007;
    }
    public static final class string {
        public static final int app_name = 0x7f060052;
        public static final int back_to_read = 0x7f060053;
        public static final int button_cancel_download = 0x7f060056;
        public static final int button_queue_for_wifi = 0x7f060057;
        public static final int button_start_now = 0x7f060058;
        public static final int cancel_running_download = 0x7f060059;
        public static final int confirm_exit_read = 0x7f06005b;
        public static final int delete_download = 0x7f06005c;
        public static final int deselect_all = 0x7f06005d;
        public static final int dialog_cannot_resume = 0x7f06005e;
        public static final int dialog_failed_body = 0x7f06005f;
        public static final int dialog_file_already_exists = 0x7f060060;
        public static final int dialog_file_missing_body = 0x7f060061;
        public static final int dialog_insufficient_space_on_cache = 0x7f060062;
        public static final int dialog_insufficient_space_on_external = 0x7f060063;
        public static final int dialog_media_not_found = 0x7f060064;
        public static final int dialog_paused_body = 0x7f060065;
        public static final int dialog_queued_body = 0x7f060066;
        public static final int dialog_running_body = 0x7f060067;
        public static final int dialog_title_not_available = 0x7f060068;
        public static final int dialog_title_queued_body = 0x7f060069;
        public static final int download_book_name = 0x7f06006b;
        public static final int download_book_name_default = 0x7f06006c;
        public static final int download_error = 0x7f06006d;
        public static final int download_menu_sort_by_date = 0x7f06006e;
        public static final int download_menu_sort_by_size = 0x7f06006f;
        public static final int download_no_application_title = 0x7f060070;
        public static final int download_paused = 0x7f060071;
        public static final int download_queued = 0x7f060072;
        public static final int download_running = 0x7f060073;
        public static final int download_success = 0x7f060074;
        public static final int download_title = 0x7f060075;
        public static final int download_unknown_title = 0x7f060076;
        public static final int keep_queued_download = 0x7f060079;
        public static final int leadi = 0x7f06007a;
        public static final int leadn = 0x7f06007b;
        public static final int leadz = 0x7f06007c;
        public static final int missing_title = 0x7f06007d;
        public static final int no_downloads = 0x7f06007e;
        public static final int notification_download_complete = 0x7f06007f;
        public static final int notification_download_failed = 0x7f060080;
        public static final int notification_filename_extras = 0x7f060081;
        public static final int notification_filename_separator = 0x7f060082;
        public static final int notification_need_wifi_for_size = 0x7f060083;
        public static final int pause_download = 0x7f060084;
        public static final int permdesc_accessAllDownloads = 0x7f060085;
        public static final int permdesc_downloadCacheNonPurgeable = 0x7f060086;
        public static final int permdesc_downloadCompletedIntent = 0x7f060087;
        public static final int permdesc_downloadManager = 0x7f060088;
        public static final int permdesc_downloadManagerAdvanced = 0x7f060089;
        public static final int permlab_accessAllDownloads = 0x7f06008a;
        public static final int permlab_downloadCacheNonPurgeable = 0x7f06008b;
        public static final int permlab_downloadCompletedIntent = 0x7f06008c;
        public static final int permlab_downloadManager = 0x7f06008d;
        public static final int permlab_downloadManagerAdvanced = 0x7f06008e;
        public static final int read_not_finished = 0x7f06008f;
        public static final int reader_action_bar_default_title = 0x7f060090;
        public static final int remove_download = 0x7f060091;
        public static final int resume_download = 0x7f060092;
        public static final int retry_download = 0x7f060093;
        public static final int title_activity_book_reader = 0x7f060096;
        public static final int title_activity_book_reader_online_coach = 0x7f060097;
        public static final int title_activity_book_reader_preview_coach = 0x7f060098;
        public static final int warning = 0x7f060099;
        public static final int wifi_recommended_body = 0x7f06009a;
        public static final int wifi_recommended_title = 0x7f06009b;
        public static final int wifi_required_body = 0x7f06009c;
        public static final int wifi_required_title = 0x7f06009d;
    }
}
