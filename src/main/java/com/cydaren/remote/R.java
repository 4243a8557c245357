package com.cydaren.remote;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;

        private drawable() {}
    }
}
