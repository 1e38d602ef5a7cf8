package com.ixberia.privacyrealname;

/**
 * Resource ids of the privacy / real-name library.
 */
public final class R {

   private R() {}

   public final static class string {
      public static int FreeformWindowOrientation_landscape = 2131951617;
      public static int FreeformWindowOrientation_portrait= 2131951618;
      public static int FreeformWindowSize_maximize = 2131951619;
      public static int FreeformWindowSize_phone= 2131951620;
      public static int FreeformWindowSize_tablet= 2131951621;

      public static int lg_tt_ss_anti_addi_real_name_teenager = 2131951833;
      public static int lg_tt_ss_real_name_msg = 2131951834;
      public static int lg_tt_ss_real_name_msg2 = 2131951835;
      public static int lg_tt_ss_real_name_msg3 = 2131951836;
      public static int lg_tt_ss_real_name_msg4 = 2131951837;
      public static int lg_tt_ss_real_name_msg_for_pay = 2131951838;

      public static int btn_text_cancel = 2131951669;
      public static int btn_text_continue = 2131951670;
      public static int btn_text_message = 2131951671;
      public static int btn_text_retry = 2131951672;
      public static int btn_text_title = 2131951673;
      public static int lg_age_tips_landscape_text = 2131951803;
      public static int lg_age_tips_portrait_text = 2131951804;
      public static int lg_browser_loading_fail = 2131951805;
      public static int lg_browser_reload = 2131951806;
      public static int lg_enter_game = 2131951807;
      public static int lg_net_work_error = 2131951808;
      public static int lg_no_net_work_tips = 2131951809;
      public static int lg_privacy_policy_agree = 2131951810;
      public static int lg_privacy_policy_deny = 2131951811;
      public static int lg_privacy_policy_desc = 2131951812;
      public static int lg_privacy_policy_desc_privacy_policy = 2131951813;
      public static int lg_privacy_policy_desc_user_agreement = 2131951814;
      public static int lg_privacy_policy_title = 2131951815;
      public static int lg_privacy_policy_waring_agree = 2131951816;
      public static int lg_privacy_policy_waring_deny = 2131951817;
      public static int lg_privacy_policy_waring_desc = 2131951818;
      public static int lg_privacy_policy_waring_title = 2131951819;
      public static int lg_privacy_policy_waring_toast = 2131951820;
      public static int lg_real_name_normal_style1_msg = 2131951821;
      public static int lg_real_name_title = 2131951822;
      public static int lg_real_name_title_tips = 2131951823;
      public static int lg_request_permission_allow = 2131951824;
      public static int lg_request_permission_deny = 2131951825;
      public static int lg_request_permission_go_setting = 2131951826;
      public static int lg_request_permission_title = 2131951827;
      public static int lg_request_permission_waring1 = 2131951828;
      public static int lg_request_permission_waring2 = 2131951829;
      public static int lg_sdk_common_dialog_title = 2131951830;
      public static int lg_sdk_common_enhance_btn = 2131951831;
      public static int lg_sdk_common_weakness_btn = 2131951832;
      public static int lg_v_bind_account_desc = 2131951839;
      public static int lg_v_bind_account_later = 2131951840;
      public static int lg_v_bind_account_now = 2131951841;
      public static int lg_v_bind_account_title = 2131951842;
      public static int lg_v_bind_success = 2131951843;
      public static int lg_v_douyin = 2131951844;
      public static int lg_v_float_ad_use_tips = 2131951845;
      public static int lg_v_float_hide_tips_close = 2131951846;
      public static int lg_v_has_bind_account_desc = 2131951847;
      public static int lg_v_has_bind_account_title = 2131951848;
      public static int lg_v_has_bind_i_know = 2131951849;
      public static int lg_v_phone_user = 2131951850;
      public static int lg_v_toutiao = 2131951851;
      public static int lg_v_visitor = 2131951852;

      private string() {}
    }
   public final static class dimen {
        public static int lg_privacy_policy_container_height= 2131165437;
        public static int lg_privacy_policy_container_width= 2131165438;
        public static int lg_privacy_policy_web_height= 2131165439;

        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int alert_dialog_confirm_btn_padding = 2131165267;
        public static int alert_dialog_confirm_btn_text_size = 2131165268;
        public static int alert_dialog_confirm_corners = 2131165269;
        public static int alert_dialog_confirm_img_padding = 2131165270;
        public static int alert_dialog_confirm_margin = 2131165271;
        public static int alert_dialog_confirm_message_padding = 2131165272;
        public static int alert_dialog_confirm_message_text_size = 2131165273;
        public static int lg_request_permission_container_height = 2131165440;
        public static int lg_request_permission_container_width = 2131165441;
        public static int lg_v_float_ball_height = 2131165442;
        public static int lg_v_float_ball_width = 2131165443;

        private dimen() {}
   }
   public final static class layout {
        public static int psdk_fragment_privacy_policy= 2131558611;
        public static int psdk_fragment_real_name_authentication_default1= 2131558612;
        public static int psdk_fragment_real_name_authentication_default2= 2131558613;

        public static int activity_ixberia_main = 2131558428;

        private layout() {}
   }
   public final static class id {
       public static int lg_privacy_layout= 2131362159;
       public static int root_view= 2131362506;

       public static int lg_privacy_policy_agree= 2131362160;
       public static int lg_privacy_policy_body= 2131362161;
       public static int lg_privacy_policy_content= 2131362162;
       public static int lg_privacy_policy_deny= 2131362163;
       public static int lg_privacy_policy_title= 2131362164;
       public static int lg_privacy_policy_webView= 2131362165;

