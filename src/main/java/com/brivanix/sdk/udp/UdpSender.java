/*
 * One sender thread feeds the socket from two lists guarded by one lock: sendQueue for messages
 * from enqueue and enqueueFirst, and waitAckQueue for type 2 messages, which are sent again after
 * 500 ms unless removeWaitAck removes them first. When both are idle and sending is enabled, it
 * takes a packet from the UserRegistry and addresses it to hosts 1 to 254 of the local prefix in
 * turn. nextPacket must be called while holding the lock. Every datagram goes to port 21346.
 */
package com.brivanix.sdk.udp;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UdpSender extends Thread implements Runnable {

	private boolean running;
	private boolean enabled;
	private byte[] emptyBuffer = new byte[0];
	private DatagramSocket socket;
	private long nextSendTime;

	private List<UdpMessage> sendQueue;
	private List<WaitEntry> waitAckQueue;
	private Object lock;
	private int hostOctet = 1;
	private String subnetPrefix;
	private PowerManager powerManager;
	private Context context;
	private UserRegistry messageSource;
			
	public UdpSender(DatagramSocket socket, String localIp, UserRegistry messageSource) {
		super("udp_sender");
		this.socket = socket;
		this.sendQueue = new LinkedList<UdpMessage>();
		this.waitAckQueue = new LinkedList<WaitEntry>();
		this.lock = new Object();

		int index = localIp.lastIndexOf(".");
		if (index > 0) {
			this.subnetPrefix = localIp.substring(0, index + 1);
		} else {
			this.subnetPrefix = localIp;
		}
		this.messageSource = messageSource;
		
		this.context = DmZapyaSDK.getContext();
	}

	/**
	 * Deadlines are 500 ms after now and entries are appended, so the list stays in deadline
	 * order.
	 */
	private void enqueueWithDeadline(UdpMessage packet) {
		WaitEntry entry = new WaitEntry();
		entry.deadline = SystemClock.elapsedRealtime() + 500;
		entry.packet = packet;

		synchronized (lock) {
			waitAckQueue.add(entry);
		}
	}

	/**
	 * Scanning pauses only when power-save mode is on and the screen is off.
	 */
	private boolean isScreenOffInPowerSave() {
		if (DmZapyaSDK.powerSaveMode) {
			if (powerManager == null) {
				powerManager = (PowerManager) context
				    .getSystemService(Context.POWER_SERVICE);
			}		
			return !(powerManager.isScreenOn());
		} else {
			return false;
		}
	}

	/**
	 * Order of priority: an expired acknowledgement wait, then the oldest queued message, then a
	 * scan packet. With nothing ready it waits on the lock for the shortest of 120 s, the time to
	 * the first ack deadline and the time to the next scan slot, and returns null.
	 */
	private UdpMessage nextPacket() {
		UdpMessage data = null;
		WaitEntry wait = null;
		long delay = 120000;
		long now = SystemClock.elapsedRealtime();

		if (waitAckQueue.size() != 0) {
			wait = waitAckQueue.get(0);

			if (wait.deadline <= now) {
				waitAckQueue.remove(0);
				return wait.packet;
			}
		} 
		
		if (sendQueue.size() != 0) {
			data = sendQueue.remove(0);
			return data;
		}  
		
		if (wait != null) {
			delay = wait.deadline - now;
		}

		if (enabled && !isScreenOffInPowerSave()) {
			if (nextSendTime <= now) {
				data = messageSource.getLocalPacket();
				
				if (data != null) {
					// walk through the hosts of the subnet one by one
					data.setAddress(subnetPrefix + hostOctet);
					hostOctet++;
					// Hosts are sent 20 ms apart; after host 254 the counter wraps to 1 and the
					// next sweep starts 1 s later.
					if (hostOctet != 255) {
						nextSendTime = SystemClock.elapsedRealtime() + 20;
					} else {
						hostOctet = 1;
						nextSendTime = SystemClock.elapsedRealtime() + 1000;
					}
				}
			} else if (delay > nextSendTime - now) {
				delay = nextSendTime - now;
			}
		}
		
		if (data == null) {
			try {
				lock.wait(delay);
			} catch (InterruptedException e) {
			}
		}
		
		return data;
	}

	/**
	 * Resetting nextSendTime starts the scan at once, and notifyAll wakes a waiting sender.
	 */
	public void enable() {
		this.enabled = true;
		this.nextSendTime = 0L;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Removes every waiting entry with that sequence so it is not resent; an unknown sequence
	 * changes nothing.
	 */
	public void removeWaitAck(long id) {
		synchronized (lock) {
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmUdpSender", "waitAckQueue size " + waitAckQueue.size());
			}
			Iterator<WaitEntry> iterator = waitAckQueue.iterator();
			WaitEntry entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				if (entry.packet.getSequence() == id) {
					if (DmZapyaSDK.debugMode) {
						DebugLog.logDebug("DmUdpSender", "remove wait ack " + id);
					}
					iterator.remove();
				}
			}
		}
	}

	public void enqueue(UdpMessage packet) {
		synchronized (this.lock) {
			this.sendQueue.add(packet);
			lock.notifyAll();
		}
	}

	public void disable() {
		this.enabled = false;
	}

	public void enqueueFirst(UdpMessage packet) {
		synchronized (this.lock) {
			this.sendQueue.add(0, packet);
			lock.notifyAll();
		}
	}

	@Override
	public void interrupt() {
		this.running = false;
		super.interrupt();
	}

	@Override
	public void run() {
		UdpMessage packet;
		DatagramPacket request = new DatagramPacket(emptyBuffer, 0);
		request.setPort(21346);
		boolean error = false;
		while (running && !Thread.interrupted()) {
			packet = null;
			try {
				synchronized (lock) {
					if (error) {
						// back off after a send error, then retry
						try {
							lock.wait(2000);
						} catch (InterruptedException e) {
						}
						error = false;
					} else {
						packet = nextPacket();
					}
				}
				if (packet != null) {
					// The count is raised before encoding, so a fresh message's n-th send carries
					// n; after the fifth send it is not queued again.
					if (packet.getType() == 2) {
						if (DmZapyaSDK.debugMode) {
							DebugLog.logDebug("DmUdpSender", "udp send msg " + packet.getSequence());
							DebugLog.logDebug("DmUdpSender", "udp retry " + packet.getRetryCount());
						}

						packet.incrementRetryCount();
						if (packet.getRetryCount() < 5) {
							enqueueWithDeadline(packet);
						}
					}

					try {
						// An unknown host drops the message with no pause, while an I/O error
						// makes the next pass wait 2 s.
						request.setAddress(InetAddress.getByName(packet.getAddress()));
						request.setData(packet.toBytes());
						socket.send(request);
						error = false;
					} catch (UnknownHostException e) {
						DebugLog.logWarn("DmUdpSender", "unknown host error");
					} catch (IOException e) {
						DebugLog.logWarn("DmUdpSender", "send packet error :"+e);
						error = true;
					}

				}

			} catch (Exception e) {
			}

		}

	}

	@Override
	public void start() {
		running = true;
		super.start();
	}
}
