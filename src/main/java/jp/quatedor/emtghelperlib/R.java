package jp.quatedor.emtghelperlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int font=0x7f020006;
        public static final int fontProviderAuthority=0x7f020008;
        public static final int fontProviderCerts=0x7f020009;
        public static final int fontProviderFetchStrategy=0x7f02000a;
        public static final int fontProviderFetchTimeout=0x7f02000b;
        public static final int fontProviderPackage=0x7f02000c;
        public static final int fontProviderQuery=0x7f02000d;
        public static final int fontStyle=0x7f02000e;
        public static final int fontWeight=0x7f02000f;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f040039;
        public static final int notification_icon_bg_color = 0x7f04003a;
        public static final int notification_material_background_media_default_color = 0x7f04003b;
        public static final int primary_text_default_material_dark = 0x7f04003c;
        public static final int ripple_material_light = 0x7f04004c;
        public static final int secondary_text_default_material_dark = 0x7f04004d;
        public static final int secondary_text_default_material_light = 0x7f04004e;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f050003;
        public static final int compat_button_inset_vertical_material = 0x7f050004;
        public static final int compat_button_padding_horizontal_material = 0x7f050005;
        public static final int compat_button_padding_vertical_material = 0x7f050006;
        public static final int compat_control_corner_material = 0x7f050007;
        public static final int notification_action_icon_size = 0x7f050016;
        public static final int notification_action_text_size = 0x7f050017;
        public static final int notification_big_circle_margin = 0x7f050018;
        public static final int notification_content_margin_start = 0x7f050019;
        public static final int notification_large_icon_height = 0x7f05001a;
        public static final int notification_large_icon_width = 0x7f05001b;
        public static final int notification_main_column_padding_top = 0x7f05001c;
        public static final int notification_media_narrow_margin = 0x7f05001d;
        public static final int notification_right_icon_size = 0x7f05001e;
        public static final int notification_right_side_padding_top = 0x7f05001f;
        public static final int notification_small_icon_background_padding = 0x7f050020;
        public static final int notification_small_icon_size_as_large = 0x7f050021;
        public static final int notification_subtext_size = 0x7f050022;
        public static final int notification_top_pad = 0x7f050023;
        public static final int notification_top_pad_large_text = 0x7f050024;
    }
    public static final class drawable {
        public static final int ic_action_next_item = 0x7f060023;
        public static final int ic_action_previous_item = 0x7f060024;
        public static final int ic_action_remove = 0x7f060025;
        public static final int notification_action_background = 0x7f060055;
        public static final int notification_bg = 0x7f060056;
        public static final int notification_bg_low = 0x7f060057;
        public static final int notification_bg_low_normal = 0x7f060058;
        public static final int notification_bg_low_pressed = 0x7f060059;
        public static final int notification_bg_normal = 0x7f06005a;
        public static final int notification_bg_normal_pressed = 0x7f06005b;
        public static final int notification_icon_background = 0x7f06005d;
        public static final int notification_template_icon_bg = 0x7f06005e;
        public static final int notification_template_icon_low_bg = 0x7f06005f;
        public static final int notification_tile_bg = 0x7f060060;
        public static final int notify_panel_notification_icon_bg = 0x7f060061;
    }
    public static final class id {
        public static final int action0 = 0x7f070002;
        public static final int action_container = 0x7f070003;
        public static final int action_divider = 0x7f070004;
        public static final int action_image = 0x7f070005;
        public static final int action_text = 0x7f070006;
        public static final int actions = 0x7f070007;
        public static final int async = 0x7f07000d;
        public static final int blocking = 0x7f070017;
        public static final int cancel_action = 0x7f07001a;
        public static final int chronometer = 0x7f07001d;
        public static final int end_padder = 0x7f070037;
        public static final int forever = 0x7f07003f;
        public static final int icon = 0x7f070048;
        public static final int icon_group = 0x7f070049;
        public static final int info = 0x7f07004c;
        public static final int italic = 0x7f07004d;
        public static final int line1 = 0x7f070051;
        public static final int line3 = 0x7f070052;
        public static final int media_actions = 0x7f070059;
        public static final int normal = 0x7f070077;
        public static final int notification_background = 0x7f070079;
        public static final int notification_main_column = 0x7f07007a;
        public static final int notification_main_column_container = 0x7f07007b;
        public static final int right_icon = 0x7f070085;
        public static final int right_side = 0x7f070086;
        public static final int status_bar_latest_event_content = 0x7f07008c;
        public static final int text = 0x7f070094;
        public static final int text2 = 0x7f070095;
        public static final int time = 0x7f07009f;
        public static final int title = 0x7f0700a0;
        public static final int webViewFragment = 0x7f0700a8;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f080001;
        public static final int google_play_services_version = 0x7f080003;
        public static final int status_bar_notification_info_maxnum = 0x7f080016;
    }
    public static final class layout {
        public static final int notification_action = 0x7f090017;
        public static final int notification_action_tombstone = 0x7f090018;
        public static final int notification_media_action = 0x7f090019;
        public static final int notification_media_cancel_action = 0x7f09001a;
        public static final int notification_template_big_media = 0x7f09001b;
        public static final int notification_template_big_media_custom = 0x7f09001c;
        public static final int notification_template_big_media_narrow = 0x7f09001d;
        public static final int notification_template_big_media_narrow_custom = 0x7f09001e;
        public static final int notification_template_custom_big = 0x7f09001f;
        public static final int notification_template_icon_group = 0x7f090020;
        public static final int notification_template_lines_media = 0x7f090021;
        public static final int notification_template_media = 0x7f090022;
        public static final int notification_template_media_custom = 0x7f090023;
        public static final int notification_template_part_chronometer = 0x7f090024;
        public static final int notification_template_part_time = 0x7f090025;
        public static final int webview_fragment_layout = 0x7f09002d;
    }
    public static final class string {
        public static final int app_name = 0x7f0c000a;
        public static final int common_google_play_services_unknown_issue = 0x7f0c0023;
        public static final int fcm_fallback_notification_channel_label = 0x7f0c0056;
        public static final int status_bar_notification_info_overflow = 0x7f0c00b1;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0d0018;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0d0019;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0d001a;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d001b;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0d001c;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0d001d;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0d001e;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0d001f;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0d0020;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0d0021;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0d002b;
        public static final int Widget_Compat_NotificationActionText = 0x7f0d002c;
    }
    public static final class styleable {
        /** Attributes that can be used with a FontFamily. */
        public static final int[] FontFamily = {
            0x7f020008, 0x7f020009, 0x7f02000a, 0x7f02000b,
            0x7f02000c, 0x7f02000d
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /** Attributes that can be used with a FontFamilyFont. */
        public static final int[] FontFamilyFont = {
            0x7f020006, 0x7f02000e, 0x7f02000f
        };
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    };
    public static final class xml {
        public static final int config = 0x7f0f0000;
    };
}
