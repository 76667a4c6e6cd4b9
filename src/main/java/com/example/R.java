package com.example;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplication = 2131886703;

        private style() {
        }
    }

    public static final class color {
        public static int black = 2131099683;
        public static int purple_200 = 2131100256;
        public static int purple_500 = 2131100257;
        public static int purple_700 = 2131100258;
        public static int teal_200 = 2131100272;
        public static int teal_700 = 2131100273;
        public static int white = 2131100281;

        private color() {
        }
    }

    public static final class raw {
        public static int printbee_intro = 2131755011;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230998;
        public static int ic_launcher_foreground = 2131230999;
        public static int printbee_logo = 2131231054;
        public static int splash_ref = 2131231056;

        private drawable() {
        }
    }
}
