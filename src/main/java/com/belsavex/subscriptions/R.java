package com.belsavex.subscriptions;

public final class R {
    private R() { }

    public static final class id {
        private id() { }

        public static final int sign_in_button = 0x7f0900ad;
        public static final int sign_in_message = 0x7f0900ae;
        public static final int sign_in_title = 0x7f0900af;
    }

    public static final class integer {
        private integer() { }

        public static final int google_play_services_version = 0x7f0a0005;
    }

    public static final class layout {
        private layout() { }

        public static final int sign_in = 0x7f0c002e;
    }

    public static final class string {
        private string() { }

        public static final int common_google_play_services_unknown_issue = 0x7f10002d;
    }
}
