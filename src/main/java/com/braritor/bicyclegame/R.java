package com.braritor.bicyclegame;

@SuppressWarnings("all")
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034145;
        public static final int purple_200 = 2131034839;
        public static final int purple_500 = 2131034840;
        public static final int purple_700 = 2131034841;
        public static final int teal_200 = 2131034854;
        public static final int teal_700 = 2131034855;
        public static final int white = 2131034858;
    }

    public static final class drawable {
        private drawable() {}

        public static final int arrow = 2131165304;
        public static final int cycler = 2131165318;
        public static final int ic_launcher_background = 2131165328;
        public static final int ic_launcher_foreground = 2131165329;
        public static final int icon = 2131165342;
        public static final int logout = 2131165343;
        public static final int my_location = 2131165406;
        public static final int point_location = 2131165427;
    }

    public static final class id {
        private id() {}

        public static final int auth_btnAuth = 2131230803;
        public static final int auth_lblTitle = 2131230804;
        public static final int auth_lblTitle2 = 2131230805;
        public static final int auth_txtAppTitle = 2131230806;
        public static final int auth_txtLogin = 2131230807;
        public static final int auth_txtPassword = 2131230808;
        public static final int map_btnLogout = 2131230970;
        public static final int map_btnMe = 2131230971;
        public static final int map_btnPoint = 2131230972;
        public static final int map_lblPointCount = 2131230973;
        public static final int map_lblSumDistance = 2131230974;
        public static final int map_map = 2131230975;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_auth = 2131427356;
        public static final int activity_maps = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static final int api_key = 2131689502;
        public static final int api_url = 2131689503;
        public static final int app_name = 2131689504;
        public static final int title_activity_maps = 2131689680;
    }

    public static final class style {
        private style() {}

        public static final int Theme_BicycleGame = 2131755544;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
    }
}
