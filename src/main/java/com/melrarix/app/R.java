package com.melrarix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launch_background = 2131099719;
        public static int launcher_icon_background = 2131099720;

        private color() {
        }
    }

    public static final class drawable {
        public static int chat_background_dark = 2131230807;
        public static int chat_background_light = 2131230808;
        public static int chat_gift_hearts_coin = 2131230809;
        public static int ic_ion_add = 2131230920;
        public static int ic_ion_chatbubble_ellipses_outline = 2131230921;
        public static int ic_ion_chevron_forward = 2131230922;
        public static int ic_ion_copy_outline = 2131230923;
        public static int ic_ion_create = 2131230924;
        public static int ic_ion_ellipsis_horizontal = 2131230925;
        public static int ic_ion_gift = 2131230926;
        public static int ic_ion_heart_outline = 2131230927;
        public static int ic_ion_information_circle = 2131230928;
        public static int ic_ion_link_outline = 2131230929;
        public static int ic_ion_log_out_outline = 2131230930;
        public static int ic_ion_megaphone_outline = 2131230931;
        public static int ic_ion_newspaper = 2131230932;
        public static int ic_ion_notifications = 2131230933;
        public static int ic_ion_notifications_off = 2131230934;
        public static int ic_ion_people = 2131230935;
        public static int ic_ion_person_circle = 2131230936;
        public static int ic_ion_person_outline = 2131230937;
        public static int ic_ion_play = 2131230938;
        public static int ic_ion_play_circle = 2131230939;
        public static int ic_ion_qr_code = 2131230940;
        public static int ic_ion_qr_code_outline = 2131230941;
        public static int ic_ion_search = 2131230942;
        public static int ic_ion_settings_outline = 2131230943;
        public static int ic_ion_settings_stroke = 2131230944;
        public static int ic_ion_share_social_outline = 2131230945;
        public static int ic_ion_volume_high_outline = 2131230946;
        public static int ic_ion_volume_mute_outline = 2131230947;
        public static int ic_launcher_background = 2131230948;
        public static int ic_launcher_foreground = 2131230949;
        public static int melrarix_logo = 2131230951;
        public static int splash_empty = 2131230965;

        private drawable() {
        }
    }

    public static final class font {
        public static int instrument_serif_regular = 2131296256;
        public static int inter_bold = 2131296257;
        public static int inter_medium = 2131296258;
        public static int inter_regular = 2131296259;
        public static int inter_semibold = 2131296260;
        public static int sora_variable = 2131296262;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MelrarixAndroid = 2131886395;
        public static int Theme_MelrarixAndroid_Starting = 2131886396;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017153;

        private xml() {
        }
    }
}
