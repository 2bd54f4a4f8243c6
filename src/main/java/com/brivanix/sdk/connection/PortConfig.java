/*
 * Holds the shared port and user-count settings; portOrDefault maps 0 to the default port, 9876,
 * and passes other values through.
 */
package com.brivanix.sdk.connection;

public class PortConfig {
    private static int maxUsers = 4;
    private static int defaultPort = 9876;

    public static int getDefaultPort() {
        return defaultPort;
    }


    public static int portOrDefault(int in) {
        return in == 0 ? defaultPort : in;
    }

    public static int getMaxUsers() {
        return maxUsers;
    }
}
