package drivers.elmorito.com;

public final class R {

    public static final class color {
        public static final int colorAccent = 2131034161;
        public static final int colorPrimary = 2131034162;
        public static final int colorPrimaryDark = 2131034163;
        public static final int ic_launcher_final_background = 2131034223;
        public static final int red = 2131034721;
        public static final int status_bar_offline = 2131034728;
        public static final int white = 2131034737;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165336;
        public static final int ic_launcher_foreground = 2131165337;
        public static final int logo = 2131165346;
        public static final int progress_style = 2131165415;

        private drawable() {
        }
    }

    public static final class id {
        public static final int SmartWebView = 2131230732;
        public static final int loaderwebview = 2131230972;
        public static final int logo = 2131230973;
        public static final int smart_progress = 2131231121;
        public static final int swipeContainer = 2131231151;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_final = 2131558401;
        public static final int ic_launcher_final_foreground = 2131558402;
        public static final int ic_launcher_final_round = 2131558403;
        public static final int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int rt = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int fl_chooser = 2131755076;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131820551;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int provider_paths = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
