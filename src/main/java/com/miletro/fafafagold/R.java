package com.miletro.fafafagold;

public final class R {
    private R() {
    }

    /**
     * Declaration of resources of type drawable.
     */
    public static final class drawable {

        private drawable() {
        }

        public static int unity_static_splash = 2131231325;
    }

    /**
     * Declaration of resources of type mipmap.
     */
    public static final class mipmap {

        private mipmap() {
        }

        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;
        public static int ic_launcher_background = 2131755010;
        public static int ic_launcher_foreground = 2131755011;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131951664;
        public static int default_web_client_id = 2131951741;
        public static int firebase_database_url = 2131951807;
        public static int gcm_defaultSenderId = 2131951809;
        public static int google_api_key = 2131951810;
        public static int google_app_id = 2131951811;
        public static int google_crash_reporting_api_key = 2131951812;
        public static int google_storage_bucket = 2131951813;
        public static int intercom_gcm_sender_id = 2131951983;
        public static int project_id = 2131952480;
    }
}
