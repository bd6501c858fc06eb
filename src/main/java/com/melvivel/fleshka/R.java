package com.melvivel.fleshka;

public final class R {
    private R() {}

    public static final class bool {
        public static int tracer_is_disabled = 0x7f040013;
        private bool() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int tracer_environment = 0x7f100106;
        public static int tracer_mapping_uuid = 0x7f100107;
        public static int tracer_app_token = 0x7f100105;
        public static int rustore_console_app_id = 0x7f10008e;
        private string() {}
    }
}
