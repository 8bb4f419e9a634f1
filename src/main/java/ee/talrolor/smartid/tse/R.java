package ee.talrolor.smartid.tse;

public final class R {
    private R() {}

    public static final class attr {
        public static final int ambientEnabled = 0x7f040029;
        public static final int buttonSize = 0x7f040059;
        public static final int cameraBearing = 0x7f04005e;
        public static final int cameraMaxZoomPreference = 0x7f04005f;
        public static final int cameraMinZoomPreference = 0x7f040060;
        public static final int cameraTargetLat = 0x7f040061;
        public static final int cameraTargetLng = 0x7f040062;
        public static final int cameraTilt = 0x7f040063;
        public static final int cameraZoom = 0x7f040064;
        public static final int circleCrop = 0x7f040099;
        public static final int colorScheme = 0x7f0400b0;
        public static final int imageAspectRatio = 0x7f040125;
        public static final int imageAspectRatioAdjust = 0x7f040126;
        public static final int latLngBoundsNorthEastLatitude = 0x7f04013b;
        public static final int latLngBoundsNorthEastLongitude = 0x7f04013c;
        public static final int latLngBoundsSouthWestLatitude = 0x7f04013d;
        public static final int latLngBoundsSouthWestLongitude = 0x7f04013e;
        public static final int liteMode = 0x7f04018f;
        public static final int mapType = 0x7f040193;
        public static final int scopeUris = 0x7f0401d1;
        public static final int uiCompass = 0x7f040255;
        public static final int uiMapToolbar = 0x7f040256;
        public static final int uiRotateGestures = 0x7f040257;
        public static final int uiScrollGestures = 0x7f040258;
        public static final int uiTiltGestures = 0x7f04025a;
        public static final int uiZoomControls = 0x7f04025b;
        public static final int uiZoomGestures = 0x7f04025c;
        public static final int useViewLifecycle = 0x7f04025e;
        public static final int zOrderOnTop = 0x7f04026b;

        private attr() {}
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f06003d;
        public static final int common_google_signin_btn_text_dark_default = 0x7f06003e;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f06003f;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060040;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f060041;
        public static final int common_google_signin_btn_text_light = 0x7f060042;
        public static final int common_google_signin_btn_text_light_default = 0x7f060043;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f060044;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060045;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f060046;
        public static final int common_google_signin_btn_tint = 0x7f060047;

        private color() {}
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f0800cc;
        public static final int common_google_signin_btn_icon_dark = 0x7f0800cd;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800ce;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800cf;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800d0;
        public static final int common_google_signin_btn_icon_disabled = 0x7f0800d1;
        public static final int common_google_signin_btn_icon_light = 0x7f0800d2;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0800d3;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0800d4;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800d5;
        public static final int common_google_signin_btn_text_dark = 0x7f0800d6;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0800d7;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0800d8;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800d9;
        public static final int common_google_signin_btn_text_disabled = 0x7f0800da;
        public static final int common_google_signin_btn_text_light = 0x7f0800db;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0800dc;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0800dd;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800de;
        public static final int googleg_disabled_color_18 = 0x7f0801e8;
        public static final int googleg_standard_color_18 = 0x7f0801e9;

        private drawable() {}
    }
    public static final class id {
        public static final int adjust_height = 0x7f0a003e;
        public static final int adjust_width = 0x7f0a003f;
        public static final int auto = 0x7f0a0046;
        public static final int button_0 = 0x7f0a0063;
        public static final int button_1 = 0x7f0a0064;
        public static final int button_2 = 0x7f0a0065;
        public static final int button_3 = 0x7f0a0066;
        public static final int center = 0x7f0a0072;
        public static final int dark = 0x7f0a008b;
        public static final int email = 0x7f0a00a3;
        public static final int hybrid = 0x7f0a00ce;
        public static final int icon_only = 0x7f0a00d5;
        public static final int light = 0x7f0a00f4;
        public static final int none = 0x7f0a013c;
        public static final int normal = 0x7f0a013d;
        public static final int radio = 0x7f0a015c;
        public static final int satellite = 0x7f0a016e;
        public static final int standard = 0x7f0a019a;
        public static final int terrain = 0x7f0a01b0;
        public static final int text = 0x7f0a01b1;
        public static final int text2 = 0x7f0a01b2;
        public static final int toolbar = 0x7f0a01c4;
        public static final int wide = 0x7f0a021f;
        public static final int wrap_content = 0x7f0a0222;

