/*
 * Callback given each datagram together with the buffer it was read into.
 */
package com.brivanix.sdk.udp;

import java.net.DatagramPacket;

public interface PacketListener {
	public void onPacket(DatagramPacket packet, byte[] buffer);
}
