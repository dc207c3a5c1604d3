package com.tallemex.tranairlite;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_warning=0x7f020001;
        public static final int logo=0x7f020002;
    }
    public static final class id {
        public static final int acceptButton=0x7f090014;
        public static final int addressView=0x7f090020;
        public static final int busyButton=0x7f090001;
        public static final int calloutButton=0x7f090022;
        public static final int cashButton=0x7f090012;
        public static final int centerLayout=0x7f090016;
        public static final int creditButton=0x7f090013;
        public static final int currencySymbol1=0x7f090007;
        public static final int currencySymbol2=0x7f09000a;
        public static final int currencySymbol3=0x7f09000d;
        public static final int doneButton=0x7f09001f;
        public static final int extrasLabel=0x7f090008;
        public static final int extrasText=0x7f090009;
        public static final int fareLabel=0x7f090005;
        public static final int fareText=0x7f090006;
        public static final int filler=0x7f090010;
        public static final int flagButton=0x7f090000;
        public static final int inputFareButton=0x7f090024;
        public static final int linearLayout2=0x7f09001b;
        public static final int loadButton=0x7f090021;
        public static final int loginButton=0x7f09001c;
        public static final int logo=0x7f090004;
        public static final int logoutButton=0x7f090003;
        public static final int manualPaymentButton=0x7f090002;
        public static final int noShowButton=0x7f090023;
        public static final int pinLabel=0x7f090019;
        public static final int pinText=0x7f09001a;
        public static final int quickCompleteButton=0x7f090025;
        public static final int receiptButton=0x7f09001e;
        public static final int rejectButton=0x7f090015;
        public static final int resultView=0x7f09001d;
        public static final int sendButton=0x7f090011;
        public static final int tipLabel=0x7f09000b;
        public static final int tipText=0x7f09000c;
        public static final int totalLabel=0x7f09000e;
        public static final int totalText=0x7f09000f;
        public static final int unitIdLabel=0x7f090017;
        public static final int unitIdText=0x7f090018;
    }
    public static final class layout {
        public static final int activity_clear=0x7f030000;
        public static final int activity_fare=0x7f030001;
        public static final int activity_job_offer=0x7f030002;
        public static final int activity_login=0x7f030003;
        public static final int activity_receipt=0x7f030004;
        public static final int activity_trip=0x7f030005;
    }
    public static final class raw {
        public static final int idt_unimagcfg_default=0x7f040000;
        public static final int job=0x7f040001;
        public static final int message=0x7f040002;
        public static final int swipe_error=0x7f040003;
        public static final int swipe_success=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f070051;
        public static final int button_accept_job=0x7f07001e;
        public static final int button_available=0x7f070019;
        public static final int button_busy=0x7f070018;
        public static final int button_callout=0x7f070022;
        public static final int button_cash=0x7f07002c;
        public static final int button_credit=0x7f07002d;
        public static final int button_done=0x7f070041;
        public static final int button_flag_trip=0x7f070017;
        public static final int button_input_fare=0x7f070024;
        public static final int button_load=0x7f070021;
        public static final int button_login=0x7f070006;
        public static final int button_logout=0x7f07001b;
        public static final int button_manual_payment=0x7f07001a;
        public static final int button_noshow=0x7f070023;
        public static final int button_quick_complete=0x7f070025;
        public static final int button_receipt=0x7f07003f;
        public static final int button_reject_job=0x7f07001f;
        public static final int button_send=0x7f07002b;
        public static final int company_name=0x7f070052;
        public static final int hint_required=0x7f070004;
        public static final int label_extras=0x7f070028;
        public static final int label_fare=0x7f070027;
        public static final int label_pin=0x7f070005;
        public static final int label_tip=0x7f070029;
        public static final int label_total=0x7f07002a;
        public static final int label_unit_id=0x7f070003;
        public static final int label_version=0x7f07000f;
        public static final int menu_title_swipe=0x7f070010;
        public static final int message_accept_job=0x7f07001d;
        public static final int message_awaiting_auth=0x7f070009;
        public static final int message_bogus_swipe=0x7f070036;
        public static final int message_completing_job=0x7f070046;
        public static final int message_config_failure=0x7f07000b;
        public static final int message_config_fallback=0x7f07000a;
        public static final int message_confirm_complete=0x7f070026;
        public static final int message_confirm_logout=0x7f07001c;
        public static final int message_detected_swipe=0x7f070030;
        public static final int message_detecting_swipe=0x7f07002f;
        public static final int message_duplicate_transaction=0x7f07003a;
        public static final int message_enter_address=0x7f070040;
        public static final int message_getting_config=0x7f070007;
        public static final int message_gps_disabled=0x7f070002;
        public static final int message_job_canceled=0x7f070020;
        public static final int message_job_notification=0x7f07004d;
        public static final int message_login_failure=0x7f07000d;
        public static final int message_message_notification=0x7f070050;
        public static final int message_msr_ready=0x7f070033;
        public static final int message_no_gateway=0x7f07000c;
        public static final int message_no_msr=0x7f070031;
        public static final int message_nt_payment=0x7f07003c;
        public static final int message_paid_in_app=0x7f07003d;
        public static final int message_pay_directly=0x7f07003e;
        public static final int message_please_wait=0x7f07004b;
        public static final int message_preparing_swipe=0x7f070032;
        public static final int message_processing_payment=0x7f070038;
        public static final int message_receipt_error=0x7f070045;
        public static final int message_safety_agreement=0x7f070001;
        public static final int message_sending_login=0x7f070008;
        public static final int message_sending_receipt=0x7f070044;
        public static final int message_swipe_canceled=0x7f070035;
        public static final int message_swipe_timeout=0x7f070034;
        public static final int message_swipe_unsupported=0x7f070037;
        public static final int message_update_failed=0x7f070016;
        public static final int message_updating=0x7f070014;
        public static final int message_version_update=0x7f070012;
        public static final int result_paid_cash=0x7f070043;
        public static final int result_paid_in_app=0x7f070042;
        public static final int title_canceled=0x7f07004a;
        public static final int title_confirm=0x7f070047;
        public static final int title_credit_payment=0x7f07002e;
        public static final int title_error=0x7f070048;
        public static final int title_fleetwide_notification=0x7f07004f;
        public static final int title_job_notification=0x7f07004c;
        public static final int title_message_notification=0x7f07004e;
        public static final int title_nt_payment=0x7f07003b;
        public static final int title_payment_error=0x7f070039;
        public static final int title_safety_agreement=0x7f070000;
        public static final int title_update_failed=0x7f070015;
        public static final int title_updating=0x7f070013;
        public static final int title_version_update=0x7f070011;
        public static final int title_warning=0x7f070049;
        public static final int toast_login_failed=0x7f07000e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int ButtonBar=0x7f080003;
        public static final int ButtonBarButton=0x7f080004;
        public static final int FullscreenActionBarStyle=0x7f080005;
        public static final int FullscreenTheme=0x7f080002;
    }
    public static final class styleable {
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=0x00000001;
        public static final int ButtonBarContainerTheme_buttonBarStyle=0x00000000;
        public static final int[] ButtonBarContainerTheme={
            0x7f010000, 0x7f010001
        };
    }
}
