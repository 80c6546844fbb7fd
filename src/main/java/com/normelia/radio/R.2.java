package com.normelia.radio;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NormeLia = 0x7f0b0006;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050018;
        public static int ic_launcher_foreground = 0x7f050019;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
