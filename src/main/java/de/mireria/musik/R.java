package de.mireria.musik;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f030008;
    }

    public static final class drawable {
        private drawable() {}

        public static int cover_loge = 0x7f050001;
        public static int ic_auto_hinweis = 0x7f050002;
        public static int ic_automix = 0x7f050003;
        public static int ic_automix_an = 0x7f050004;
        public static int ic_schlaf = 0x7f05000b;
        public static int ic_schlaf_an = 0x7f05000c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }

    public static final class raw {
        private raw() {}

        public static int dab_sender = 0x7f0a0000;
        public static int podcasts = 0x7f0a0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Musikspieler = 0x7f0c000f;
        public static int Theme_Musikspieler_Auto = 0x7f0c0010;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7f0e0000;
        public static int netz = 0x7f0e0001;
        public static int sicherung = 0x7f0e0002;
        public static int sicherung_alt = 0x7f0e0003;
        public static int update_pfade = 0x7f0e0004;
    }
}
