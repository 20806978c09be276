package com.evsafen.taiwanbus;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorAccent = 2131034176;
        public static final int colorPrimary = 2131034178;
        public static final int colorPrimaryDark = 2131034179;
        private color() {}
    }

    /**
     *  使用在 launcher icon
     */
    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        private mipmap() {}
    }

    /**
     * 各個資源
     */
    public static final class string {
        // 廣告
        public static final int adAppId = 2131820575;
        public static final int appName = 2131820579;
        public static final int bannerId = 2131820581;
        //伺服器路徑(設定檔)
        public static final int configURL = 2131820619;
        //預設的公車城市
        public static final int defaultBusCity = 2131820621;

        public static final int interstitialId = 2131820635;
        public static final int nativeId = 2131820744;
        public static final int reference = 2131820776;
        // 回報路徑
        public static final int reportURL = 2131820778;
        public static final int vponBannerId = 2131820798;
        public static final int vponInterstitialId = 2131820799;
        public static final int vponNativeId = 2131820800;
        private string() {}
    }
}
