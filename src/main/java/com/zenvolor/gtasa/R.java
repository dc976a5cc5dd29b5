package com.zenvolor.gtasa;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int ic_launcher_background = 0x7f060078;
    }

    public static final class drawable {
        private drawable() {}

        public static final int adtlogo = 0x7f080055;
        public static final int download_background = 0x7f08007f;
        public static final int leanbacktvlauncher = 0x7f08008e;
        public static final int rockstarappicon = 0x7f0800b1;
        public static final int xperiaicon = 0x7f0800b6;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static final int asset_pack_main = 0x7f10001d;
        public static final int asset_pack_sfx1 = 0x7f10001e;
        public static final int asset_pack_sfx2 = 0x7f10001f;
        public static final int asset_pack_streams = 0x7f100020;
        public static final int google_app_id = 0x7f100059;
    }
}
