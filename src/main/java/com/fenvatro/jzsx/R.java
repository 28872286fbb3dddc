package com.fenvatro.jzsx;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_btn_album_cancel = 2131230937;
        public static int bg_btn_album_confirm = 2131230938;
        public static int bg_dialog_album_rationale_panel = 2131230939;
        public static int btn_selector_agree = 2131230949;
        public static int btn_selector_disagree = 2131230950;
        public static int cwqy1024 = 2131230956;
        public static int dialog_privacy_bg = 2131230964;
        public static int ic_back_white = 2131230970;
        public static int jzsx1024 = 2131230993;
        public static int rounded_gradient_ = 2131231340;
        public static int syhy1024 = 2131231352;
        public static int xxmy1024 = 2131231620;
        public static int yellow_gradient = 2131231621;

        private drawable() {
        }
    }

    public static final class id {
        public static int back_button = 2131296402;
        public static int btn_agree = 2131296443;
        public static int btn_call_uniapp = 2131296444;
        public static int btn_cancel = 2131296445;
        public static int btn_confirm = 2131296446;
        public static int btn_disagree = 2131296447;
        public static int cb_agree = 2131296477;
        public static int dialog_container = 2131296542;
        public static int main = 2131297383;
        public static int tv_agreement_text = 2131297830;
        public static int tv_content = 2131297837;
        public static int tv_message = 2131297847;
        public static int tv_reason = 2131297851;
        public static int tv_title = 2131297857;
        public static int webView = 2131297884;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_h5 = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_reward = 2131492895;
        public static int dialog_album_picker_rationale = 2131492921;
        public static int dialog_permission_explanation = 2131492925;
        public static int dialog_privacy_agreement = 2131492926;

        private layout() {
        }
    }

    public static final class string {
        public static int album_rationale_cancel = 2131820571;
        public static int album_rationale_confirm = 2131820572;
        public static int album_rationale_message = 2131820573;
        public static int album_rationale_title = 2131820574;
        public static int app_name = 2131820576;
        public static int location_rationale_message = 2131820672;
        public static int location_rationale_title = 2131820673;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131886401;
        public static int Theme_AppCompat_TransparentStatusBar = 2131886752;
        public static int Theme_Design_NoActionBardd = 2131886759;

        public static int Theme_MBase = 2131886763;
        public static int mddchujinbao = 2131887387;

        private style() {
        }
    }

    public static final class xml {
        public static int bd_file_paths = 2132017152;
        public static int file_paths = 2132017153;
        public static int gdt_file_paths = 2132017155;
        public static int network_config = 2132017158;
        public static int pangle_file_paths = 2132017159;

        private xml() {
        }
    }
}
