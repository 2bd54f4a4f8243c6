/*
 * Holds one header name and its value, shared by requests and by socket-mode responses.
 */
package com.brivanix.transfer.download;

class Header {
    String name;
    String value;

    Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
