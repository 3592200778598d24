package com.ixtazo.lib.ersdk;

public final class R {
    public static final class color {
        public static final int transparent = 2131689772;
    }

    public static final class id {
        public static final int webViewSurvey = 0x7f110237;
    }

    public static final class layout {
        public static final int layout_survey = 0x7f030077;
    }

    public static final class string {
        public static final int app_name = 0x7f090192;
    }

    public static final class style {
        public static final int Theme_Transparent = 0x7f0c018d;
    }
}
