package com.huawei.android.hms.push;

public final class R {
    public static final class id {
        public static final int big_pic = 2131624423;
        public static final int icon = 2131624416;
        public static final int line1 = 2131624417;
        public static final int line3 = 2131624420;
        public static final int linear_buttons = 2131624422;
        public static final int linear_icons = 2131624421;
        public static final int right_btn = 2131624419;
        public static final int small_btn = 2131624413;
        public static final int smallicon = 2131624414;
        public static final int status_bar_latest_event_content = 2131624415;
        public static final int text = 2131624418;
        public static final int title = 2131624113;
    }

    public static final class layout {
        public static final int hwpush_buttons_layout = 2130968634;
        public static final int hwpush_icons_layout = 2130968635;
        public static final int hwpush_layout2 = 2130968636;
        public static final int hwpush_layout4 = 2130968637;
        public static final int hwpush_layout7 = 2130968638;
        public static final int hwpush_layout8 = 2130968639;
    }

    public static final class string {
        public static final int hms_push_channel = 2131230720;
    }
}
