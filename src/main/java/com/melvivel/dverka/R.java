package com.melvivel.dverka;

public final class R {
    private R() {}

    public static final class drawable {
        public static int qr_telefon = 0x7f0700ae;
        public static int ic_launcher_background = 0x7f07007b;
        public static int ic_launcher_foreground = 0x7f07007c;
        public static int tv_banner = 0x7f0700f7;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int qr_adres = 0x7f10008c;
        public static int qr_kak = 0x7f10008d;
        private string() {}
    }
}
