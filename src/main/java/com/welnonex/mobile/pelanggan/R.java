package com.welnonex.mobile.pelanggan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pelanggan = 2131361802;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }

}
