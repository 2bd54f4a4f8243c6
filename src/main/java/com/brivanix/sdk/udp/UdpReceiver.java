/*
 * Background thread that blocks on the socket and hands each datagram to the listener, reusing one
 * packet over a 1024-byte buffer, so the listener must use the data before returning. Exceptions
 * are logged and the loop continues until interrupt clears the running flag.
 */
package com.brivanix.sdk.udp;

import com.brivanix.sdk.broadcast.DebugLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver extends Thread {

	private boolean running;
	private PacketListener listener;
	private DatagramSocket socket;

	private static byte[] buffer = new byte[1024];

	public UdpReceiver(DatagramSocket socket, PacketListener listener) {
		super("udp recv");
		this.socket = socket;
		this.listener = listener;
	}

	@Override
	public void interrupt() {
		running = false;
		super.interrupt();
	}

	@Override
	public void run() {
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (running && !Thread.interrupted()) {
			try {
				// receive shrinks the length to the last datagram's size, so it is reset each
				// time.
				packet.setLength(buffer.length);
				socket.receive(packet);
				listener.onPacket(packet, buffer);
			} catch (Exception e) {
				DebugLog.logWarn("DmUdpReciever", "udp recv exception " + e);
			} catch (AssertionError e) {
			}
		}
	}

	@Override
	public void start() {
		running = true;
		super.start();
	}
}
