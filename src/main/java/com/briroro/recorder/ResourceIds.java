/*
 * Holds integer resource identifiers grouped into nested constant classes by resource kind, so
 * code can refer to each resource by name instead of by raw number. Attr, Dimen and Id hold single
 * identifiers. Styleable pairs arrays of attribute identifiers with index constants that give each
 * attribute's position in its array. Several Styleable arrays reuse the Attr values, so an Attr
 * value and its matching Styleable entry must stay equal. The int fields are compile-time
 * constants; the arrays are final references whose contents are set once here.
 */
package com.briroro.recorder;

public final class ResourceIds {

    /**
     * Attribute identifiers. The six fontProvider values reappear, in the same order, as the
     * entries of Styleable.FontFamily. The font, fontStyle, fontVariationSettings, fontWeight and
     * ttcIndex values are the last five entries of Styleable.FontFamilyFont, and alpha is the last
     * entry of Styleable.ColorStateListItem.
     */
    public static final class Attr {
        public static final int alpha = 2130968615;
        public static final int font = 2130968824;
        public static final int fontProviderAuthority = 2130968826;
        public static final int fontProviderCerts = 2130968827;
        public static final int fontProviderFetchStrategy = 2130968828;
        public static final int fontProviderFetchTimeout = 2130968829;
        public static final int fontProviderPackage = 2130968830;
        public static final int fontProviderQuery = 2130968831;
        public static final int fontStyle = 2130968832;
        public static final int fontVariationSettings = 2130968834;
        public static final int fontWeight = 2130968835;
        public static final int ttcIndex = 2130969218;
    }

    /**
     * Dimension identifiers, looked up by these names. Within each run of related names the values
     * rise by one.
     */
    public static final class Dimen {
        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int compat_notification_large_icon_max_height = 2131165273;
        public static final int compat_notification_large_icon_max_width = 2131165274;
        public static final int notification_action_icon_size = 2131165569;
        public static final int notification_action_text_size = 2131165570;
        public static final int notification_big_circle_margin = 2131165571;
        public static final int notification_content_margin_start = 2131165572;
        public static final int notification_large_icon_height = 2131165573;
        public static final int notification_large_icon_width = 2131165574;
        public static final int notification_main_column_padding_top = 2131165575;
        public static final int notification_media_narrow_margin = 2131165576;
        public static final int notification_right_icon_size = 2131165577;
        public static final int notification_right_side_padding_top = 2131165578;
        public static final int notification_small_icon_background_padding = 2131165579;
        public static final int notification_small_icon_size_as_large = 2131165580;
        public static final int notification_subtext_size = 2131165581;
        public static final int notification_top_pad = 2131165582;
        public static final int notification_top_pad_large_text = 2131165583;
    }

    /**
     * Id constants. Every value in this class is distinct, so any two of them can be told apart
     * when used as keys.
     */
    public static final class Id {
        public static final int action_container = 2131296288;
        public static final int action_divider = 2131296290;
        public static final int action_image = 2131296292;
        public static final int action_text = 2131296301;
        public static final int actions = 2131296304;
        public static final int async = 2131296329;
        public static final int blocking = 2131296353;
        public static final int chronometer = 2131296395;
        public static final int forever = 2131296865;
        public static final int icon = 2131296960;
        public static final int icon_group = 2131296961;
        public static final int info = 2131296974;
        public static final int italic = 2131296984;
        public static final int line1 = 2131297023;
        public static final int line3 = 2131297024;
        public static final int normal = 2131297401;
        public static final int notification_background = 2131297402;
        public static final int notification_main_column = 2131297403;
        public static final int notification_main_column_container = 2131297404;
        public static final int right_icon = 2131297473;
        public static final int right_side = 2131297474;
        public static final int tag_transition_group = 2131297735;
        public static final int tag_unhandled_key_event_manager = 2131297736;
        public static final int tag_unhandled_key_listeners = 2131297737;
        public static final int text = 2131297739;
        public static final int text2 = 2131297740;
        public static final int time = 2131297766;
        public static final int title = 2131297773;
    }

    /**
     * Each int[] lists the attribute identifiers of one group. Each Group_attr constant is the
     * index of that attribute in the Group array, so reading Group[Group_attr] returns that
     * attribute's identifier.
     */
    public static final class Styleable {
        /**
         * For example, ColorStateListItem_alpha is 2, and ColorStateListItem[2] is 2130968615, the
         * same value as Attr.alpha. The android_ indexes 0 and 1 cover the first two entries.
         */
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130968615};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        /**
         * Indexed by the FontFamily_ constants below, 0 through 5, in the same order as the Attr
         * fontProvider fields.
         */
        public static final int[] FontFamily = new int[]{2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831};
        /**
         * Indexes 0 to 4 do not follow name order: android_font is 0, android_fontWeight 1,
         * android_fontStyle 2, android_ttcIndex 3 and android_fontVariationSettings 4. Reordering
         * this array therefore means updating each of those constants by hand. Indexes 5 to 9
         * match the Attr values font, fontStyle, fontVariationSettings, fontWeight and ttcIndex in
         * order.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968824, 2130968832,
                2130968834, 2130968835, 2130969218};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Twelve entries, and the twelve GradientColor_ index constants cover 0 through 11 once
         * each. For example, startColor is 0, endColor 1 and endY 11.
         */
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        /**
         * Two entries, with color at index 0 and offset at index 1. The color entry is the same
         * value as the first entry of ColorStateListItem.
         */
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
