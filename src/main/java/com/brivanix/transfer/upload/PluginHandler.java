/*
 * Plugin contract whose three methods each report success as a boolean.
 */
package com.brivanix.transfer.upload;

import java.io.OutputStream;

public interface PluginHandler {
    boolean accept(String filePath);
    boolean prepare();
    boolean writeTo(OutputStream out);
}
