package app.soltario;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int status = 2131034178;
        public static int ime_status = 2131034165;
        public static int btn_enable_ime = 2131034153;
        public static int btn_pick_ime = 2131034155;
        public static int try_input = 2131034196;
        public static int manifest_url = 2131034170;
        public static int btn_check = 2131034152;
        public static int btn_install = 2131034154;
        public static int current_version = 2131034158;
        public static int progress = 2131034175;
        public static int changelog = 2131034156;
    }

    public static final class layout {
        private layout() {}
        public static int activity_settings = 2131165184;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
        public static int settings_title = 2131230732;
        public static int update_manifest_url = 2131230734;
        public static int notify_channel = 2131230729;
        public static int notify_title = 2131230731;
        public static int notify_text = 2131230730;
    }

    public static final class xml {
        private xml() {}
        public static int method = 2131427329;
        public static int network_security_config = 2131427330;
        public static int file_paths = 2131427328;
    }
}
