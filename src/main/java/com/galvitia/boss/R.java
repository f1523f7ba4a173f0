package com.galvitia.boss;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int login_panel = 0x7f080076;
        public static int content_panel = 0x7f08004e;
        public static int login_hint = 0x7f080075;
        public static int login_button = 0x7f080074;
        public static int login_progress = 0x7f080077;
        public static int top_title = 0x7f0800c8;
        public static int top_subtitle = 0x7f0800c7;
        public static int refresh_button = 0x7f08008a;
        public static int tab_conversations = 0x7f0800ad;
        public static int tab_devices = 0x7f0800ae;
        public static int tab_me = 0x7f0800af;
        public static int conversations_refresh = 0x7f080051;
        public static int devices_refresh = 0x7f080058;
        public static int me_refresh = 0x7f08007a;
        public static int conversations_page = 0x7f080050;
        public static int devices_page = 0x7f080057;
        public static int me_page = 0x7f080079;
        public static int conversations_list = 0x7f08004f;
        public static int devices_list = 0x7f080056;
        public static int me_list = 0x7f080078;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d0028;
        public static int package_name = 0x7f0d0025;
        public static int custom_url_scheme = 0x7f0d0024;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070064;
        public static int ic_launcher_foreground = 0x7f070065;
        public static int bg_app_gradient = 0x7f070050;
        public static int bg_card = 0x7f070051;
        public static int bg_primary_button = 0x7f070052;
        public static int bg_secondary_button = 0x7f070053;
        public static int splash = 0x7f070074;
    }

    public static final class color {
        private color() {
        }

        public static int boss_bg_start = 0x7f050022;
        public static int boss_bg_end = 0x7f050021;
        public static int boss_card_stroke = 0x7f050023;
        public static int boss_green = 0x7f050024;
        public static int boss_green_dark = 0x7f050025;
        public static int boss_surface = 0x7f050026;
        public static int boss_text_primary = 0x7f050028;
        public static int boss_text_muted = 0x7f050027;
        public static int colorPrimary = 0x7f050034;
        public static int colorPrimaryDark = 0x7f050035;
        public static int colorAccent = 0x7f050033;
        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
    }
}
