package com.galmeto.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int splash_icon_safe = 2130968599;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_monochrome = 2131230722;
    }

    public static final class raw {
        private raw() {}

        public static int bgm_bamboo_flute = 2131296256;

        public static int bgm_chinese_harmony = 2131296257;

        public static int bgm_coniferous_forest = 2131296258;

        public static int bgm_moonlit_whispers = 2131296259;

        public static int bgm_songjian = 2131296260;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;

        public static int LaunchTheme = 2131427340;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131558400;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;

        public static int paper = 2130837511;
    }
}
