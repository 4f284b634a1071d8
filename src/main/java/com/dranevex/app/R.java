package com.dranevex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int diwan_page      = 0x7f050034;
        public static int diwan_primary   = 0x7f050035;
        public static int diwan_soft      = 0x7f050036;
        public static int diwan_text      = 0x7f050037;
        public static int diwan_text_dim  = 0x7f050038;
        public static int diwan_on_primary = 0x7f050032;
        public static int diwan_on_soft   = 0x7f050033;
        public static int ic_launcher_background = 0x7f05003f;
        private color() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d0031;
        public static int package_name = 0x7f0d002e;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int old_webview_title = 0x7f0d002c;
        public static int old_webview_body = 0x7f0d002a;
        public static int old_webview_update = 0x7f0d002d;
        public static int old_webview_browser = 0x7f0d002b;
        public static int notification_channel_name = 0x7f0d0026;
        public static int notification_new_title = 0x7f0d0028;
        public static int notification_new_text = 0x7f0d0027;
        public static int notification_update_text = 0x7f0d0029;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int network_security_config = 0x7f100004;
        private xml() {}
    }

    public static final class drawable {
        public static int launch_splash = 0x7f070062;
        public static int ic_stat_diwan = 0x7f07005f;
        public static int splash_icon = 0x7f070070;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        private mipmap() {}
    }
}
