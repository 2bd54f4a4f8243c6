/*
 * Declares a final class with no members, so it holds nothing.
 */
package com.draberen.feedbackhelper;

public final class AttrIds {
}
