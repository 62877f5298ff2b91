package com.belnovia.driver;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int tracking_channel = 0x7f1100bc;
        public static int tracking_active = 0x7f1100bb;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int white = 0x7f060302;
        public static int navy = 0x7f0602e2;
        public static int navy_card = 0x7f0602e3;
        public static int navy_surface = 0x7f0602e4;
        public static int text_primary = 0x7f0602fe;
        public static int text_secondary = 0x7f0602ff;
        public static int line = 0x7f060071;
        public static int orange = 0x7f0602e8;
        public static int cyan = 0x7f06003f;
        public static int purple = 0x7f0602f1;
        public static int green = 0x7f06006e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800b2;
        public static int ic_launcher_foreground = 0x7f0800b3;
        public static int ic_home = 0x7f0800af;
        public static int ic_vehicle = 0x7f0800c5;
        public static int ic_tachograph = 0x7f0800c4;
        public static int ic_phone = 0x7f0800be;
        public static int ic_location = 0x7f0800b4;
        public static int ic_calendar = 0x7f0800a4;
        public static int ic_logout = 0x7f0800b5;
        public static int ic_qr = 0x7f0800bf;
        public static int ic_send = 0x7f0800c3;
        public static int ic_navigation = 0x7f0800bd;
        public static int ic_history = 0x7f0800ae;
        public static int ic_warning = 0x7f0800c6;
        public static int ic_refresh = 0x7f0800c0;
        public static int ic_language = 0x7f0800b1;
        public static int ic_document = 0x7f0800ad;
        public static int ic_route = 0x7f0800c1;
        public static int bg_input = 0x7f08007e;
        public static int bg_app = 0x7f080079;
        public static int bg_card = 0x7f08007b;
        public static int bg_bottom_nav = 0x7f08007a;
        public static int bg_chip = 0x7f08007c;
        public static int bg_hero = 0x7f08007d;
        public static int logoduze = 0x7f0800c7;
        public static int ic_back = 0x7f0800a3;
        public static int foxdriver = 0x7f08009f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_FoxDriver = 0x7f12022c;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
        public static int automotive_app_desc = 0x7f140000;
    }
}
