/*
 * Declares view id resource constants as static final ints; each value must match the id given in
 * the packaged layouts.
 */
package com.draberen.resources;

public final class IdRes {
    public static final int list_item= 2131492969;
    public static final int setting_more_apps= 2131492957;

    public static final int app_list= 2131492958;
    public static final int product_app_describe= 2131492973;
    public static final int product_app_icon= 2131492970;
    public static final int product_app_name= 2131492972;
    public static final int product_app_operation= 2131492971;

}
