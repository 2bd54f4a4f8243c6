/*
 * Instantiates the class named by the static className through reflection, returning null when it
 * is unset or when loading, creating or casting fails.
 */
package com.brivanix.transfer.upload;

public class PluginLoader {
    public static String className;

    public static PluginHandler create() {
        PluginHandler plugin = null;
        if (className == null) return plugin;
        try {
            plugin = (PluginHandler) Class.forName(className).newInstance();
        } catch (Exception e) {
        }
        return plugin;
    }
}
