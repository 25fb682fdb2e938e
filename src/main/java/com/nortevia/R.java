package com.nortevia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f01000b;
        public static int ic_launcher_foreground = 0x7f01000c;
        public static int ic_launcher_monochrome = 0x7f01000d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }
}
