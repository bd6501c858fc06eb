package com.melvivel.flashka;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07007c;
        public static int ic_launcher_background = 0x7f07007b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int podskazka_tv_zagolovok = 0x7f10008b;
        public static int podskazka_tv_tekst = 0x7f10008a;
        public static int spravka_ustanovka = 0x7f100103;
        private string() {}
    }
}
