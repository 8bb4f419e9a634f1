/*
 * Holds int identifiers in public static final fields, in two forms. Inline constants are folded
 * into callers at compile time, while blank finals get their values in the trailing static block
 * and are read at run time once the class is initialized. In the first stretch the blank form is
 * slightly more common (46 against 40), so most abc_ entries cannot serve as switch labels or
 * annotation arguments. The combined values climb without repeats, and every static-block
 * assignment lands in a gap between inline values.
 */
package app.resources;

/**
 * Final and made of static constants only; its fields are its sole content, read by name from
 * other classes.
 */
public final class DrawableRes {
	public static final int abc_ab_share_pack_mtrl_alpha;
	/**
	 * Inline 2131230760 sits between two blank finals: abc_ab_share_pack_mtrl_alpha at 2131230759
	 * and abc_btn_borderless_material at 2131230761. The full run from 2131230759 to 2131230844 is
	 * only visible by reading the declarations and the static block together.
	 */
	public static final int abc_action_bar_item_background_material = 2131230760;
	public static final int abc_btn_borderless_material;
	public static final int abc_btn_check_material;
	public static final int abc_btn_check_material_anim;
	/**
	 * The two check frames carry inline values 2131230764 and 2131230765. The check drawable and
	 * its animated form just above are blank and get 2131230762 and 2131230763 at initialization,
	 * so callers can inline the frames but must load those two through the class.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2131230764;
	public static final int abc_btn_check_to_on_mtrl_015 = 2131230765;
	public static final int abc_btn_colored_material;
	public static final int abc_btn_default_mtrl_shape;
	public static final int abc_btn_radio_material;
	public static final int abc_btn_radio_material_anim;
	/**
	 * Inline 2131230770 to 2131230773 cover the radio and switch frames, following the blank radio
	 * pair set to 2131230768 and 2131230769.
	 */
	public static final int abc_btn_radio_to_on_mtrl_000 = 2131230770;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2131230771;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230772;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230773;
	public static final int abc_cab_background_internal_bg;
	public static final int abc_cab_background_top_material;
	public static final int abc_cab_background_top_mtrl_alpha;
	public static final int abc_control_background_material = 2131230777;
	public static final int abc_dialog_material_background;
	public static final int abc_edit_text_material;
	public static final int abc_ic_ab_back_material;
	public static final int abc_ic_arrow_drop_right_black_24dp = 2131230781;
	public static final int abc_ic_clear_material = 2131230782;
	public static final int abc_ic_commit_search_api_mtrl_alpha;
	public static final int abc_ic_go_search_api_material = 2131230784;
	public static final int abc_ic_menu_copy_mtrl_am_alpha;
	public static final int abc_ic_menu_cut_mtrl_alpha;
	public static final int abc_ic_menu_overflow_material = 2131230787;
	public static final int abc_ic_menu_paste_mtrl_am_alpha;
	public static final int abc_ic_menu_selectall_mtrl_alpha;
	public static final int abc_ic_menu_share_mtrl_alpha;
	public static final int abc_ic_search_api_material = 2131230791;
	public static final int abc_ic_star_black_16dp = 2131230792;
	public static final int abc_ic_star_black_36dp = 2131230793;
	public static final int abc_ic_star_black_48dp = 2131230794;
	public static final int abc_ic_star_half_black_16dp = 2131230795;
	public static final int abc_ic_star_half_black_36dp = 2131230796;
	public static final int abc_ic_star_half_black_48dp = 2131230797;
	public static final int abc_ic_voice_search_api_material = 2131230798;
	public static final int abc_item_background_holo_dark = 2131230799;
	public static final int abc_item_background_holo_light = 2131230800;
	public static final int abc_list_divider_material = 2131230801;
	/**
	 * A lone blank in a long inline stretch. It receives 2131230802, the gap between
	 * abc_list_divider_material at 2131230801 and abc_list_focused_holo at 2131230803.
	 */
	public static final int abc_list_divider_mtrl_alpha;
	public static final int abc_list_focused_holo = 2131230803;
	public static final int abc_list_longpressed_holo = 2131230804;
	public static final int abc_list_pressed_holo_dark = 2131230805;
	public static final int abc_list_pressed_holo_light = 2131230806;
	public static final int abc_list_selector_background_transition_holo_dark = 2131230807;
	public static final int abc_list_selector_background_transition_holo_light = 2131230808;
	public static final int abc_list_selector_disabled_holo_dark = 2131230809;
	public static final int abc_list_selector_disabled_holo_light = 2131230810;
	public static final int abc_list_selector_holo_dark = 2131230811;
	public static final int abc_list_selector_holo_light = 2131230812;
	/**
	 * Five consecutive blanks, assigned 2131230813 through 2131230817 in the static block.
	 */
	public static final int abc_menu_hardkey_panel_mtrl_mult;
	public static final int abc_popup_background_mtrl_mult;
	public static final int abc_ratingbar_indicator_material;
	public static final int abc_ratingbar_material;
	public static final int abc_ratingbar_small_material;
	public static final int abc_scrubber_control_off_mtrl_alpha = 2131230818;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230819;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230820;
	public static final int abc_scrubber_primary_mtrl_alpha = 2131230821;
	public static final int abc_scrubber_track_mtrl_alpha = 2131230822;
	/**
	 * From here to abc_textfield_search_material, only abc_tab_indicator_mtrl_alpha (2131230831)
	 * and abc_vector_test (2131230844) are inline, and the other twenty fields are blank. A
	 * changed value in the static block takes effect without recompiling callers, whereas changing
	 * either inline value needs every user rebuilt, since the old number sits in their compiled
	 * code.
	 */
	public static final int abc_seekbar_thumb_material;
	public static final int abc_seekbar_tick_mark_material;
	public static final int abc_seekbar_track_material;
	public static final int abc_spinner_mtrl_am_alpha;
	public static final int abc_spinner_textfield_background_material;
	public static final int abc_switch_thumb_material;
	public static final int abc_switch_track_mtrl_alpha;
	public static final int abc_tab_indicator_material;
	public static final int abc_tab_indicator_mtrl_alpha = 2131230831;
	public static final int abc_text_cursor_material;
	public static final int abc_text_select_handle_left_mtrl_dark;
	public static final int abc_text_select_handle_left_mtrl_light;
	public static final int abc_text_select_handle_middle_mtrl_dark;
	public static final int abc_text_select_handle_middle_mtrl_light;
	public static final int abc_text_select_handle_right_mtrl_dark;
	public static final int abc_text_select_handle_right_mtrl_light;
	public static final int abc_textfield_activated_mtrl_alpha;
	public static final int abc_textfield_default_mtrl_alpha;
	public static final int abc_textfield_search_activated_mtrl_alpha;
	public static final int abc_textfield_search_default_mtrl_alpha;
	public static final int abc_textfield_search_material;
	public static final int abc_vector_test = 2131230844;
	/**
	 * After 2131230844 the values jump to 2131230875. The checkbox entries run from 2131230875 to
	 * 2131230878, and the radio entries skip 2131230895, which no field here takes.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131230875;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230876;
	public static final int btn_checkbox_unchecked_mtrl = 2131230877;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230878;
	public static final int btn_radio_off_mtrl = 2131230893;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131230894;
	public static final int btn_radio_on_mtrl = 2131230896;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131230897;
	/**
	 * Another jump leads to a consecutive notification run from 2131231319 to 2131231330, then to
	 * the two tooltip frames at 2131231371 and 2131231372, all of them inline.
	 */
	public static final int notification_action_background = 2131231319;
	public static final int notification_bg = 2131231320;
	public static final int notification_bg_low = 2131231321;
	public static final int notification_bg_low_normal = 2131231322;
	public static final int notification_bg_low_pressed = 2131231323;
	public static final int notification_bg_normal = 2131231324;
	public static final int notification_bg_normal_pressed = 2131231325;
	public static final int notification_icon_background = 2131231326;
	public static final int notification_template_icon_bg = 2131231327;
	public static final int notification_template_icon_low_bg = 2131231328;
	public static final int notification_tile_bg = 2131231329;
	public static final int notify_panel_notification_icon_bg = 2131231330;
	public static final int tooltip_frame_dark = 2131231371;
	public static final int tooltip_frame_light = 2131231372;

