package com.priralio.yangchentuner;

/**
 * RESOURCE IDENTIFIERS
 *
 * Generated resource IDs for the app's resource files.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class color {
        public static int ground = 0x7f05005e;
        public static int accent = 0x7f050019;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_YangchenTuner = 0x7f100274;

        private style() {}
    }
}
