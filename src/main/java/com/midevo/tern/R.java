package com.midevo.tern;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ink = 0x7f010001;
        public static int ink2 = 0x7f010002;
        public static int ink3 = 0x7f010003;
        public static int page = 0x7f010005;
        public static int panel = 0x7f010006;
        public static int panelHigh = 0x7f010007;
        public static int sign = 0x7f010008;
        public static int signText = 0x7f010009;
        public static int alarm = 0x7f010000;
        public static int onSign = 0x7f010004;
        public static int sign_button_text = 0x7f01000a;

        private color() {
        }
    }

    public static final class drawable {
        public static int mark = 0x7f020001;
        public static int banner = 0x7f020000;
        public static int panel = 0x7f020002;
        public static int sign_button = 0x7f020003;

        private drawable() {
        }
    }

    public static final class id {
        public static int main = 0x7f030005;
        public static int home = 0x7f030003;
        public static int hero = 0x7f030002;
        public static int sub = 0x7f03000b;
        public static int label = 0x7f030004;
        public static int tries = 0x7f03000e;
        public static int triesNote = 0x7f03000f;
        public static int trafficPanel = 0x7f03000c;
        public static int trafficRows = 0x7f03000d;
        public static int seenTitle = 0x7f03000a;
        public static int seenPanel = 0x7f030008;
        public static int seenRows = 0x7f030009;
        public static int seenNote = 0x7f030007;
        public static int problem = 0x7f030006;
        public static int footnote = 0x7f030001;
        public static int exit = 0x7f030000;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Tern = 0x7f060009;
        public static int Panel = 0x7f060004;
        public static int Brand = 0x7f060000;
        public static int Hero = 0x7f060001;
        public static int Sub = 0x7f060008;
        public static int Label = 0x7f060002;
        public static int SignButton = 0x7f060007;
        public static int Problem = 0x7f060005;
        public static int SectionLabel = 0x7f060006;
        public static int Note = 0x7f060003;
        public static int Tries = 0x7f06000a;

        private style() {
        }
    }
}
