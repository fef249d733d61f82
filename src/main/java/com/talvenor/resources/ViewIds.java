/*
 * Fixed integer ids kept under view names, such as buttons, text views, an icon and a check box,
 * so code can look views up by name.
 */
package com.talvenor.resources;

public final class ViewIds {
    public static final int btnOK = 2131492885;
    public static final int tvText = 2131492929;
    public static final int pnlEditButtons = 2131492930;
    public static final int btnSave = 2131492931;
    public static final int btnCancel = 2131492932;
    public static final int icon = 2131492933;
    public static final int name = 2131492934;
    public static final int textView = 2131492968;
    public static final int checkBox = 2131492969;
}
