package com.galnorel.game;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
    }

    public static final class string {
        private string() {
        }
        

public static int com_google_firebase_crashlytics_mapping_file_id=2131689599;

public static int gcm_defaultSenderId=2131689648;

public static int google_crash_reporting_api_key=2131689651;

public static int project_id=2131689711;

public static int app_name=2131689583;

public static int google_app_id=2131689650;

public static int game_view_content_description=2131689647;

public static int google_api_key=2131689649;

public static int google_storage_bucket=2131689652;

    }
}
