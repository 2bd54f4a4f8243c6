/*
 * Pairs a message with the time it becomes due for resending.
 */
package com.brivanix.sdk.udp;

class WaitEntry {
	UdpMessage packet;
	long deadline;
}
