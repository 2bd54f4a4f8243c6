/*
 * Runs ApkPathResolver.resolve on this thread unless the shared resolving flag is already set,
 * holding the flag set for the duration of the call.
 */
package com.brivanix.transfer.io;

class GuardedThread extends Thread {
    GuardedThread() {
    }

    @Override
    public void run() {
        if (ApkPathResolver.resolving) {
            return;
        }
        ApkPathResolver.resolving = true;
        ApkPathResolver.resolve();
        ApkPathResolver.resolving = false;
    }
}
