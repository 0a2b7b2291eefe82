package com.syvofen.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=0x7f080077;
        public static int ic_launcher_foreground=0x7f080078;
        public static int ic_ring_answer=0x7f08007c;
        public static int ic_ring_decline=0x7f08007d;
        public static int ic_ring_lock=0x7f08007e;
        public static int ic_ring_video=0x7f08007f;
        public static int ic_stat_syvofen=0x7f080081;
        public static int splash=0x7f080091;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
    }
    public static final class color {
        private color() {}
        public static int colorAccent=0x7f060030;
        public static int colorPrimary=0x7f060031;
        public static int colorPrimaryDark=0x7f060032;
        public static int ic_launcher_background=0x7f060048;
        public static int syvofen_dark=0x7f060055;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0f001e;
        public static int custom_url_scheme=0x7f0f003a;
        public static int gcm_defaultSenderId=0x7f0f0047;
        public static int google_api_key=0x7f0f004b;
        public static int google_app_id=0x7f0f004c;
        public static int google_crash_reporting_api_key=0x7f0f004d;
        public static int google_storage_bucket=0x7f0f004e;
        public static int package_name=0x7f0f0053;
        public static int project_id=0x7f0f0054;
        public static int title_activity_main=0x7f0f0057;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f100005;
        public static int AppTheme_NoActionBar=0x7f100006;
        public static int AppTheme_NoActionBarLaunch=0x7f100007;
        public static int SyvofenRing=0x7f1000ad;
    }
    public static final class xml {
        private xml() {}
        public static int config=0x7f120000;
        public static int file_paths=0x7f120001;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0c001c;
    }
}
