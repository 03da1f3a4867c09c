package com.google.accompanist.drawablepainter;

public final class R {
  private R() {}

  public static final class color {
    /**
     * @color/vector_tint_color
     */
    public static int vector_tint_color = 0x7f060339;
    /**
     * @color/vector_tint_theme_color
     */
    public static int vector_tint_theme_color = 0x7f06033a;

    private color() {}
  }

  public static final class id {
    public static int accessibility_custom_action_0 = 0x7f0a0010;
    public static int accessibility_custom_action_1 = 0x7f0a0011;
    public static int accessibility_custom_action_10 = 0x7f0a0012;
    public static int accessibility_custom_action_11 = 0x7f0a0013;
    public static int accessibility_custom_action_12 = 0x7f0a0014;
    public static int accessibility_custom_action_13 = 0x7f0a0015;
    public static int accessibility_custom_action_14 = 0x7f0a0016;
    public static int accessibility_custom_action_15 = 0x7f0a0017;
    public static int accessibility_custom_action_16 = 0x7f0a0018;
    public static int accessibility_custom_action_17 = 0x7f0a0019;
    public static int accessibility_custom_action_18 = 0x7f0a001a;
    public static int accessibility_custom_action_19 = 0x7f0a001b;
    public static int accessibility_custom_action_2 = 0x7f0a001c;
    public static int accessibility_custom_action_20 = 0x7f0a001d;
    public static int accessibility_custom_action_21 = 0x7f0a001e;
    public static int accessibility_custom_action_22 = 0x7f0a001f;
    public static int accessibility_custom_action_23 = 0x7f0a0020;
    public static int accessibility_custom_action_24 = 0x7f0a0021;
    public static int accessibility_custom_action_25 = 0x7f0a0022;
    public static int accessibility_custom_action_26 = 0x7f0a0023;
    public static int accessibility_custom_action_27 = 0x7f0a0024;
    public static int accessibility_custom_action_28 = 0x7f0a0025;
    public static int accessibility_custom_action_29 = 0x7f0a0026;
    public static int accessibility_custom_action_3 = 0x7f0a0027;
    public static int accessibility_custom_action_30 = 0x7f0a0028;
    public static int accessibility_custom_action_31 = 0x7f0a0029;
    public static int accessibility_custom_action_4 = 0x7f0a002a;
    public static int accessibility_custom_action_5 = 0x7f0a002b;
    public static int accessibility_custom_action_6 = 0x7f0a002c;
    public static int accessibility_custom_action_7 = 0x7f0a002d;
    public static int accessibility_custom_action_8 = 0x7f0a002e;
    public static int accessibility_custom_action_9 = 0x7f0a002f;
    /**
     * @id/androidx_compose_ui_view_composition_context
     *
     * @id/androidx_compose_ui_view_composition_context
     */
    public static int androidx_compose_ui_view_composition_context = 0x7f0a0058;
    public static int compose_view_saveable_id_tag = 0x7f0a00c1;
    /**
     * @id/consume_window_insets_tag
     *
     * @id/consume_window_insets_tag
     */
    public static int consume_window_insets_tag = 0x7f0a00c6;
    public static int hide_in_inspector_tag = 0x7f0a015f;
    public static int inspection_slot_table_set = 0x7f0a01aa;
    /**
     * @id/wrapped_composition_tag
     *
     * @id/wrapped_composition_tag
     */
    public static int wrapped_composition_tag = 0x7f0a0448;

    private id() {}
  }

  public static final class string {
    public static int close_drawer = 0x7f120042;
    public static int close_sheet = 0x7f120043;
    public static int default_error_message = 0x7f12009e;
    public static int default_popup_window_title = 0x7f12009f;
    public static int dropdown_menu = 0x7f1200a2;
    public static int in_progress = 0x7f120107;
    public static int indeterminate = 0x7f120108;
    public static int navigation_menu = 0x7f1201b1;
    public static int not_selected = 0x7f1201b2;
    public static int off = 0x7f1201b7;
    public static int on = 0x7f1201c0;
    public static int range_end = 0x7f1201cb;
    public static int range_start = 0x7f1201cc;
    public static int selected = 0x7f1201d6;
    public static int tab = 0x7f1201d9;
    public static int template_percent = 0x7f1201da;

    private string() {}
  }

  public static final class style {
    /**
     * @style/DialogWindowTheme
     */
    public static int DialogWindowTheme = 0x7f13011f;

    private style() {}
  }
}
