package com.garvadex.shop.notification;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int answer = 0x7f070058;
        public static int logo = 0x7f07010b;
        public static int reject = 0x7f070131;
    }

    public static final class id {
        private id() {}

        public static int iv_answer = 0x7f080171;
        public static int iv_content = 0x7f080177;
        public static int iv_icon = 0x7f080180;
        public static int iv_reject = 0x7f080187;
        public static int tv_content = 0x7f0802f3;
        public static int tv_title = 0x7f08030a;
    }

    public static final class layout {
        private layout() {}

        public static int notification = 0x7f0b0090;
        public static int test = 0x7f0b00a6;
    }
}
