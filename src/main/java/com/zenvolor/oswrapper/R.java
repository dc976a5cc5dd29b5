package com.zenvolor.oswrapper;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int barProgress = 0x7f09005a;
        public static final int btnResumeDownload = 0x7f090066;
        public static final int btnWifiSettings = 0x7f090067;
        public static final int guideCenter = 0x7f0900db;
        public static final int guideLeftMargin = 0x7f0900dc;
        public static final int guideRightMargin = 0x7f0900dd;
        public static final int layoutDownloader = 0x7f0900f7;
        public static final int layoutPacks = 0x7f0900f8;
        public static final int layoutWifi = 0x7f0900f9;
        public static final int packItem0 = 0x7f090156;
        public static final int packItem1 = 0x7f090157;
        public static final int packItem2 = 0x7f090158;
        public static final int packItem3 = 0x7f090159;
        public static final int packItem4 = 0x7f09015a;
        public static final int packItem5 = 0x7f09015b;
        public static final int packItem6 = 0x7f09015c;
        public static final int packItem7 = 0x7f09015d;
        public static final int splashImage = 0x7f0901a2;
        public static final int splashText = 0x7f0901a3;
        public static final int txtDownloading = 0x7f0901ec;
        public static final int txtPackName = 0x7f0901ed;
        public static final int txtProgressPercent = 0x7f0901ee;
        public static final int txtProgressStatus = 0x7f0901ef;
        public static final int txtWifi1 = 0x7f0901f0;
        public static final int txtWifi2 = 0x7f0901f1;
        public static final int viewGame = 0x7f0901f9;
        public static final int viewMovie = 0x7f0901fa;
        public static final int viewMovieText = 0x7f0901fb;
        public static final int viewSplash = 0x7f0901fc;
    }

    public static final class layout {
        private layout() {}

        public static final int downloader = 0x7f0c002d;
        public static final int downloader_item = 0x7f0c002e;
        public static final int game = 0x7f0c0030;
        public static final int splash = 0x7f0c0067;
    }

    public static final class string {
        private string() {}

        public static final int downloaderAssetsHeader = 0x7f100042;
        public static final int downloaderError = 0x7f100043;
        public static final int downloaderNoData = 0x7f100044;
        public static final int downloaderPausedCellular = 0x7f100045;
        public static final int downloaderPausedCellular2 = 0x7f100046;
        public static final int downloaderResumeCellular = 0x7f100047;
        public static final int downloaderStateAwaitingWifi = 0x7f100048;
        public static final int downloaderStateCancelled = 0x7f100049;
        public static final int downloaderStateCompleted = 0x7f10004a;
        public static final int downloaderStateConnecting = 0x7f10004b;
        public static final int downloaderStateFailed = 0x7f10004c;
        public static final int downloaderStateFetchingUrl = 0x7f10004d;
        public static final int downloaderStateIdle = 0x7f10004e;
        public static final int downloaderStateTransferring = 0x7f10004f;
        public static final int downloaderStateUnknown = 0x7f100050;
        public static final int downloaderStatusPercentage = 0x7f100051;
        public static final int downloaderStatusSize = 0x7f100052;
        public static final int downloaderWifiSettings = 0x7f100053;
    }

    public static final class style {
        private style() {}

        public static final int DownloaderText = 0x7f1100e7;
        public static final int GameActivity = 0x7f1100e9;
    }
}
