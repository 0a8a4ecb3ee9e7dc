package com.jalsavan.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f020000;
        public static int jalsavan_logo = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f040000;
    }
}
