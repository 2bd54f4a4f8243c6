/*
 * Callback the transfer activity uses to tell its current fragment to re-read shared state such as
 * the peer name.
 */
package com.mitara.mover.ui;

public interface StateListener {
    void onStateChanged();
}