       public static int lg_submit_fl= 2131362172;
       public static int lg_rl_next= 2131362171;

       public static int lg_rl_name= 2131362169;
       public static int lg_rl_name_et= 2131362170;
       public static int lg_rl_card_et= 2131362166;

       public static int lg_name_del_iv= 2131362157;
       public static int lg_name_error_tv= 2131362158;
       public static int lg_card_error_tv= 2131362156;


       public static int real_name_msg_tv= 2131362494;
       public static int real_name_msg_tv2= 2131362495;

       public static int lg_rl_id= 2131362167;
       public static int lg_card_del_iv= 2131362155;
       public static int lg_rl_ll= 2131362168;

       private id() {}
   }
    public final static class drawable {
        public static int lg_rl_input_active = 2131231113;
        public static int lg_rl_input_normal = 2131231114;

        public static int lg_reward_real_name_vertical_bg= 2131231112;
        public static int lg_reward_real_name_horizontal_bg= 2131231111;

        public static int lg_1_e6e6e6_ffffff_6 = 2131231082;
        public static int lg_account_close = 2131231083;
        public static int lg_age_12_tips = 2131231084;
        public static int lg_age_16_tips = 2131231085;
        public static int lg_age_8_tips = 2131231086;
        public static int lg_announce_loading_logo = 2131231087;
        public static int lg_announce_loading_retry = 2131231088;
        public static int lg_announce_user_agreement_checked = 2131231089;
        public static int lg_announce_user_agreement_uncheck = 2131231090;
        public static int lg_announcement_close = 2131231091;
        public static int lg_announcement_load_fail = 2131231092;
        public static int lg_app_upgrade_failure_icon = 2131231093;
        public static int lg_back_gray_32_32 = 2131231094;
        public static int lg_browser_loading_fail = 2131231095;
        public static int lg_cb_checked = 2131231096;
        public static int lg_cb_unchecked = 2131231097;
        public static int lg_close_black_28_28 = 2131231098;
        public static int lg_cross_promotion_download_icon = 2131231099;
        public static int lg_ffca00_6 = 2131231100;
        public static int lg_ffffff_10 = 2131231101;
        public static int lg_next_step_enable = 2131231102;
        public static int lg_next_step_unenable = 2131231103;
        public static int lg_real_name_banner_title_bg = 2131231104;
        public static int lg_real_name_clear = 2131231105;
        public static int lg_real_name_edit_cursor = 2131231106;
        public static int lg_real_name_icon = 2131231107;
        public static int lg_real_name_input_error = 2131231108;
        public static int lg_real_name_next_tv = 2131231109;
        public static int lg_real_name_submit_loading = 2131231110;
        public static int lg_scroll_shadow = 2131231115;
        public static int lg_selector_real_name_input = 2131231116;
        public static int lg_selector_real_name_submit = 2131231117;
        public static int lg_submit_loading = 2131231118;
        public static int lg_tt_ss_dy_login = 2131231119;
        public static int lg_tt_ss_visitor_login = 2131231120;
        public static int lg_v_ad_use_tips_bg_left = 2131231121;
        public static int lg_v_ad_use_tips_bg_right = 2131231122;
        public static int lg_v_ad_volume = 2131231123;
        public static int lg_v_bind_arrow = 2131231124;
        public static int lg_v_float_ball_delete_close = 2131231125;
        public static int lg_v_float_ball_delete_open = 2131231126;
        public static int lg_v_float_ball_icon = 2131231127;
        public static int lg_v_float_close = 2131231128;
        public static int lg_v_float_main = 2131231129;
        public static int lg_web_loading = 2131231130;
        public static int lg_white_masking = 2131231131;

        private drawable() {}
    }
    public final static class color {
        public static int alert_dialog_confirm_btn_left_color = 2131099675;
        public static int alert_dialog_confirm_btn_left_text_color = 2131099676;
        public static int alert_dialog_confirm_btn_right_color = 2131099677;
        public static int alert_dialog_confirm_btn_right_text_color = 2131099678;
        public static int alert_dialog_confirm_message_color = 2131099679;
        public static int alert_dialog_confirm_solid_color = 2131099680;
        public static int alert_dialog_confirm_stroke_color = 2131099681;
        public static int background_light_dark = 2131099707;
        public static int black = 2131099710;
        public static int colorControlActivated = 2131099729;
        public static int colorPrimaryDark = 2131099730;
        public static int colorSplashBackground = 2131099731;
        public static int colorToolbarText = 2131099732;
        public static int colorTransparent = 2131099733;
        public static int defaultDivisionLine = 2131099745;
        public static int defaultHintText = 2131099746;
        public static int defaultLinkText = 2131099747;
        public static int defaultMainText = 2131099748;
        public static int switch_blue = 2131100562;
        public static int w1 = 2131100586;
        public static int w2 = 2131100587;
        public static int w3 = 2131100588;
        public static int w4 = 2131100589;
        public static int w5 = 2131100590;
        public static int white = 2131100591;

        private color() {}
    }
    public final static class style {
        public static int ActionSheetDialogStyle = 2132017152;
        public static int BaseUnityTheme = 2132017441;
        public static int UnityThemeSelector = 2132017942;
        public static int UnityThemeSelector_Translucent = 2132017943;

        private style() {}
    }


}