	static {
		// Assigns each of the 46 blank finals above exactly once, as Java's definite-assignment
		// rules demand. It runs during class initialization, which the first read of any blank
		// field triggers. Reading an inline field does not trigger it, because that value is
		// already compiled into the caller.
		abc_ab_share_pack_mtrl_alpha = 2131230759;
		abc_btn_borderless_material = 2131230761;
		abc_btn_check_material = 2131230762;
		abc_btn_check_material_anim = 2131230763;
		abc_btn_colored_material = 2131230766;
		abc_btn_default_mtrl_shape = 2131230767;
		abc_btn_radio_material = 2131230768;
		abc_btn_radio_material_anim = 2131230769;
		abc_cab_background_internal_bg = 2131230774;
		abc_cab_background_top_material = 2131230775;
		abc_cab_background_top_mtrl_alpha = 2131230776;
		abc_dialog_material_background = 2131230778;
		abc_edit_text_material = 2131230779;
		abc_ic_ab_back_material = 2131230780;
		abc_ic_commit_search_api_mtrl_alpha = 2131230783;
		abc_ic_menu_copy_mtrl_am_alpha = 2131230785;
		abc_ic_menu_cut_mtrl_alpha = 2131230786;
		abc_ic_menu_paste_mtrl_am_alpha = 2131230788;
		abc_ic_menu_selectall_mtrl_alpha = 2131230789;
		abc_ic_menu_share_mtrl_alpha = 2131230790;
		abc_list_divider_mtrl_alpha = 2131230802;
		abc_menu_hardkey_panel_mtrl_mult = 2131230813;
		abc_popup_background_mtrl_mult = 2131230814;
		abc_ratingbar_indicator_material = 2131230815;
		abc_ratingbar_material = 2131230816;
		abc_ratingbar_small_material = 2131230817;
		abc_seekbar_thumb_material = 2131230823;
		abc_seekbar_tick_mark_material = 2131230824;
		abc_seekbar_track_material = 2131230825;
		abc_spinner_mtrl_am_alpha = 2131230826;
		abc_spinner_textfield_background_material = 2131230827;
		abc_switch_thumb_material = 2131230828;
		abc_switch_track_mtrl_alpha = 2131230829;
		abc_tab_indicator_material = 2131230830;
		abc_text_cursor_material = 2131230832;
		abc_text_select_handle_left_mtrl_dark = 2131230833;
		abc_text_select_handle_left_mtrl_light = 2131230834;
		abc_text_select_handle_middle_mtrl_dark = 2131230835;
		abc_text_select_handle_middle_mtrl_light = 2131230836;
		abc_text_select_handle_right_mtrl_dark = 2131230837;
		abc_text_select_handle_right_mtrl_light = 2131230838;
		abc_textfield_activated_mtrl_alpha = 2131230839;
		abc_textfield_default_mtrl_alpha = 2131230840;
		abc_textfield_search_activated_mtrl_alpha = 2131230841;
		abc_textfield_search_default_mtrl_alpha = 2131230842;
		// Closes the run at 2131230843, one below the inline abc_vector_test at 2131230844.
		abc_textfield_search_material = 2131230843;
	}
}
