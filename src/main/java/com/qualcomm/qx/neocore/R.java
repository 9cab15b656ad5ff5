package com.qualcomm.qx.neocore;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int neocore_56x56_24=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f06000a;
        public static final int ImageView01=0x7f060002;
        public static final int LinearLayout01=0x7f060000;
        public static final int LinearLayout02=0x7f060001;
        public static final int TextView01=0x7f060004;
        public static final int TextView02=0x7f060005;
        public static final int TextView03=0x7f060006;
        public static final int TextView04=0x7f060003;
        public static final int btnAbout=0x7f06000f;
        public static final int btnAboutOk=0x7f060007;
        public static final int btnRendererOk=0x7f060009;
        public static final int btnRun=0x7f06000e;
        public static final int buttonHolder=0x7f06000d;
        public static final int spacerBottom=0x7f060010;
        public static final int spacerTop=0x7f06000c;
        public static final int splashRoot=0x7f06000b;
        public static final int surf=0x7f060008;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int renderererror=0x7f030002;
        public static final int splash=0x7f030003;
    }
    public static final class raw {
        public static final int libneocore=0x7f040000;
        public static final int neocore2=0x7f040001;
        public static final int neocoreassets=0x7f040002;
        public static final int slowmo=0x7f040003;
    }
    public static final class string {
        public static final int OK=0x7f05000b;
        public static final int about_acg=0x7f050001;
        public static final int about_text=0x7f050002;
        public static final int about_text_2=0x7f050003;
        public static final int about_text_3=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int err_renderer=0x7f05000a;
        public static final int label_about=0x7f050008;
        public static final int label_load=0x7f050006;
        public static final int label_run=0x7f050007;
        public static final int label_unpack=0x7f050005;
        public static final int title_renderer=0x7f050009;
    }
}
