package com.quasaren.store;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_night = 0x7f050002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_quasaren_store = 0x7f070006;
        public static int launch_background = 0x7f070007;
        public static int splash_icon = 0x7f070015;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_background = 0x7f0b0001;
        public static int ic_launcher_foreground = 0x7f0b0002;
        public static int ic_launcher_monochrome = 0x7f0b0003;
        public static int ic_launcher_round = 0x7f0b0004;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 0x7f0c0000;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f0e0000;
        public static int NormalTheme = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
