package com.cyvora.seller;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050022;
        public static int white = 0x7f05030d;
        public static int relay_green = 0x7f0502fa;
        public static int relay_green_dark = 0x7f0502fb;
        public static int background = 0x7f05001d;
        public static int card_background = 0x7f05002d;
        public static int text_primary = 0x7f050309;
        public static int text_secondary = 0x7f05030a;
        public static int text_hint = 0x7f050308;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_CyvoRa = 0x7f100274;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f120000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_background = 0x7f0d0001;
    }
}