        private id() {}
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f0b0008;

        private integer() {}
    }
    public static final class string {
        public static final int app_name = 0x7f110049;
        public static final int common_google_play_services_enable_button = 0x7f110074;
        public static final int common_google_play_services_enable_text = 0x7f110075;
        public static final int common_google_play_services_enable_title = 0x7f110076;
        public static final int common_google_play_services_install_button = 0x7f110077;
        public static final int common_google_play_services_install_text = 0x7f110078;
        public static final int common_google_play_services_install_title = 0x7f110079;
        public static final int common_google_play_services_notification_channel_name = 0x7f11007a;
        public static final int common_google_play_services_notification_ticker = 0x7f11007b;
        public static final int common_google_play_services_unknown_issue = 0x7f11007c;
        public static final int common_google_play_services_unsupported_text = 0x7f11007d;
        public static final int common_google_play_services_update_button = 0x7f11007e;
        public static final int common_google_play_services_update_text = 0x7f11007f;
        public static final int common_google_play_services_update_title = 0x7f110080;
        public static final int common_google_play_services_updating_text = 0x7f110081;
        public static final int common_google_play_services_wear_update_text = 0x7f110082;
        public static final int common_open_on_phone = 0x7f110083;
        public static final int common_signin_button_text = 0x7f110084;
        public static final int common_signin_button_text_long = 0x7f110085;
        public static final int err_certificate_exception = 0x7f1103b0;
        public static final int err_client_too_old = 0x7f1103b1;
        public static final int err_dh_key_id_missing = 0x7f1103b6;
        public static final int err_encryption_failed_invalid_parameters = 0x7f1103b7;
        public static final int err_failed_to_decrypt_server_response = 0x7f1103b9;
        public static final int err_failed_to_encrypt_the_server_part_of_the_private_key = 0x7f1103ba;
        public static final int err_failed_to_encrypt_the_signature = 0x7f1103bb;
        public static final int err_failed_to_load_properties_from_x = 0x7f1103bc;
        public static final int err_failed_to_read_from_storage = 0x7f1103bd;
        public static final int err_failed_to_resolve_the_hostname_exception = 0x7f1103be;
        public static final int err_failed_to_verify_the_server_response_signature = 0x7f1103bf;
        public static final int err_failed_to_write_to_storage = 0x7f1103c0;
        public static final int err_forbidden_pin_pattern = 0x7f1103c1;
        public static final int err_general_security_exception = 0x7f1103c2;
        public static final int err_invalid_automatic_backoff_value = 0x7f1103ca;
        public static final int err_invalid_base_url_1 = 0x7f1103cb;
        public static final int err_invalid_base_url_2 = 0x7f1103cc;
        public static final int err_invalid_clone_detection_interval = 0x7f1103ce;
        public static final int err_invalid_interactive_delay = 0x7f1103cf;
        public static final int err_invalid_jose_jwe_key_value = 0x7f1103d0;
        public static final int err_invalid_key_data = 0x7f1103d1;
        public static final int err_invalid_or_missing_authorization = 0x7f1103d4;
        public static final int err_invalid_pins = 0x7f1103d5;
        public static final int err_invalid_pins_value = 0x7f1103d6;
        public static final int err_invalid_prng_suppress_failure_boolean = 0x7f1103d7;
        public static final int err_invalid_prng_test_loop_count = 0x7f1103d8;
        public static final int err_invalid_signature_hash_type = 0x7f1103d9;
        public static final int err_invalid_sz_ktk_key_data_value = 0x7f1103da;
        public static final int err_invalid_sz_ktk_keys_value = 0x7f1103db;
        public static final int err_invalid_transaction_state = 0x7f1103dc;
        public static final int err_invalid_transaction_state_2 = 0x7f1103dd;
        public static final int err_invalid_transaction_state_previous_didnt_resolve = 0x7f1103de;
        public static final int err_invalid_type_of_listener_supplied = 0x7f1103df;
        public static final int err_key_unusable = 0x7f1103e0;
        public static final int err_local_pending_state_not_found = 0x7f1103e1;
        public static final int err_malformed_url_exception = 0x7f1103e2;
        public static final int err_network_connection = 0x7f1103f0;
        public static final int err_no_base_url = 0x7f1103f4;
        public static final int err_no_such_key_found = 0x7f1103fa;
        public static final int err_no_such_keys_found_regenerate_keys = 0x7f1103fb;
        public static final int err_no_such_keys_found_regenerate_keys_2 = 0x7f1103fc;
        public static final int err_no_such_keys_found_regenerate_keys_3 = 0x7f1103fd;
        public static final int err_no_such_ktk_found = 0x7f1103fe;
        public static final int err_prng_tests_failed = 0x7f110400;
        public static final int err_protocol_exception = 0x7f110401;
        public static final int err_server_response_id_invalid = 0x7f110407;
        public static final int err_server_response_invalid = 0x7f110408;
        public static final int err_server_response_non_200_OK_X = 0x7f110409;
        public static final int err_server_response_timeout = 0x7f11040a;
        public static final int err_signing_failure = 0x7f11040b;
        public static final int err_ssl_exception = 0x7f11040c;
        public static final int err_storage_version_downgrade_is_not_supported_use_a_clean_install = 0x7f11040d;
        public static final int err_system_under_maintenance = 0x7f11040e;
        public static final int err_text_failed_to_generate_the_retransmit_nonce = 0x7f11040f;
        public static final int err_unable_to_acquire_freshness_token = 0x7f110413;
        public static final int err_unable_to_decrypt_illegal_arguments_provided = 0x7f110414;
        public static final int err_unable_to_decrypt_illegal_key_provided = 0x7f110415;
        public static final int err_unknown = 0x7f110416;
        public static final int err_unknown_storage_upgrade_to_x = 0x7f110418;
        public static final int err_unknown_storage_version_x = 0x7f110419;
        public static final int err_unsupported_response_encoding_x = 0x7f11041b;
        public static final int err_upgrade_to_mdv2_not_supported = 0x7f11041c;
        public static final int err_wrong_pin = 0x7f11041f;
        public static final int fcm_fallback_notification_channel_label = 0x7f11042e;

        private string() {}
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
                0x7f040099, 0x7f040125, 0x7f040126
        };
        public static final int[] MapAttrs = {
                0x7f040029, 0x7f040033, 0x7f04005e, 0x7f04005f, 0x7f040060,
                0x7f040061, 0x7f040062, 0x7f040063, 0x7f040064, 0x7f04013b,
                0x7f04013c, 0x7f04013d, 0x7f04013e, 0x7f04018f, 0x7f040192,
                0x7f040193, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f040259,
                0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025e, 0x7f04026b
        };
        public static final int[] SignInButton = {
                0x7f040059, 0x7f0400b0, 0x7f0401d1
        };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        public static final int MapAttrs_uiCompass = 16;
        public static final int MapAttrs_uiMapToolbar = 17;
        public static final int MapAttrs_uiRotateGestures = 18;
        public static final int MapAttrs_uiScrollGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static final int MapAttrs_uiTiltGestures = 21;
        public static final int MapAttrs_uiZoomControls = 22;
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        public static final int MapAttrs_zOrderOnTop = 25;

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {}
    }
    public static final class xml {
        public static final int smartidservice_full_backup_content = 0x7f140001;

        private xml() {}
    }

}
