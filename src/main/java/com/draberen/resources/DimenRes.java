/*
 * Holds one dimension resource id as a compile-time integer constant.
 */
package com.draberen.resources;

public final class DimenRes {
    public static final int item_icon_size= 2131165185;

}
