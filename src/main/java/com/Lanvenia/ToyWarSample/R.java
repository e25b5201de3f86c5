package com.Lanvenia.ToyWarSample;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int btn_login=0x7f050006;
        public static final int button1=0x7f050007;
        public static final int button2=0x7f050008;
        public static final int button3=0x7f050009;
        public static final int cb_auto=0x7f050005;
        public static final int cb_mima=0x7f050004;
        public static final int et_mima=0x7f050003;
        public static final int et_zh=0x7f050001;
        public static final int tv_mima=0x7f050002;
        public static final int tv_zh=0x7f050000;
    }
    public static final class layout {
        public static final int test=0x7f030000;
        public static final int test1=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
