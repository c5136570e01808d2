package com.lorretec.ddxy.main;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2130968614;
        public static final int colorPrimary = 2130968615;
        public static final int colorPrimaryDark = 2130968616;
        private color() {
        }
    }

    public static final class drawable {
        public static final int icon = 2131099731;
        public static final int splash_logo = 2131099744;
        private drawable() {
        }
    }

    public static final class id {
        public static final int imageView = 2131165240;
        private id() {
        }
    }

    public static final class layout {
        public static final int splash = 2131296301;
        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131361823;
        private string() {
        }
    }
}
