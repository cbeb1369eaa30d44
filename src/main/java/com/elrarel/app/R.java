package com.elrarel.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050040;
        public static int splash_sfondo = 0x7f05005d;
    }
    public static final class drawable {
        private drawable() {}
        public static int splash_bunker = 0x7f07007f;
    }
    public static final class id {
        private id() {}
        public static int btn_cancel = 0x7f080044;
        public static int btn_save = 0x7f080045;
        public static int et_url = 0x7f080059;
        public static int webview = 0x7f0800bf;
        public static int zxing_barcode_scanner = 0x7f0800c4;
        public static int zxing_status_view = 0x7f0800ce;
        public static int zxing_viewfinder_view = 0x7f0800cf;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int custom_capture = 0x7f0b001e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e0039;
        public static int google_api_key = 0x7f0e003a;
        public static int google_app_id = 0x7f0e003b;
        public static int google_crash_reporting_api_key = 0x7f0e003c;
        public static int google_storage_bucket = 0x7f0e003d;
        public static int project_id = 0x7f0e0047;
    }
    public static final class style {
        private style() {}
        public static int Theme_Bunker = 0x7f0f010a;
        public static int Theme_Bunker_Launch = 0x7f0f010b;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
