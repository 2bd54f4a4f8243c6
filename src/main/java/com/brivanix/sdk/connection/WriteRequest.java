/*
 * One packet bound for one address; the address may be rewritten when buffered requests are
 * redirected.
 */
package com.brivanix.sdk.connection;

class WriteRequest {
    public Packet packet;
    public String address;
}
