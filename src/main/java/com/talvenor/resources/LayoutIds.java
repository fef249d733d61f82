/*
 * Fixed integer ids kept under layout names, letting code refer to each layout by name.
 */
package com.talvenor.resources;

public final class LayoutIds {
    public static final int changes_dialog = 2130903065;
    public static final int edit_buttons = 2130903066;
    public static final int img_spinner_drop = 2130903067;
    public static final int img_spinner_sel = 2130903068;
    public static final int text_dialog = 2130903077;
}
