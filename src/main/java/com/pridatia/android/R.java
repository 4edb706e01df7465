package com.pridatia.android;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int mediacontroller_bg = 2131034112;
        public static final int mediacontroller_bg_pressed = 2131034113;
        public static final int transparent = 2131034114;
    }

    public static final class drawable {
        public static final int ic_action_next_item = 2130837504;
        public static final int ic_action_previous_item = 2130837505;
        public static final int ic_action_remove = 2130837506;
        public static final int icon = 2130837507;
        public static final int mediacontroller_pause = 2130837508;
        public static final int mediacontroller_play = 2130837509;
        public static final int screen = 2130837510;
        public static final int scrubber_control_disabled_holo = 2130837511;
        public static final int scrubber_control_focused_holo = 2130837512;
        public static final int scrubber_control_normal_holo = 2130837513;
        public static final int scrubber_control_pressed_holo = 2130837514;
        public static final int scrubber_control_selector_holo = 2130837515;
        public static final int scrubber_primary_holo = 2130837516;
        public static final int scrubber_progress_horizontal_holo_dark = 2130837517;
        public static final int scrubber_secondary_holo = 2130837518;
        public static final int scrubber_track_holo_dark = 2130837519;
    }

    public static final class raw {
        public static final int libarm = 2130968576;
        public static final int start082001 = 2130968577;
    }

    public static final class string {
        public static final int VideoView_error_button = 2131099648;
        public static final int VideoView_error_text_invalid_progressive_playback = 2131099649;
        public static final int VideoView_error_text_unknown = 2131099650;
        public static final int VideoView_error_title = 2131099651;
        public static final int activity_name = 2131099652;
        public static final int app_name = 2131099653;
        public static final int launcher_name = 2131099654;
        public static final int mediacontroller_play_pause = 2131099655;
        public static final int permission_group_tools_description = 2131099656;
        public static final int permission_group_tools_label = 2131099657;
        public static final int permission_receive_messages_description = 2131099658;
        public static final int permission_receive_messages_label = 2131099659;
        public static final int permission_write_providers_description = 2131099660;
        public static final int permission_write_providers_label = 2131099661;
        public static final int vitamio_init_decoders = 2131099662;
        public static final int vitamio_library_app_name = 2131099663;
    }

    public static final class style {
        public static final int MediaController_SeekBar = 2131165184;
        public static final int MediaController_Text = 2131165185;
    }

    public static final class xml {
        public static final int config = 2130903040;
        public static final int device_filter = 2130903041;
    }
}
