package com.fendeza.dispatch;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_dark = 0x7f010000;
        public static int brand_dark2 = 0x7f010001;
        public static int brand_green = 0x7f010002;
        public static int danger = 0x7f010003;
        public static int ic_launcher_background = 0x7f010004;
        public static int page_bg = 0x7f010005;
        public static int text_main = 0x7f010006;
        public static int text_sub = 0x7f010007;
    }

    public static final class id {
        private id() {}
        public static int btnAutoSearchCfg = 0x7f020000;
        public static int btnAutoSearchErr = 0x7f020001;
        public static int btnBackModes     = 0x7f020002;
        public static int btnCancelScan    = 0x7f020003;
        public static int btnConnect       = 0x7f020004;
        public static int btnErrorModes    = 0x7f020005;
        public static int btnModeDispatch  = 0x7f020006;
        public static int btnModeManual    = 0x7f020007;
        public static int btnModePresets   = 0x7f020008;
        public static int btnReconfig      = 0x7f020009;
        public static int btnRetry         = 0x7f02000a;
        public static int btnSettings      = 0x7f02000b;
        public static int configPanel      = 0x7f02000c;
        public static int errorPanel       = 0x7f02000d;
        public static int modePanel        = 0x7f02000e;
        public static int searchingPanel   = 0x7f02000f;
        public static int topBar           = 0x7f020010;
        public static int txtConfigSub     = 0x7f020011;
        public static int txtConfigTip     = 0x7f020012;
        public static int txtError         = 0x7f020013;
        public static int txtScanProgress  = 0x7f020014;
        public static int txtSearchingTitle= 0x7f020015;
        public static int txtTitle         = 0x7f020016;
        public static int txtUrl           = 0x7f020017;
        public static int webView          = 0x7f020018;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher             = 0x7f040000;
        public static int ic_launcher_foreground  = 0x7f040001;
        public static int ic_launcher_round       = 0x7f040002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }
}
