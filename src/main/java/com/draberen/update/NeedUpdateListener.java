/*
 * Receives the new boolean whenever the stored need_update preference changes.
 */
package com.draberen.update;

public interface NeedUpdateListener
{
    public void onNeedUpdateChanged(boolean need);
}
