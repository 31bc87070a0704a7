package com.ixvorio.epubvoicereader;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int colorrey=0x7f040000;
        public static final int white=0x7f040001;
        public static final int transparent=0x7f040002;
        public static final int color_book_item_mask_pressed=0x7f040003;
        public static final int font_color_book_item_name=0x7f040004;
        public static final int font_color_book_item_progress=0x7f040005;
        public static final int font_color_light_black=0x7f040006;
        public static final int font_color_search_hint=0x7f040007;
        public static final int font_color_gray=0x7f040008;
        public static final int color_blue_green=0x7f040009;
        public static final int bg_btn_common_normal=0x7f04000a;
        public static final int color_list_selector =0x7f04000b;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg_btn_blue_green=0x7f020001;
        public static final int bg_btn_common=0x7f020002;
        public static final int bg_btn_play_normal=0x7f020003;
        public static final int bg_btn_play_press=0x7f020004;
        public static final int bg_btn_small_normal=0x7f020005;
        public static final int bg_btn_small_pressed=0x7f020006;
        public static final int bg_file_path=0x7f020007;
        public static final int bg_list_item=0x7f020008;
        public static final int bg_seek_bar=0x7f020009;
        public static final int bg_top_banner=0x7f02000a;
        public static final int btn_back_blue=0x7f02000b;
        public static final int btn_back_dark_normal=0x7f02000c;
        public static final int btn_back_pressed=0x7f02000d;
        public static final int btn_decrease=0x7f02000e;
        public static final int btn_decrease_disabled=0x7f02000f;
        public static final int btn_decrease_normal=0x7f020010;
        public static final int btn_decrease_pressed=0x7f020011;
        public static final int btn_import=0x7f020012;
        public static final int btn_increase=0x7f020013;
        public static final int btn_increase_disabled=0x7f020014;
        public static final int btn_increase_normal=0x7f020015;
        public static final int btn_increase_pressed=0x7f020016;
        public static final int btn_play=0x7f020017;
        public static final int btn_search_blue=0x7f020018;
        public static final int btn_search_blue_normal=0x7f020019;
        public static final int btn_search_normal=0x7f02001a;
        public static final int btn_text_import=0x7f02001b;
        public static final int btn_text_import_normal=0x7f02001c;
        public static final int btn_text_import_pressed=0x7f02001d;
        public static final int btn_text_scan=0x7f02001e;
        public static final int btn_text_select_all=0x7f02001f;
        public static final int btn_text_select_all_normal=0x7f020020;
        public static final int btn_text_select_all_pressed=0x7f020021;
        public static final int btn_text_upward_normal=0x7f020022;
        public static final int btn_text_upward_pressed=0x7f020023;
        public static final int btn_thumb=0x7f020024;
        public static final int btn_upward=0x7f020025;
        public static final int button_divider=0x7f020026;
        public static final int checked=0x7f020027;
        public static final int default_book=0x7f020028;
        public static final int file_list_divider=0x7f020029;
        public static final int ic_file=0x7f02002a;
        public static final int ic_folder=0x7f02002b;
        public static final int icon=0x7f02002c;
        public static final int icon_small=0x7f02002d;
        public static final int img_play=0x7f02002e;
        public static final int img_seek_bar=0x7f02002f;
        public static final int img_stop=0x7f020030;
        public static final int logo_watermark=0x7f020031;
        public static final int menu_bg=0x7f020032;
        public static final int progress_seek_bar=0x7f020033;
        public static final int rounded_edittext=0x7f020034;
        public static final int search_edittext_bg=0x7f020035;
        public static final int text_imported=0x7f020036;
        public static final int thumb_big=0x7f020037;
        public static final int thumb_small=0x7f020038;
        public static final int title_local=0x7f020039;
        public static final int unchecked=0x7f02003a;
    }
    public static final class id {
        public static final int actionBar=0x7f07000b;
        public static final int app_name=0x7f070016;
        public static final int btn_back=0x7f070002;
        public static final int btn_play=0x7f070024;
        public static final int btn_progress_decrease=0x7f070020;
        public static final int btn_progress_increase=0x7f070023;
        public static final int chooseIcon=0x7f07001d;
        public static final int current_path=0x7f070009;
        public static final int existInfo=0x7f07001e;
        public static final int id_iv_book_cover=0x7f070018;
        public static final int id_iv_logo=0x7f070010;
        public static final int id_iv_logo_watermark=0x7f070013;
        public static final int id_main_grid_view=0x7f070014;
        public static final int id_main_local_books=0x7f070012;
        public static final int id_tv_book_read_progress=0x7f07001b;
        public static final int id_tv_book_title=0x7f07001a;
        public static final int id_tv_no_cover_book_title=0x7f070019;
        public static final int importBtn=0x7f07000d;
        public static final int iv_divider=0x7f07000c;
        public static final int local_Prompt_EmptyDirectory=0x7f07000f;
        public static final int local_books_scan=0x7f070003;
        public static final int local_info_bar=0x7f070007;
        public static final int local_input_button=0x7f070005;
        public static final int local_input_text=0x7f070006;
        public static final int local_previous_dir=0x7f070008;
        public static final int local_title_bar=0x7f070001;
        public static final int local_top_bar=0x7f070004;
        public static final int readlayout=0x7f070000;
        public static final int sb_read_progress=0x7f070021;
        public static final int search_books_item_icon=0x7f07001c;
        public static final int search_books_item_name=0x7f07001f;
        public static final int search_result_list=0x7f07000a;
        public static final int selectAllBtn=0x7f07000e;
        public static final int txt_left=0x7f070011;
        public static final int txt_read_progress=0x7f070022;
        public static final int versionNumber=0x7f070017;
        public static final int wordpress_logo=0x7f070015;
    }
    public static final class layout {
        public static final int activity_book_reader=0x7f030000;
        public static final int activity_local_books=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_splash=0x7f030003;
        public static final int book_item=0x7f030004;
        public static final int local_books_item=0x7f030005;
        public static final int reader_popmenu=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int title_activity_splash=0x7f050002;
        public static final int title_activity_local_books=0x7f050003;
        public static final int content_description_back=0x7f050004;
        public static final int content_description_scan=0x7f050005;
        public static final int content_description_search=0x7f050006;
        public static final int local_tips_word=0x7f050007;
        public static final int content_description_upward=0x7f050008;
        public static final int content_description_import=0x7f050009;
        public static final int content_description_select_all=0x7f05000a;
        public static final int prompt_empty_directory=0x7f05000b;
        public static final int title_activity_book_reader=0x7f05000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int seek_bar_reading_menu=0x7f060001;
    }
}
