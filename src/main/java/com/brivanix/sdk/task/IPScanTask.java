package com.brivanix.sdk.task;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.net.SocketException;

public class IPScanTask extends BaseTask {
	private int mode;
	protected String localIp;
	/**
	 * Set by cancel and read by the polling loops here and in subclasses such as BuildSocketTask.
	 */
	protected boolean cancelled;

	public IPScanTask(int mode) {
		this.mode = mode;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	public String getLocalIp() {
		return this.localIp;
	}

	@Override
	public String getName() {
		return "IPScanTask";
	}

	@Override
	public void run() {
		String address;
		// This method should be executed in a separate thread, not main
		// thread, since it sleeps while polling.
		if (DmZapyaSDK.debugMode) {
			DebugLog.logDebug("IPScanTask", "ip scan " + mode);
		}

		// Every path starts from error code 0, so a cancelled run ends with no error set.
		taskResult.setErrorCode(0);
		if (this.cancelled) {
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("IPScanTask", "ip scan cancel");
			}
		} else {
			// mode = 0, host else client

			if (this.mode != 0) {
				int countdown = 80;

				while (true) {
					if (countdown <= 0 || this.cancelled) {
						break;
					}
					address = WifiUtils.getWifiIpAddress();
					if (DmZapyaSDK.debugMode) {
						DebugLog.logDebug("IPScanTask", "ip address "
								+ address);
					}

					if (TextUtils.isEmpty(address) == false
							&& address.equals("0.0.0.0") == false) {
						taskResult.setSuccess();
						localIp = address;
						taskResult.putExtra("local_ip", address);
						if (DmZapyaSDK.debugMode) {
							DebugLog.logDebug("IPScanTask", "ip scan result "
									+ taskResult);
						}
						return;
					}
					try {
						Thread.sleep(500);
						// countdown drops only when the sleep completes, so an interrupted sleep
						// grants an extra try.
						countdown--;
					} catch (Exception e) {

					}
				}
				// Running out of tries is reported as ERROR_IP_GET_FAILED only when the task was
				// not cancelled.
				if (!this.cancelled) {
					taskResult.setErrorCode(DmErrorCode.ERROR_IP_GET_FAILED);
				}
			} else {
				// Skips the wait when static host IP is off or a host IP is already saved; only
				// the success flag is set, and localIp stays null.
				if (!DmZapyaSDK.enableHostStaticIp
						|| LocalPrefs.getInstance().getLocalHostIp(null) != null) {
					taskResult.setSuccess();
					if (DmZapyaSDK.debugMode) {
						DebugLog
								.logDebug("IPScanTask", "ignore soft ap ip ");
					}

					return;
				}
				try {
					int countdown = 20;
					while (true) {
						// A first sighting of the hotspot IP is read again after one second; if it
						// has gone, polling continues.
						if (WifiUtils.getHotspotIp() != null) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}

							String localHotspotIp = WifiUtils.getHotspotIp();
							if (localHotspotIp != null) {
								// Any address other than this one is still saved, but it is
								// reported as ERROR_IP_CHANGED with restart_hs.
								if (!localHotspotIp.equals("192.168.43.1")) {
									taskResult.setErrorCode(DmErrorCode.ERROR_IP_CHANGED);
									taskResult
											.putExtra("restart_hs", new Object());
								} else {
									taskResult.setSuccess();
									taskResult.putExtra("local_ip", localHotspotIp);
									localIp = localHotspotIp;
								}
								LocalPrefs.getInstance().setLocalHostIp(
										localHotspotIp);
								if (DmZapyaSDK.debugMode) {
									DebugLog.logDebug("IPScanTask", "ip scan "
											+ taskResult);
								}
								return;
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						// At most 20 half-second waits, about 10 seconds, plus one second for each
						// recheck.
						countdown--;
						if (countdown <= 0 || cancelled) {
							break;
						}
					}
				} catch (SocketException e) {
				}

				if (this.cancelled == false) {
					taskResult.setErrorCode(DmErrorCode.ERROR_IP_CHANGED);
					taskResult.putExtra("restart_hs", new Object());
					LocalPrefs.getInstance().setLocalHostIp("0.0.0.0");
					if (DmZapyaSDK.debugMode) {
						DebugLog.logDebug("IPScanTask", "no interface "
								+ taskResult);
					}
				}
			}
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("IPScanTask", "ip scan " + taskResult);
			}
		}
	}
}
