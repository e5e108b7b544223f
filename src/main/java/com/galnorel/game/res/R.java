package com.galnorel.game.res;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int agreement_child = 2131689504;
        public static int agreement_dialog_content = 2131689505;
        public static int agreement_dialog_deny_button = 2131689506;
        public static int agreement_dialog_ok_button = 2131689507;
        public static int agreement_dialog_title = 2131689508;
        public static int agreement_privacy = 2131689509;
        public static int agreement_user = 2131689510;
        public static int game_name = 2131689646;
    }

    public static final class style {
        private style() {
        }

        public static int CommonDialogStyle = 2131755238;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131755423;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131886083;
    }
}
