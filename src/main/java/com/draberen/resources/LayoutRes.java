/*
 * Holds two layout resource ids as compile-time integer constants.
 */
package com.draberen.resources;

public final class LayoutRes {

    public static final int more_apps_layout= 2130903065;

    public static final int product_list_item= 2130903071;
}
