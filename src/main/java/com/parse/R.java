package com.parse;

public final class R {
    private R() {
        // Do not instantiate
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131755271;
        public static final int TextAppearance_Compat_Notification_Info = 2131755272;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755274;
        public static final int TextAppearance_Compat_Notification_Time = 2131755277;
        public static final int TextAppearance_Compat_Notification_Title = 2131755279;
        public static final int Widget_Compat_NotificationActionContainer = 2131755403;
        public static final int Widget_Compat_NotificationActionText = 2131755404;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131689720;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131492988;
        public static final int notification_action_tombstone = 2131492989;
        public static final int notification_template_custom_big = 2131492996;
        public static final int notification_template_icon_group = 2131492997;
        public static final int notification_template_part_chronometer = 2131493001;
        public static final int notification_template_part_time = 2131493002;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131427343;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131361812;
        public static final int action_divider = 2131361814;
        public static final int action_image = 2131361815;
        public static final int action_text = 2131361822;
        public static final int actions = 2131361823;
        public static final int async = 2131361841;
        public static final int blocking = 2131361850;
        public static final int chronometer = 2131361894;
        public static final int forever = 2131361991;
        public static final int icon = 2131362014;
        public static final int icon_group = 2131362015;
        public static final int info = 2131362036;
        public static final int italic = 2131362041;
        public static final int line1 = 2131362062;
        public static final int line3 = 2131362063;
        public static final int normal = 2131362106;
        public static final int notification_background = 2131362108;
        public static final int notification_main_column = 2131362109;
        public static final int notification_main_column_container = 2131362110;
        public static final int right_icon = 2131362170;
        public static final int right_side = 2131362171;
        public static final int tag_transition_group = 2131362249;
        public static final int text = 2131362254;
        public static final int text2 = 2131362255;
        public static final int time = 2131362264;
        public static final int title = 2131362265;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131230968;
        public static final int notification_bg = 2131230969;
        public static final int notification_bg_low = 2131230970;
        public static final int notification_bg_low_normal = 2131230971;
        public static final int notification_bg_low_pressed = 2131230972;
        public static final int notification_bg_normal = 2131230973;
        public static final int notification_bg_normal_pressed = 2131230974;
        public static final int notification_icon_background = 2131230975;
        public static final int notification_template_icon_bg = 2131230976;
        public static final int notification_template_icon_low_bg = 2131230977;
        public static final int notification_tile_bg = 2131230978;
        public static final int notify_panel_notification_icon_bg = 2131230979;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165288;
        public static final int compat_button_inset_vertical_material = 2131165289;
        public static final int compat_button_padding_horizontal_material = 2131165290;
        public static final int compat_button_padding_vertical_material = 2131165291;
        public static final int compat_control_corner_material = 2131165292;
        public static final int notification_action_icon_size = 2131165346;
        public static final int notification_action_text_size = 2131165347;
        public static final int notification_big_circle_margin = 2131165348;
        public static final int notification_content_margin_start = 2131165349;
        public static final int notification_large_icon_height = 2131165350;
        public static final int notification_large_icon_width = 2131165351;
        public static final int notification_main_column_padding_top = 2131165352;
        public static final int notification_media_narrow_margin = 2131165353;
        public static final int notification_right_icon_size = 2131165354;
        public static final int notification_right_side_padding_top = 2131165355;
        public static final int notification_small_icon_background_padding = 2131165356;
        public static final int notification_small_icon_size_as_large = 2131165357;
        public static final int notification_subtext_size = 2131165358;
        public static final int notification_top_pad = 2131165359;
        public static final int notification_top_pad_large_text = 2131165360;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099778;
        public static final int notification_icon_bg_color = 2131099779;
        public static final int ripple_material_light = 2131099797;
        public static final int secondary_text_default_material_light = 2131099799;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968852;
        public static final int fontProviderAuthority = 2130968854;
        public static final int fontProviderCerts = 2130968855;
        public static final int fontProviderFetchStrategy = 2130968856;
        public static final int fontProviderFetchTimeout = 2130968857;
        public static final int fontProviderPackage = 2130968858;
        public static final int fontProviderQuery = 2130968859;
        public static final int fontStyle = 2130968860;
        public static final int fontWeight = 2130968861;
    }
}
