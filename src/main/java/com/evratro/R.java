package com.evratro;

/** Application resources. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08007c;

        public static int ic_launcher_foreground = 0x7f08007d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0020;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f002a;

        public static int com_google_firebase_crashlytics_version_control_info = 0x7f0f002b;

        public static int default_web_client_id = 0x7f0f0043;

        public static int gcm_defaultSenderId = 0x7f0f004f;

        public static int google_api_key = 0x7f0f0053;

        public static int google_app_id = 0x7f0f0054;

        public static int google_crash_reporting_api_key = 0x7f0f0055;

        public static int google_storage_bucket = 0x7f0f0056;

        public static int project_id = 0x7f0f009f;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        public static int network_security_config = 0x7f120002;

        private xml() {}
    }
}
