package com.normelia.radio;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800d2;
        public static int ic_launcher_foreground = 0x7f0800d3;
        public static int tv_banner = 0x7f0801c0;
        public static int vivarock_wordmark = 0x7f0801c1;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_NormeLia = 0x7f0f0129;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f110000;
        public static int network_security_config = 0x7f110002;
    }
}
