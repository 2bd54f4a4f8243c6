/*
 * Drives the SDK's connection life cycle. Commands to start or join a hotspot, a WLAN group or a
 * Wi-Fi Direct group, and to stop or restore, pass through one HandlerThread. Each becomes a
 * TaskSequence that first tears down the current link and then builds the new one, and a
 * TaskRunner runs it. Task and sequence completions return through the TaskRunnerListener
 * callbacks and are posted to the same thread, where they update connectionState, the host or
 * client role, the server or client socket, and the SDK state reported to callbacks. Once
 * connected, onPacket parses control packets from sockets: login, logout, status and user-list
 * events are posted to the handler thread, while heartbeats, relaying and message delivery run on
 * the calling thread. The user list in userManager, the sockets in socketManager and the queued
 * writes in writePool are shared by both paths, and several monitor events end in stopGroup, which
 * posts a stop command carrying an error code.
 */
package com.brivanix.sdk.connection;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmFspMsg;
import com.brivanix.sdk.api.DmHostInfo;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmSdkCommand;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWakeLock;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.brivanix.sdk.api.ExtendConfig;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Command;
import com.brivanix.sdk.task.HotspotConfigData;
import com.brivanix.sdk.task.HotspotSettings;
import com.brivanix.sdk.task.IPScanTask;
import com.brivanix.sdk.task.InitTask;
import com.brivanix.sdk.task.BuildSocketTask;
import com.brivanix.sdk.task.JoinHotspotTask;
import com.brivanix.sdk.task.JoinWlanTask;
import com.brivanix.sdk.task.LeaveHotspotTask;
import com.brivanix.sdk.task.PreStopTask;
import com.brivanix.sdk.task.RestoreTask;
import com.brivanix.sdk.task.SignalDispatcher;
import com.brivanix.sdk.task.StartHotspotTask;
import com.brivanix.sdk.task.StartWlanTask;
import com.brivanix.sdk.task.StopHotspotTask;
import com.brivanix.sdk.task.Task;
import com.brivanix.sdk.task.TaskResult;
import com.brivanix.sdk.task.TaskRunner;
import com.brivanix.sdk.task.TaskRunnerListener;
import com.brivanix.sdk.task.TaskSequence;
import com.brivanix.sdk.task.WaitSignalTask;
import com.brivanix.sdk.task.WifiJoinData;
import com.brivanix.sdk.task.WlanStopTask;
import com.brivanix.sdk.udp.UserListener;
import com.brivanix.sdk.udp.WlanManager;
import com.brivanix.sdk.wifidirect.WifiDirect;
import com.brivanix.sdk.wifidirect.WifiDirectJoinTask;
import com.brivanix.sdk.wifidirect.WifiDirectStartTask;
import com.brivanix.sdk.wifidirect.WifiDirectStopTask;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from the heartbeat, Wi-Fi, socket, WLAN, signal, task-runner and user listeners arrive
 * here, possibly on other threads. Most of them reach state through postMessage, but onPacket,
 * onSignal, onReset and onUserStateChanged also act directly on the calling thread.
 */
public class DmConnectionManager implements HeartBeatMonitor.HeartBeatListener,
        WifiStateMonitor.WifiStateListener, SocketListener, WlanController.Listener,
        SignalListener, TaskRunnerListener, UserListener
{
    private static final String TAG = "DmConnectionManager";
    /**
     * Message codes for postMessage. The 2000 group carries task, sequence, command and WLAN-user
     * events, and the 1000 group carries events raised by peers over sockets.
     */
    static final int MSG_CONNECT_TASK_DONE = 2000;
    static final int MSG_CONNECT_TASK_GROUP_DONE = 2001;
    static final int MSG_NEW_COMMAND = 2002;
    static final int MSG_WLAN_CONNECT_RES = 2004;

    static final int MSG_SESSION_UPDATE = 1001;
    static final int MSG_USER_ACCEPT = 1000;
    static final int MSG_USER_LOGOUT = 1004;
    static final int MSG_USER_STATUS = 1003;
    static final int MSG_PEER_DISCONNECT = 1002;

    /**
     * Guards signalLock and its commandId, because onSignal, onReset and cancelSignal may run on
     * different threads.
     */
    private Object stateLock = new Object();
    /**
     * Set by onSignal and tagged with the command id current at that moment. It is cleared by
     * onReset only when the ids match, and cancelSignal signals it.
     */
    private SignalLock signalLock;
    /**
     * The command being run or waiting to run. handleNewCommand replaces it even while the runner
     * is busy, and handleTaskGroupDone compares it with the finished sequence's command to decide
     * whether to dispatch it.
     */
    private Command currentCommand;
    /**
     * The host's address as seen by a client. It comes from the client socket's remote address, or
     * from the placeholder user in fake-user mode, and client sends and heartbeats go to it.
     */
    private String hostIp;
    /**
     * Own address. It is taken from the "local_ip" task extra, from the "to" field of a user-list
     * reply, or, for a hotspot host, derived from a login address in handleLogin.
     */
    private String localIp;
    /**
     * The acceptor started when a task result carries "server". releaseServer stops it and sets it
     * to null, both in populateTaskGroup and in shutdown.
     */
    private ServerAcceptor server;
    /**
     * True once a task result carries "server", and false when one carries "client" or after
     * shutdown. It decides whether messages go straight to a peer or through hostIp, and which
     * packet branches apply.
     */
    private boolean isHost;

    /**
     * Set from the "p2p_network" extra of a successful task and reset to null when the state
     * reaches IDLE.
     */
    public DmHostInfo hostInfo;
    /**
     * Hotspot settings from the "wifi_config" extra. Teardown of WIFI_START and WIFI_JOIN reads
     * its ssid, and RestoreTask and StartHotspotTask receive it.
     */
    private HotspotSettings wifiConfig;
    private SdkEventNotifier notifier;
    WifiStateMonitor wifiStateMonitor;
    public WifiDirect wifiDirect;
    /**
     * Set true when a server or client extra arrives. While false, onPacket, handleLogin and
     * handleSessionUpdate do nothing, and addConnection closes the socket it is given.
     */
    boolean isConnected;
    UserManager userManager;
    SocketManager socketManager;
    HeartBeatMonitor heartbeatManager;
    private WakeLockHolder wakeLockHolder;
    private HandlerThread handlerThread;
    private Handler handler;
    private Handler.Callback messageCallback;
    /**
     * Copied from each finished Task's state in handleTaskDone. It chooses the teardown in
     * populateTaskGroup and filters commands in isCommandAllowed and handleTaskGroupDone.
     */
    public DmConnectionState connectionState;
    /**
     * Created on first submit. While it is null, handleNewCommand treats the manager as idle.
     */
    private TaskRunner taskRunner;
    private MobileDataController mobileData;
    private SocketWritePool writePool;
    /**
     * The joined network's name from the "network_id" extra. LeaveHotspotTask receives it, and
     * handleDisconnect compares it with the current SSID; it is emptied when the state reaches
     * IDLE.
     */
    private String networkName;
    public DmSDKState sdkState;
    private WlanManager wlanManager;
    private SignalDispatcher signalDispatcher;
    /**
     * With previousCommandId, remembers the last state and id passed through setSdkState, so that
     * a repeated state for the same command is not notified twice.
     */
    private DmSDKState lastNotifiedState = DmSDKState.STATE_CANCEL;
    private int previousCommandId = -1;
    /**
     * Id of the command whose states are reported; 0 means none. The linking and starting commands
     * set it in handleNewCommand, and a STOPPED state resets it to 0.
     */
    private int currentCommandId = 0;
    private WlanController wlanController;
    /**
     * Previous SSID from the "last_id" extra, handed to StopHotspotTask and LeaveHotspotTask and
     * emptied on IDLE.
     */
    private String lastSsid;

    /**
     * Whether start has run. It is changed inside the synchronized startSdkInternal and stop.
     */
    private boolean started;

    /**
     * Every looper-bound helper shares the one handler thread's looper: the heartbeat monitor,
     * wlanManager, wlanController, wifiDirect and the handler. The write pool is enabled at once,
     * and the local user's profile is handed to wlanManager before wlanController is built.
     */
    public DmConnectionManager() {
        messageCallback = new ControlMessageHandler(this);
        connectionState = DmConnectionState.STATE_INIT;
        sdkState = DmSDKState.STATE_STOPPED;
        notifier = new SdkEventNotifier();
        mobileData = new MobileDataController();
        signalDispatcher = new SignalDispatcher();

        // The thread must be started here, before the getLooper calls that follow, so that a
        // looper exists to hand to the helpers.
        handlerThread = new HandlerThread("c_m_h_t");
        handlerThread.start();

        socketManager = new SocketManager();
        writePool = new SocketWritePool(socketManager);
        writePool.enable();
        isConnected = false;
        userManager = new UserManager();
        heartbeatManager = new HeartBeatMonitor(socketManager, handlerThread.getLooper(), this);
        wifiStateMonitor = new WifiStateMonitor(DmZapyaSDK.getContext(), this);
        wakeLockHolder = new WakeLockHolder();
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        wlanManager = new WlanManager(DmZapyaSDK.getContext(), handlerThread.getLooper(), this);
        wlanManager.setProfile(userManager.getLocalUser().getUserProfile());
        wlanController = new WlanController(DmZapyaSDK.getContext(), handlerThread.getLooper(), this);

        // Without P2P support wifiDirect stays null, and the two P2P command factories return null
        // in that same case.
        if (DmZapyaSDK.hasSupportP2p) {
            wifiDirect = new WifiDirect(handlerThread.getLooper());
        }

    }

    /**
     * On the handler thread, messageCallback.handleMessage is invoked directly, so the message is
     * handled before postMessage returns. For example, stopGroup called from handleLogout on that
     * thread reaches messageCallback before handleLogout goes on to notifyUserLogout. From any
     * other thread, the message is queued on handler.
     */
    private void postMessage(int what, Object param) {
        if (Thread.currentThread() == handlerThread) {
            // A plain Message is built because it is never queued; handler.obtainMessage is used
            // only for the queued path.
            Message msg = new Message();
            msg.what = what;
            msg.obj = param;
            messageCallback.handleMessage(msg);
        } else {
            Message msg = handler.obtainMessage(what, param);
            handler.sendMessage(msg);
        }

    }

    /**
     * A client's handling of the host's user-list reply. A granted reply replaces the whole list:
     * every previous user is reported removed in one batch, then each listed user except the local
     * one is added and reported. A refused reply posts a stop with the rejection code.
     */
    void handleSessionUpdate(ControlPacketFactory.UserListResponse result) {
        if (!isConnected) {
            return;
        }
        // The host reports the address it saw for this client. An empty value keeps the current
        // localIp, and a different one replaces it in the manager and in userManager.
        if (!TextUtils.isEmpty(result.to) && !TextUtils.equals(result.to, localIp)) {
            localIp = result.to;
            userManager.setLocalIp(localIp);
        }
        if (result.granted) {
            // The list is read before clearUsers so the batch notice names the users that were
            // present.
            List<DmUserHandle> removeList = userManager.getUsers();
            userManager.clearUsers();
            notifier.notifyUserUpdates(removeList, DmUserHandle.OP_REMOVE);

            for (DmUserHandle user : result.userList) {
                if (user.equals(userManager.getLocalUser())) {
                    continue;
                }
                user.setHost(TextUtils.equals(hostIp, user.getIpAddr()));
                userManager.addUser(user);
                notifier.notifyUserUpdate(user, DmUserHandle.OP_ADD);
            }

            // Once the real list has arrived, the placeholder route that handleTaskDone enabled
            // for the host's address is turned off.
            writePool.disableFakeCache(hostIp);

        } else {
            // On refusal the fake cache is disabled with a null address before the stop is posted.
            writePool.disableFakeCache(null);
            stopGroup(DmErrorCode.ERROR_EXCEEDED_REJECTED);
        }

    }

    /**
     * Keeps the acceptor so releaseServer can stop it later, and registers this manager to receive
     * its onAccept and onServerStopped calls.
     */
    private void startServer(ServerAcceptor server) {
        this.server = server;
        this.server.start(this);

    }

    /**
     * A client's handling of the host's notice about another member. Notices about the local user
     * are dropped. Any stored copy is removed first and re-added unless the notice is a removal,
     * so an update for a known user is reported as a removal followed by an add.
     */
    void handleUserStatus(UserProtocol user) {
        if (isHost) {
            return;
        }
        if (user.getUser().equals(userManager.getLocalUser())) {
            return;
        }

        DmUserHandle u = userManager.removeUser(user.getUser());
        if (u != null) {
            notifier.notifyUserUpdate(u, DmUserHandle.OP_REMOVE);
        }

        if (DmUserHandle.OP_REMOVE != user.getMethodCode()) {
            userManager.addUser(user.getUser());
            notifier.notifyUserUpdate(user.getUser(), DmUserHandle.OP_ADD);
        }

    }

    /**
     * Notifies only when a command id is tracked and either the id or the state differs from the
     * previous call. For example, command 7 reaching WIFI_STARTED in handleTaskDone notifies once,
     * and the later WIFI_STARTED from handleTaskGroupDone is suppressed. After STOPPED the id
     * becomes 0, so later states stay silent until a new linking or starting command.
     */
    private void setSdkState(DmSDKState state) {
        sdkState = state;
        if (currentCommandId != 0
                && (previousCommandId != currentCommandId || sdkState != lastNotifiedState)) {
            notifier.notifySdkStateChanged(currentCommandId, sdkState);
        }

        lastNotifiedState = state;
        previousCommandId = currentCommandId;
        if (sdkState == DmSDKState.STATE_STOPPED) {
            currentCommandId = 0;
        }
    }

    /**
     * A host's handling of a user packet. It may correct its own hotspot address, refuses the user
     * when the list is full, replaces any stale entry for the same user, replies with the current
     * list, and tells the other members about the newcomer.
     */
    void handleLogin(DmUserHandle user) {
        if (!isConnected) {
            return;
        }
        if (connectionState == DmConnectionState.STATE_WIFI_START) {
            String ip = user.getIpAddr();
            int sep = ip.lastIndexOf(".");
            // lastIndexOf returns -1 for an address with no dot, and that case skips the
            // derivation.
            if (sep > 0) {
                String host = ip.substring(0, sep) + ".1";
                if (!TextUtils.equals(host, localIp)) {
                    localIp = host;
                    LocalPrefs.getInstance().setLocalHostIp(localIp);
                    userManager.setLocalIp(localIp);
                }
            }
        }
        // A login is rejected with code 5 once the user count reaches PortConfig.getMaxUsers().
        if (userManager.getUserCount() >= PortConfig.getMaxUsers()) {
            // The limit is checked before a stale entry for the same user is removed, so even a
            // returning member is refused while the list is full.
            sendLoginReply(user.getIpAddr(), false, DmErrorCode.ERROR_EXCEEDED_REJECTED, null);
            return;
        }
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "handleLogin user count before remove :" + userManager.getUserCount());
            userManager.dumpUsers();
        }
        // removeUser returns the stored entry that matches the incoming user, so a device logging
        // in again gets its old entry, and the socket at its old address, dropped.
        DmUserHandle old = userManager.removeUser(user);
        if (old != null) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "handleLogin user count after remove :" + userManager.getUserCount());
                userManager.dumpUsers();
            }
            notifier.notifyUserUpdate(old, DmUserHandle.OP_REMOVE);

            SocketConnection socket = socketManager.removeSocket(old.getIpAddr());
            if (socket != null) {
                socket.close();
            }

            // The old entry takes the new address before the removal notice is sent.
            // sendUserStatus excludes that address, so the device that is logging in again is not
            // told about its own removal.
            old.setIpAddr(user.getIpAddr());

            sendUserStatus(old, DmUserHandle.OP_REMOVE);
        }
        // The reply list is read before the newcomer is added, and the local user is placed first.
        List<DmUserHandle> olist = userManager.getUsers();
        olist.add(0, userManager.getLocalUser());

        userManager.addUser(user);
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "handleLogin user count after add :" + userManager.getUserCount());
            userManager.dumpUsers();
        }
        // An accepted reply carries error code 0.
        sendLoginReply(user.getIpAddr(), true, 0, olist);

        notifier.notifyUserUpdate(user, DmUserHandle.OP_ADD);

        // The add notice goes to every socket except the newcomer's, which learns the list from
        // the reply.
        sendUserStatus(user, DmUserHandle.OP_ADD);

    }

    /**
     * A host broadcast of a UserProtocol status to every socket except the one at the user's
     * address. A client, or a host with no sockets, sends nothing.
     */
    private void sendUserStatus(DmUserHandle user, int status) {
        if (!isHost || socketManager.size() == 0) {
            return;
        }
        UserProtocol up = new UserProtocol(status);
        up.setUser(user);
        Packet p = ControlPacketFactory.createRawMessagePacket(up.toString());
        writePool.sendExcept(p, user.getIpAddr());
    }

    /**
     * Builds the user-list packet with the accept flag, error code and list, and addresses it to
     * ip. If JSON building fails, no reply is sent.
     */
    private void sendLoginReply(String ip, boolean isAccepted, int errorCode, List<DmUserHandle> removeList) {
        try {
            Packet p = ControlPacketFactory.createUserListPacket(isAccepted, errorCode, removeList, ip);
            writePool.send(p, ip);
        } catch (JSONException e) {
        }

    }

    /**
     * Acts only while the started flag is false, so command 6 is posted at most once until stop()
     * clears it. With postInit false the flag is set without posting anything.
     */
    private synchronized void startSdkInternal(boolean postInit) {
        if (!started) {
            if (postInit) {
                Command c = new Command(Command.COMMAND_INIT);
                postMessage(MSG_NEW_COMMAND, c);
            }
            started = true;
            notifier.notifySdkStarted();
        }
    }

    /**
     * INIT passes only from the INIT state, RESTORE from any state but INIT, and STOP from any
     * state but IDLE or INIT. Other commands always pass. This check is skipped for a command that
     * arrives while the runner is busy.
     */
    private boolean isCommandAllowed(Command command) {
        if (command.cmd == Command.COMMAND_INIT && connectionState != DmConnectionState.STATE_INIT) {
            return false;
        }
        if (command.cmd == Command.COMMAND_RESTORE && connectionState == DmConnectionState.STATE_INIT) {
            return false;
        }
        if (command.cmd == Command.COMMAND_STOP
                && (connectionState == DmConnectionState.STATE_IDLE || connectionState == DmConnectionState.STATE_INIT)) {
            return false;
        }
        return true;
    }

    /**
     * A host removes the user, closes its socket and tells the remaining members. A client treats
     * a logout from the host's address as the end of the session and ends it with the host-logout
     * code, and otherwise just removes that member. The logout notice to callbacks is sent in
     * every case, even when the user was unknown.
     */
    void handleLogout(DmUserHandle user) {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "logout " + user.getIpAddr());
        }
        if (isHost) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "handleLogout user count before remove :" + userManager.getUserCount());
                userManager.dumpUsers();
            }
            DmUserHandle old = userManager.removeUser(user);
            if (old != null) {

                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug(TAG, "handleLogout user count after remove :" + userManager.getUserCount());
                    userManager.dumpUsers();
                }
                notifier.notifyUserUpdate(old, DmUserHandle.OP_REMOVE);

                SocketConnection socket = socketManager.removeSocket(old.getIpAddr());
                if (socket != null) {
                    socket.close();
                }
                sendUserStatus(old, DmUserHandle.OP_REMOVE);
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug(TAG, "logout user remove");
                }
            }
            // A host of a WLAN group ends the group with code 0 when its last member leaves.
            if (connectionState == DmConnectionState.STATE_WLAN_START && userManager.getUserCount() == 0) {
                stopGroup(0);
            }

        } else {
            DmUserHandle stored = userManager.findUser(user);
            if (stored != null) {
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug(TAG, "host ip " + hostIp);
                    DebugLog.logDebug(TAG, "logout ip " + stored.getIpAddr());
                }
                // The host is recognized by comparing the stored user's address with hostIp.
                if (hostIp.equals(stored.getIpAddr())) {
                    if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug(TAG, "host logout");
                    }
                    stopGroup(DmErrorCode.ERROR_HOST_LOGOUT);
                } else {
                    if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug(TAG, "client logout");
                    }
                    userManager.removeUser(user);
                    notifier.notifyUserUpdate(stored, DmUserHandle.OP_REMOVE);
                }
            }
        }

        notifier.notifyUserLogout(user);

    }

    /**
     * Runs for each finished task. First it updates connectionState from a Task and applies that
     * state's side effects, then it reads the extras of a successful result. Because the state is
     * updated first, the extra handling below sees the new state, as the WLAN_START and P2P_START
     * checks under "server" require.
     */
    void handleTaskDone(BaseTask task)
    {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "task done :" + task.getName());
        }
        if (task.getResult().isSuccess()) {
            TaskResult res = task.getResult();
            // The extras are read by name and cast to the type this manager expects for each, so a
            // task must put an object of that type under the name.
            if (res.getExtra("p2p_network") != null) {
                hostInfo = (DmHostInfo) res.getExtra("p2p_network");
            }
        }
        if (task instanceof Task) {
            DmConnectionState oldState = connectionState;
            Task t = (Task) task;
            connectionState = t.getState();
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "task state :" + connectionState);
            }

            if (connectionState != oldState) {
                notifier.notifyConnectionStateChanged(oldState, connectionState);
            }
            // Entering INIT stops WLAN discovery, scanning and advertising and releases the wake
            // lock.
            if (connectionState == DmConnectionState.STATE_INIT) {
                wlanManager.stop();
                wlanController.stop();
                wlanManager.stopAdvertising();
                wakeLockHolder.release();
            } else if (connectionState == DmConnectionState.STATE_IDLE) {
                // clean up last connection
                networkName = "";
                // Entering IDLE clears the previous link's names and host info, restarts WLAN
                // discovery, resets the controller, clears the advertised group info and lets
                // mobile data resume.
                lastSsid = "";
                hostInfo = null;
                wlanManager.start();
                wlanManager.resume();
                wlanController.reset();
                wakeLockHolder.release();
                wlanManager.setGroupInfo("", 0);
                mobileData.resumeMobileData();
            } else {
                // Any connected or connecting state holds the wake lock. A hotspot host also
                // watches Wi-Fi state and suspends mobile data, and the P2P states watch it
                // together with wifiDirect.
                wakeLockHolder.acquire();
                if (connectionState == DmConnectionState.STATE_WIFI_START) {
                    wifiStateMonitor.register(null);
                    mobileData.suspendMobileData();
                    // The SDK state is raised only for a task of the current command; a task of a
                    // superseded command changes connectionState but not the reported state.
                    if (currentCommand == task.getCommand()) {
                        setSdkState(DmSDKState.STATE_WIFI_STARTED);
                    }
                } else if (connectionState == DmConnectionState.STATE_P2P_START
                        || connectionState == DmConnectionState.STATE_P2P_JOIN) {
                    wifiStateMonitor.register(wifiDirect);
                }
            }

        }
        if (task.getResult().isSuccess()) {
            TaskResult res = task.getResult();
            if (res.getExtra("wifi_config") != null) {
                wifiConfig = (HotspotSettings) res.getExtra("wifi_config");
            }
            if (res.getExtra("local_ip") != null) {
                localIp = (String) res.getExtra("local_ip");
                userManager.setLocalIp(localIp);
            }

            if (res.getExtra("server") != null) {
                // The "server" extra makes this device a host. A WLAN host with a known peer
                // advertises its address and server port, sends its user info to the peer, and
                // enables both login and response signals; a P2P host enables login signals only.
                isHost = true;
                ServerAcceptor server = (ServerAcceptor) res.getExtra("server");
                if (connectionState == DmConnectionState.STATE_WLAN_START && res.getExtra("peer_ip") != null) {
                    wlanManager.setGroupInfo(localIp, server.getPort());
                    wlanManager.sendUserInfo((String) res.getExtra("peer_ip"));
                    signalDispatcher.setLoginEnabled(true);
                    signalDispatcher.setResponseEnabled(true);
                } else if (connectionState == DmConnectionState.STATE_P2P_START) {
                    signalDispatcher.setLoginEnabled(true);
                }
                startServer(server);
                // The heartbeat monitor starts in host mode, and the flag set here lets onPacket
                // and handleLogin act.
                isConnected = true;
                heartbeatManager.start(true);
            }

            if (res.getExtra("client") != null) {
                // isConnected is set before addConnection, which would otherwise close the new
                // socket and return false.
                isConnected = true;
                isHost = false;
                SocketConnection socket = (SocketConnection) res.getExtra("client");
                addConnection(socket);
                hostIp = socket.getRemoteAddress();
                // Announces the local user to the host over the new socket. sendUserUpdate sends
                // nothing once isHost is true, so isHost is cleared first.
                sendUserUpdate(userManager.getLocalUser());

                heartbeatManager.start(false);
                if (connectionState == DmConnectionState.STATE_WLAN_JOIN) {
                    // A WLAN client advertises the host's address together with its own socket's
                    // local port.
                    wlanManager.setGroupInfo(hostIp, socket.getLocalPort());
                }
            }

            if (res.getExtra("last_id") != null) {
                lastSsid = (String) res.getExtra("last_id");
            }

            if (res.getExtra("network_id") != null) {
                if (currentCommand == task.getCommand()) {
                    // A result naming the joined network reports WIFI_LINKED at once, before the
                    // sequence finishes.
                    setSdkState(DmSDKState.STATE_WIFI_LINKED);
                }
                networkName = (String) res.getExtra("network_id");
                // With the fake-user option and a static-IP network, a placeholder user for the
                // host is added and its IP is routed through the writePool's fake cache.
                // handleSessionUpdate disables that cache.
                if (DmZapyaSDK.fakeUser) {
                    DmNetworkInfo network = (DmNetworkInfo) res.getExtra("network_inf");
                    if (network != null && DmZapyaSDK.isEnableClinetStaticIp() && network.isEnableStaticIp()) {
                        DmUserHandle fake = userManager.addFakeUser(network.getDisplayName(), network.getOsType());
                        hostIp = fake.getIpAddr();
                        writePool.enableFakeCache(fake.getIpAddr());
                        notifier.notifyUserUpdate(fake, DmUserHandle.OP_ADD);
                    }
                }

            }
        }

    }

    /**
     * Queues or starts a command. A STOP is dropped while a RESTORE is current. With no runner or
     * an idle runner the command is checked and dispatched at once. With a busy runner the running
     * sequence is cancelled (except when the new command is INIT) and the command just waits,
     * becoming the currentCommand that handleTaskGroupDone dispatches later.
     */
    void handleNewCommand(Command cmd) {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "handleNewCommand " + cmd.cmd);
        }
        if (currentCommand != null && currentCommand.cmd == Command.COMMAND_RESTORE && cmd.cmd == Command.COMMAND_STOP) {
            return;
        }
        if (taskRunner == null) {
            if (!isCommandAllowed(cmd)) {
                return;
            }
            currentCommand = cmd;
            dispatchCommand();
        } else if (!taskRunner.isIdle()) {
            if (cmd.cmd != Command.COMMAND_INIT) {
                taskRunner.cancelCurrent();
            }

            currentCommand = cmd;
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "handleNewCommand wait ");
            }
        } else {
            if (!isCommandAllowed(cmd)) {
                return;
            }
            currentCommand = cmd;
            dispatchCommand();
        }

        // Every path that reaches this point has set currentCommand to cmd. A linking or starting
        // command first reports CANCEL for the previously tracked id, then takes over the id and
        // reports its first state.
        if (currentCommand.cmd == Command.COMMAND_START_GROUP) {
            cancelPendingCommand();
            currentCommandId = currentCommand.id;
            setSdkState(DmSDKState.STATE_WIFI_STARTING);
        } else if (currentCommand.cmd == Command.COMMAND_LINK_WIFI) {
            cancelPendingCommand();
            currentCommandId = currentCommand.id;
            setSdkState(DmSDKState.STATE_WIFI_LINKING);
        } else if (currentCommand.cmd == Command.COMMAND_LINK_WLAN) {
            cancelPendingCommand();
            currentCommandId = currentCommand.id;
            setSdkState(DmSDKState.STATE_WLAN_LINKING);
        } else if (currentCommand.cmd == Command.COMMAND_LINK_P2P) {
            cancelPendingCommand();
            currentCommandId = currentCommand.id;
            setSdkState(DmSDKState.STATE_P2P_LINKING);
        } else if (currentCommand.cmd == Command.COMMAND_P2P_START) {
            cancelPendingCommand();
            currentCommandId = currentCommand.id;
            setSdkState(DmSDKState.STATE_P2P_STARTING);
        } else if (currentCommand.cmd == Command.COMMAND_STOP || currentCommand.cmd == Command.COMMAND_RESTORE) {
            setSdkState(DmSDKState.STATE_STOPPED);
        }

    }

    /**
     * The runner is created and started on first use with this manager as its listener; each later
     * sequence is handed over through setQueue.
     */
    private void submitTaskGroup(TaskSequence group) {

        if (taskRunner == null) {
            taskRunner = new TaskRunner(this);
            taskRunner.start();
        }
        taskRunner.setQueue(group);
    }

    /**
     * A host sends directly to the peer. A client sends to the host with the peer's address
     * written into the packet, leaving the host to pass it on.
     */
    private void sendUserMessage(String s, String peer) {
        Packet p = ControlPacketFactory.createMessagePacket(s);
        if (isHost) {
            writePool.send(p, peer);
        } else {
            p.setAddressFromString(peer);
            writePool.send(p, hostIp);
        }

    }

    /**
     * Clients only: sends the user packet to hostIp.
     */
    private void sendUserUpdate(DmUserHandle user) {
        if (isHost) {
            return;
        }
        Packet s = ControlPacketFactory.createUserPacket(user);
        writePool.send(s, hostIp);
    }

    /**
     * A device that is not idle refuses the inviting WLAN user right away through sendProfile with
     * accept false; an idle one passes the invitation to callbacks.
     */
    void handleWlanUser(DmWlanUser user) {
        if (connectionState != DmConnectionState.STATE_IDLE) {
            wlanManager.sendProfile(user.ip, false, 0);
            return;
        }
        notifier.notifyInviteRequest(user);
    }

    /**
     * Builds the teardown of the current connection, so every dispatched sequence first leaves the
     * old link. INIT gets only an InitTask, and IDLE has nothing to undo. The server acceptor is
     * released right away, not as a task. In WIFI_START and WIFI_JOIN, wifiConfig must already be
     * set, as its ssid is read here.
     */
    private void populateTaskGroup(TaskSequence group) {
        if (connectionState == DmConnectionState.STATE_INIT) {
            group.addTask(new InitTask());
            return;
        }
        if (connectionState == DmConnectionState.STATE_IDLE) {
            return;
        }
        // The acceptor is stopped at build time, before any teardown task runs.
        releaseServer();
        SessionTimeoutCallback callback = new SessionTimeoutCallback(this);
        group.addTask(new PreStopTask(callback));
        if (connectionState == DmConnectionState.STATE_WIFI_START) {
            // The first argument tells StopHotspotTask whether members are still connected.
            group.addTask(new StopHotspotTask(userManager.getUserCount() > 0, lastSsid, wifiConfig.ssid, wifiConfig));
        } else if (connectionState == DmConnectionState.STATE_WIFI_JOIN) {
            group.addTask(new LeaveHotspotTask(networkName, lastSsid, wifiConfig.ssid));
        } else if (connectionState == DmConnectionState.STATE_WLAN_START ||
                connectionState == DmConnectionState.STATE_WLAN_JOIN) {
            group.addTask(new WlanStopTask());
        } else if (connectionState == DmConnectionState.STATE_P2P_JOIN ||
                connectionState == DmConnectionState.STATE_P2P_START) {
            group.addTask(new WifiDirectStopTask(wifiDirect));
        }
    }

    /**
     * Registers a socket and sets this manager as its listener. A socket already registered for
     * the same remote address is marked disconnected, so its later close is skipped by
     * handleDisconnect. Any user at that address is removed and the other members are told, and
     * queued writes for the address are dropped before the new socket is added.
     */
    private boolean addConnection(SocketConnection conn)
    {
        if (!isConnected) {
            conn.close();
            return false;
        }
        SocketConnection old = socketManager.removeSocket(conn.getRemoteAddress());
        if (old != null) {
            old.markDisconnected();
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "addConnection Duplicate :" + conn.getRemoteAddress());
            }
        }
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "addConnection before remove");
            userManager.dumpUsers();
        }
        DmUserHandle oldUser = userManager.removeByIp(conn.getRemoteAddress());
        if (oldUser != null) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "addConnection Duplicate user :" +
                        oldUser.getUserProfile().getDisplayName());
                userManager.dumpUsers();
            }
            notifier.notifyUserUpdate(oldUser, DmUserHandle.OP_REMOVE);
            sendUserStatus(oldUser, DmUserHandle.OP_REMOVE);
        }
        writePool.cancelAddress(conn.getRemoteAddress());

        socketManager.addSocket(conn);
        conn.setListener(this);
        return true;
    }

    /**
     * Sockets already marked disconnected, such as those replaced in addConnection, are ignored. A
     * host removes the user at that address and tells the others, and a WLAN host ends its group
     * when none remain; on a client, any lost socket ends the session.
     */
    void handleDisconnect(SocketConnection clientSocket)
    {
        if (clientSocket.isDisconnected()) {
            return;
        }
        if (isHost) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "handleDisconnect user count before remove :" + userManager.getUserCount());
                userManager.dumpUsers();
            }
            DmUserHandle user = userManager.removeByIp(clientSocket.getRemoteAddress());
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "handleDisconnect user count after remove :" + userManager.getUserCount());
                userManager.dumpUsers();
            }
            if (user != null) {
                notifier.notifyUserUpdate(user, DmUserHandle.OP_REMOVE);
                sendUserStatus(user, DmUserHandle.OP_REMOVE);
            }
            if (connectionState == DmConnectionState.STATE_WLAN_START && userManager.getUserCount() == 0) {
                // wlan group dismiss
                stopGroup(0);
            }
        } else {
            if (connectionState == DmConnectionState.STATE_WIFI_JOIN) {
                WifiInfo info = DmZapyaSDK.wifiManager().getConnectionInfo();
                if (info != null && TextUtils.equals(networkName, WifiUtils.getSsid(info))
                        && info.getSupplicantState() == SupplicantState.COMPLETED) {
                    String ip = WifiUtils.getWifiIpAddress();
                    if (!TextUtils.isEmpty(ip) &&
                            !TextUtils.isEmpty(localIp)
                            && !TextUtils.equals(ip, localIp)) {
                        LocalPrefs.getInstance().setStaticIpFlag(false);
                        if (DmZapyaSDK.debugMode) {
                            DebugLog.logError(TAG, "static ip is disable " + ip + " assign " + localIp);
                        }
                    }
                }
            }
            stopGroup(DmErrorCode.ERROR_SOCKET_BROKEN);
        }

    }

    /**
     * Called when a sequence ends. If the sequence belongs to the current command, its outcome is
     * handled. Otherwise a waiting INIT adopts the sequence's command once the state has left
     * INIT, a waiting RESTORE that finds INIT, or a waiting STOP that finds IDLE or INIT, just
     * reports STOPPED, and any other waiting command is dispatched now.
     */
    void handleTaskGroupDone(TaskSequence group)
    {
        taskRunner.removeQueue(group);
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "handleTaskGroupDone task command " + group.getCommand().cmd);
            DebugLog.logDebug(TAG, "handleTaskGroupDone current cmd " + currentCommand.cmd);
            DebugLog.logDebug(TAG, "handleTaskGroupDone mConnState " + connectionState);
        }
        boolean handled = false;
        if (currentCommand.equals(group.getCommand())) {
            handled = true;
        } else {
            if (currentCommand.cmd == Command.COMMAND_INIT) {
                if (connectionState != DmConnectionState.STATE_INIT) {
                    currentCommand = group.getCommand();
                    handled = true;
                }
            } else if (currentCommand.cmd == Command.COMMAND_RESTORE) {
                if (connectionState == DmConnectionState.STATE_INIT) {
                    setSdkState(DmSDKState.STATE_STOPPED);
                    return;
                }
            } else if (currentCommand.cmd == Command.COMMAND_STOP) {
                if (connectionState == DmConnectionState.STATE_IDLE ||
                        connectionState == DmConnectionState.STATE_INIT) {
                    // A waiting STOP reports an error only when it carried a code and the finished
                    // sequence also failed with one.
                    if (currentCommand.dataAsInt() != 0 && group.getErrorCode() != 0)
                    {
                        notifier.notifyError(group.getErrorCode());
                    }
                    setSdkState(DmSDKState.STATE_STOPPED);
                    return;
                }
            }

        }

        if (!handled) {

            dispatchCommand();
            return;
        }
        // On failure, the current task's extras may turn the failure into a new attempt. Otherwise
        // the link is stopped with the sequence's error code, or, when nothing is left to undo,
        // the error is reported and STOPPED is set.
        if (!group.getResult().isSuccess()) {
            BaseTask ct = group.getCurrentTask();
            if (ct != null) {
                TaskResult result = ct.getResult();
                // A WLAN user with a group address turns the command into LINK_WLAN in place,
                // keeping the same object and id, and dispatches a join to that group.
                if (result.getExtra("wlan_user") != null) {
                    DmWlanUser user = (DmWlanUser) result.getExtra("wlan_user");
                    if (user != null && !TextUtils.isEmpty(user.groupIp)) {
                        createLinkWlanCommand(user);
                        currentCommand.cmd = Command.COMMAND_LINK_WLAN;
                        currentCommand.data = user;
                        dispatchCommand();
                        return;
                    }
                } else {
                    if (currentCommand.cmd == Command.COMMAND_START_GROUP) {
                        // START_GROUP and P2P_START get one retry when the task asks for a
                        // restart. For example, the first failure raises retryCount from 0 to 1
                        // and re-dispatches, and a second failure falls through to stopGroup.
                        if (currentCommand.retryCount == 0 && result.getExtra("restart_hs") != null) {
                            currentCommand.retryCount++;
                            dispatchCommand();
                            if (DmZapyaSDK.debugMode) {
                                DebugLog.logWarn(TAG, "restart hotspot");
                            }
                            return;
                        }
                    } else if (currentCommand.cmd == Command.COMMAND_P2P_START) {
                        if (currentCommand.retryCount == 0 && result.getExtra("restart_hs") != null) {
                            currentCommand.retryCount++;
                            dispatchCommand();
                            if (DmZapyaSDK.debugMode) {
                                DebugLog.logWarn(TAG, "restart p2p group");
                            }
                            return;
                        }
                    } else if (currentCommand.cmd == Command.COMMAND_LINK_WIFI) {
                        // LINK_WIFI retries once, and only when it used a static IP, switching the
                        // join data to DHCP before dispatching again.
                        if (currentCommand.retryCount == 0 && currentCommand.joinWifiData().useStaticIp &&
                                result.getExtra("restart_hs") != null) {
                            currentCommand.retryCount++;
                            currentCommand.joinWifiData().useStaticIp = false;
                            dispatchCommand();
                            if (DmZapyaSDK.debugMode) {
                                DebugLog.logWarn(TAG, "join wifi with dhcp");
                            }
                            return;
                        }
                    }
                }

            }
            if (connectionState != DmConnectionState.STATE_IDLE && connectionState != DmConnectionState.STATE_INIT) {
                // The stop posted here carries the code, which the success branch below reports
                // once the teardown sequence completes.
                stopGroup(group.getErrorCode());
            } else {
                if (group.getErrorCode() != 0) {
                    notifier.notifyError(group.getErrorCode());
                }
                setSdkState(DmSDKState.STATE_STOPPED);
            }
        } else {
            // A successful STOP that carried a nonzero code reports that code as an error, as a
            // stop raised by stopGroup does.
            if (currentCommand.cmd == Command.COMMAND_STOP && currentCommand.dataAsInt() != 0) {
                notifier.notifyError(currentCommand.dataAsInt());
            }
            if (currentCommand.cmd == Command.COMMAND_START_GROUP) {
                setSdkState(DmSDKState.STATE_WIFI_STARTED);
            } else if (currentCommand.cmd == Command.COMMAND_LINK_WIFI) {
                setSdkState(DmSDKState.STATE_WIFI_LINKED);
            } else if (currentCommand.cmd == Command.COMMAND_LINK_WLAN) {
                setSdkState(DmSDKState.STATE_WLAN_LINKED);
            } else if (currentCommand.cmd == Command.COMMAND_LINK_P2P) {
                setSdkState(DmSDKState.STATE_P2P_LINKED);
            } else if (currentCommand.cmd == Command.COMMAND_P2P_START) {
                setSdkState(DmSDKState.STATE_P2P_STARTED);
            } else {
                setSdkState(DmSDKState.STATE_STOPPED);
            }

        }

    }

    /**
     * Posts a STOP carrying errorCode as its data, and a nonzero code is later reported through
     * notifyError. On the handler thread the command reaches messageCallback before stopGroup
     * returns.
     */
    private void stopGroup(int errorCode) {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logStackTrace(TAG, "stopGroup,reason-" + errorCode);
        }
        Command command = new Command(Command.COMMAND_STOP);
        command.data = new Integer(errorCode);
        postMessage(MSG_NEW_COMMAND, command);
    }

    /**
     * Compares with localIp and returns false for a null destination.
     */
    private boolean isLocalIp(String destination) {
        if (destination != null) {
            return destination.equals(localIp);
        }
        return false;
    }

    private void releaseServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Clears the role and addresses, stops the acceptor, closes every socket, resets the write
     * pool, and reports every user as removed in one batch before clearing the local address.
     */
    final void shutdown() {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "shutdown");
        }
        isHost = false;
        hostIp = "";
        localIp = "";
        releaseServer();

        socketManager.closeAll();

        writePool.reset();

        List<DmUserHandle> removeList = userManager.getUsers();

        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "shutdown before clear user count " + removeList.size());
        }
        userManager.clearUsers();
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "shutdown after clear user count" + userManager.getUserCount());
            userManager.dumpUsers();
        }

        userManager.setLocalIp("");
        notifier.notifyUserUpdates(removeList, DmUserHandle.OP_REMOVE);

    }

    /**
     * Clients only: sends the confirm-login packet to the host; if JSON building fails, it is
     * skipped.
     */
    private void sendUserList() {
        if (isHost) {
            return;
        }
        try {
            Packet p = ControlPacketFactory.createConfirmLoginPacket();
            writePool.send(p, hostIp);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends a logout packet for the local user. A host first drops all queued writes and sends it
     * with a null address; a client drops only writes queued for the host. Any exception means
     * nothing is sent.
     */
    final void sendSelfProfile() {
        try {
            Packet p = ControlPacketFactory.createLogoutPacket(userManager.getLocalUser());
            if (isHost) {
                writePool.reset();
                p.setAddressFromString(null);
                writePool.send(p, null);
            } else {
                writePool.cancelAddress(hostIp);
                writePool.send(p, hostIp);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Tells callbacks the tracked command was cancelled. lastNotifiedState is left unchanged, so
     * the new command's first state is still notified because its id differs.
     */
    private void cancelPendingCommand() {
        if (currentCommandId != 0) {
            notifier.notifySdkStateChanged(currentCommandId, DmSDKState.STATE_CANCEL);
        }
    }

    /**
     * Each connecting branch submits teardown followed by connect. Hotspot commands stop
     * wlanManager, while WLAN and P2P commands only suspend it.
     */
    private void dispatchCommand()
    {
        if (currentCommand.cmd == Command.COMMAND_START_GROUP) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);

            // The hotspot is started with the current wifiConfig as restore info, followed by an
            // IPScanTask.
            group.addTask(new StartHotspotTask(userManager.getLocalDisplayName(),
                    (HotspotConfigData) currentCommand.data, this).setRestoreInfo(wifiConfig));

            group.addTask(new IPScanTask(0));

            submitTaskGroup(group);
            wlanManager.stop();
            wlanController.resume();

        } else if (currentCommand.cmd == Command.COMMAND_LINK_WIFI) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);

            // Both tasks get the same WifiJoinData object, so the change to useStaticIp made in
            // handleTaskGroupDone affects both on retry.
            group.addTask(new JoinHotspotTask((WifiJoinData) currentCommand.data));

            group.addTask(new BuildSocketTask((WifiJoinData) currentCommand.data));

            submitTaskGroup(group);
            wlanManager.stop();
            wlanController.resume();

        } else if (currentCommand.cmd == Command.COMMAND_STOP) {
            // STOP consists of teardown alone, and from IDLE it has no tasks.
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);
            submitTaskGroup(group);
        } else if (currentCommand.cmd == Command.COMMAND_LINK_WLAN) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);
            DmWlanUser user = (DmWlanUser) currentCommand.data;
            // A user with a group IP already leads a group, so it is joined directly. Otherwise
            // this device starts the group and waits for the peer's signal, which signalDispatcher
            // delivers to the wait task.
            if (!TextUtils.isEmpty(user.groupIp)) {
                group.addTask(new JoinWlanTask(user.groupIp, user.grpCmsPort));
            } else {
                WaitSignalTask waitSignalTask = new WaitSignalTask(user);
                group.addTask(new StartWlanTask(user));
                group.addTask(waitSignalTask);
                signalDispatcher.setListener(waitSignalTask);
            }

            submitTaskGroup(group);
            wlanController.resume();
            wlanManager.suspend();

        } else if (currentCommand.cmd == Command.COMMAND_INIT) {
            // INIT gets no teardown, only its InitTask.
            TaskSequence group = new TaskSequence(currentCommand);
            group.addTask(new InitTask());
            submitTaskGroup(group);
        } else if (currentCommand.cmd == Command.COMMAND_RESTORE) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);

            // Restore runs after teardown with the saved hotspot settings.
            group.addTask(new RestoreTask(wifiConfig));
            submitTaskGroup(group);
        } else if (currentCommand.cmd == Command.COMMAND_P2P_START) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);
            group.addTask(new WifiDirectStartTask(wifiDirect, userManager.getLocalDisplayName(), (ExtendConfig) currentCommand.data, false));
            submitTaskGroup(group);
            wlanController.resume();
            wlanManager.suspend();
        } else if (currentCommand.cmd == Command.COMMAND_LINK_P2P) {
            TaskSequence group = new TaskSequence(currentCommand);
            populateTaskGroup(group);
            group.addTask(new WifiDirectJoinTask(wifiDirect, userManager.getLocalDisplayName(), (DmNetworkInfo) currentCommand.data));
            submitTaskGroup(group);
            wlanController.resume();
            wlanManager.suspend();
        }

    }

    /**
     * Adds a DmZapyaSDK callback that gets notified of SDK events.
     *
     * @param callback The callback to be added
     */
    public void addCallback(DmZapyaSDKCallback callback) {
        notifier.addCallback(callback);
    }

    /**
     * Removes a DmZapyaSDK callback that was added by
     * {@link #addCallback(com.brivanix.sdk.api.DmZapyaSDKCallback)}.
     *
     * @param callback The callback to be removed
     */
    public void removeCallback(DmZapyaSDKCallback callback) {
        notifier.removeCallback(callback);
    }

    public synchronized void stop() {
        // Acts only while the started flag is set. It clears the flag, posts command 5 and
        // notifies, then drops every callback, so later events reach only callbacks added
        // afterwards.
        if (started) {
            started = false;
            postMessage(MSG_NEW_COMMAND, new Command(Command.COMMAND_RESTORE));
            notifier.notifySdkStopped();
            notifier.clearCallbacks();
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "sdk stop");
            }
        }
    }

    /**
     * Posts INIT through startSdkInternal, which does nothing once the started flag is set.
     */
    public void start() {
        startSdkInternal(true);
    }

    public void sendCommand(DmSdkCommand command) {
        // Sets the started flag without posting command 6, so a later start() does nothing until
        // stop().
        if (!started) {
            startSdkInternal(false);
        }
        postMessage(MSG_NEW_COMMAND, command);
    }

    /**
     * StartHotspotTask reads the data as HotspotConfigData, which this factory provides.
     */
    public DmSdkCommand createStartWifiCommand(String passphrase, boolean plainName, ExtendConfig config)
    {
        DmSdkCommand command = new DmSdkCommand(Command.COMMAND_START_GROUP);
        command.data = new HotspotConfigData(passphrase, plainName, config);
        return command;
    }

    /**
     * Whether to use a static IP is fixed when the command is created; a failed join may turn it
     * off for the retry.
     */
    public DmSdkCommand createLinkWifiCommand(DmNetworkInfo network, String password) {
        DmSdkCommand command = new DmSdkCommand(Command.COMMAND_LINK_WIFI);
        command.data = new WifiJoinData(network, password, DmZapyaSDK.isEnableClinetStaticIp());
        return command;
    }

    public DmSdkCommand createLinkWlanCommand(DmWlanUser user) {
        DmSdkCommand command = new DmSdkCommand(Command.COMMAND_LINK_WLAN);
        command.data = user;
        return command;
    }

    @Override
    public void onUserAdded(DmWlanUser user) {
        // Posted as MSG_WLAN_CONNECT_RES for handling on the handler thread.
        postMessage(MSG_WLAN_CONNECT_RES, user);
    }

    public void stopScan() {
        wlanController.stop();
    }

    @Override
    public void onUserStateChanged(DmWlanUser user, boolean accepted) {
        // Goes to signalDispatcher on the calling thread, with no post.
        signalDispatcher.dispatchResponse(user, accepted);
    }

    @Override
    public void onUserListChanged(List<DmWlanUser> users) {
        notifier.notifyWlanUserUpdate(users);
    }

    public DmSdkCommand createP2pGroupCommand(ExtendConfig config)
    {
        // Returns null without P2P support, the same case in which wifiDirect stays null.
        if (DmZapyaSDK.hasSupportP2p) {
            DmSdkCommand command = new DmSdkCommand(Command.COMMAND_P2P_START);
            command.data = config;
            return command;
        }
        return null;
    }

    /**
     * Returns null without P2P support, the case in which wifiDirect is null.
     */
    public DmSdkCommand createJoinP2pCommand(DmNetworkInfo networkInfo)
    {
        if (DmZapyaSDK.hasSupportP2p) {
            DmSdkCommand command = new DmSdkCommand(Command.COMMAND_LINK_P2P);
            command.data = networkInfo;
            return command;
        }
        return null;
    }

    public void setWakeLock(DmWakeLock wakeLock) {
        // The holder acquires it for connecting states and releases it on IDLE and INIT in
        // handleTaskDone.
        wakeLockHolder.setWakeLock(wakeLock);
    }

    public void setAvatar(String avatar) {
        userManager.getLocalUser().setAvatar(avatar);
    }

    public void startScan(int mode)
    {
        // the SDK is started first if it is not running yet
        if (!started) {
            start();
        }
        // Stopped again by stopScan, by the INIT state, or reset by the IDLE state.
        wlanController.start(mode);
    }

    public void setAvatarEtag(String etag) {
        userManager.getLocalUser().setAvatarEtag(etag);
    }


    public void setZapyaUserId(String uid) {
        userManager.getLocalUser().setZapyaUserId(uid);
    }

    public void startAdvertising(){
        wlanManager.startAdvertising();
    }

    public void stopAdvertising() {
        wlanManager.stopAdvertising();
    }

    /**
     * Handles one control packet from peerAddr on the calling thread, chosen by packet type, and
     * does nothing while not connected. Any exception while parsing or sending ends handling of
     * that packet.
     */
    @Override
    public void onPacket(Packet packet, String peerAddr) {
        if (!isConnected) {
            return;
        }
        try {
            // A user packet. Its address is replaced by the socket's peer address, so the stored
            // IP matches the socket it came from. Login listeners are then told and the user is
            // posted for the handler thread.
            if (packet.getType() == 5) {
                DmUserHandle user = ControlPacketFactory.parseUserPacket(packet);
                if (!peerAddr.equals(user.getIpAddr())) {
                    user.setIpAddr(peerAddr);
                }
                signalDispatcher.dispatchLogin(user);
                postMessage(MSG_USER_ACCEPT, user);
            } else if (packet.getType() == 10) {
                ControlPacketFactory.ParsedCommand cmd = ControlPacketFactory.parseCommand(packet);
                if ("Logout".equals(cmd.command)) {
                    // A host drops a logout for a known user whose stored address differs from the
                    // sender's. Otherwise the logout is posted, and a host relays the same packet
                    // to every other socket.
                    if (isHost) {
                        DmUserHandle stored = userManager.findUser(cmd.user);
                        if (stored != null && !peerAddr.equals(stored.getIpAddr())) {
                            return;
                        }
                    }
                    postMessage(MSG_USER_LOGOUT, cmd.user);
                    if (isHost) {
                        writePool.sendExcept(packet, peerAddr);
                    }
                } else if ("ClientHeartBeat".equals(cmd.command)) {
                    if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug(TAG, "recv client hb " + peerAddr);
                    }
                    try {
                        // A host answers a client heartbeat with its own and resets the monitor's
                        // record for that peer; a client resets its miss count when the host
                        // answers.
                        Packet s = ControlPacketFactory.createHostHeartBeatPacket(
                                userManager.getLocalUser());
                        writePool.send(s, peerAddr);
                    } catch (JSONException e) {
                    }

                    heartbeatManager.resetPeer(peerAddr);
                } else if ("HostHeartBeat".equals(cmd.command)) {
                    if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug(TAG, "recv host hb " + peerAddr);
                    }
                    heartbeatManager.resetMissCount();
                } else if ("EvictMember".equals(cmd.command)) {
                    // An eviction ends the session on clients only.
                    if (!isHost) {
                        stopGroup(DmErrorCode.ERROR_EVICTED);
                    }
                } else if ("ConfirmLogin".equals(cmd.command)) {

                }
            } else if (packet.getType() == 4) {
                // Type 4 status notices are handled only on clients, and only when they parse as
                // UserProtocol.
                if (!isHost) {
                    ProtocolMessage notify = ControlPacketFactory.parseNotification(packet);
                    if (notify instanceof UserProtocol) {
                        postMessage(MSG_USER_STATUS, notify);
                    }
                }
            } else if (packet.getType() == 7) {
                ProtocolMessage msg = ControlPacketFactory.parseNotification(packet);
                if (msg.isValidMessage()) {
                    if (msg instanceof UserProtocol) {
                        UserProtocol up = (UserProtocol) msg;
                        // A host relays a user notice to the other sockets. If updateIp with the
                        // sender's address fails, the original packet goes out re-typed as 4;
                        // otherwise a freshly serialized raw message goes out. Clients ignore this
                        // branch.
                        if (isHost) {
                            boolean success = up.updateIp(peerAddr);
                            if (!success) {
                                packet.setType(4);
                                writePool.sendExcept(packet, peerAddr);
                            } else {
                                Packet notify = ControlPacketFactory.createRawMessagePacket(up
                                        .packetize());
                                writePool.sendExcept(notify, peerAddr);
                            }

                        }

                    } else if (msg instanceof DmFspMsg) {
                        DmFspMsg fspMessage = (DmFspMsg) msg;
                        if (DmZapyaSDK.debugMode) {
                            DebugLog.logDebug(TAG,
                                    "fsp Destination = " + fspMessage.getEnvelopeDestination());
                            DebugLog.logDebug(TAG, "fsp local ip = " + localIp);
                            DebugLog.logDebug(TAG, "fsp mIsHost = " + isHost);
                            DebugLog.logDebug(TAG, "fsp method = " + fspMessage.getMethod());
                            DebugLog.logDebug(TAG, "fsp content = " + fspMessage.getContents());
                        }
                        // A host forwards a message whose envelope names another address. A
                        // client, or a host named as destination, consumes it: an invite becomes a
                        // push-files notice and a message with a JSON body becomes a message
                        // notice.
                        if (!isLocalIp(fspMessage.getEnvelopeDestination()) && isHost) {
                            writePool.send(packet, fspMessage.getEnvelopeDestination());
                        } else {
                            if (DmFspMsg.METHOD_INVITE.equals(fspMessage.getMethod())) {
                                notifier.notifyPushFiles(fspMessage.getContents());
                            } else if (DmFspMsg.METHOD_MESSAGE.equals(fspMessage.getMethod())) {
                                JSONObject jo = fspMessage.getContent();
                                if (jo != null) {
                                    notifier.notifyMessage(jo);
                                }
                            }
                        }
                    }
                }
            } else if (packet.getType() == 11) {
                String text;
                if (isHost) {
                    if (packet.getAddress() != 0 && !isLocalIp(packet.getAddressString())) {
                        String dest = packet.getAddressString();
                        packet.setAddressFromString(peerAddr);
                        writePool.send(packet, dest);
                        return;
                    } else {
                        text = ControlPacketFactory.parseRawMessage(packet);
                        notifier.notifyRawMessage(text, peerAddr);
                    }
                } else {
                    text = ControlPacketFactory.parseRawMessage(packet);
                    String from = null;
                    if (packet.getAddress() != 0) {
                        from = packet.getAddressString();
                    } else {
                        from = peerAddr;
                    }
                    notifier.notifyRawMessage(text, from);
                }
            } else if (packet.getType() == 2 || packet.getType() == 1) {
                // Types 1 and 2 at priority 5 are parsed as a user-list reply and posted; a
                // granted one is confirmed to the host at once from this thread.
                if (packet.getPriority() == 5) {
                    ControlPacketFactory.UserListResponse list = ControlPacketFactory
                            .parseUserListResponse(
                                    packet);
                    postMessage(MSG_SESSION_UPDATE, list);
                    if (list.granted) {
                        sendUserList();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSocketClosed(SocketConnection peer) {
        writePool.cancelAddress(peer.getRemoteAddress());
        socketManager.removeSocketObject(peer);
        postMessage(MSG_PEER_DISCONNECT, peer);
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "socket disconnect " + peer.getRemoteAddress());
        }
    }

    @Override
    public void onSignal(SignalLock lock) {
        synchronized (stateLock) {
            // The lock takes the current command id under stateLock so that onReset and
            // cancelSignal can match it later.
            signalLock = lock;
            lock.commandId = currentCommandId;
        }
        notifier.notifyManualModeApStart(currentCommandId);
    }

    @Override
    public void onReset(SignalLock lock) {
        synchronized (stateLock) {
            // Only a reset for the stored lock clears it, so a late reset of an older lock leaves
            // a newer one in place; the end notice is sent either way.
            if (signalLock != null && lock.commandId == signalLock.commandId) {
                signalLock = null;
            }
        }
        notifier.notifyManualModeApEnd(lock.commandId, lock.result);
    }

    public void cancelSignal(int commandId) {
        synchronized (stateLock) {
            // Signals only when the id matches the stored lock, so a stale id has no effect.
            if (signalLock != null && commandId == signalLock.commandId) {
                signalLock.signal();
            }
        }
    }

    @Override
    public void onTaskDone(BaseTask task) {
        // Signal-listening tasks reset the dispatcher on the runner's thread before the completion
        // is posted.
        if (task instanceof com.brivanix.sdk.task.SignalListener) {
            signalDispatcher.reset();
        }
        postMessage(MSG_CONNECT_TASK_DONE, task);
    }

    @Override
    public void onQueueDone(TaskSequence group) {
        postMessage(MSG_CONNECT_TASK_GROUP_DONE, group);
    }

    @Override
    public void onAccept(SocketChannel channel) {
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug(TAG, "new socket incoming");
        }
        SocketConnection conn = new SocketConnection();
        try {
            // If attaching the accepted channel fails, the connection is closed; otherwise
            // addConnection registers it, or closes it while not connected.
            conn.attach(channel, 0);
            addConnection(conn);
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "new socket " + conn.getRemoteAddress());
            }
        } catch (IOException e) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "new socket error " + e);
            }
            conn.close();
        }
    }

    @Override
    public void onNetworksFound(List<DmNetworkInfo> networks) {
        notifier.notifyHotspotNetworkUpdate(networks);
    }

    @Override
    public void onPeerMissed(SocketConnection clientSocket) {
        // A null socket means the host stopped answering, which ends the session on clients only.
        // For a named socket, a host cleans up as onSocketClosed does.
        if (clientSocket == null) {
            if (!isHost) {
                stopGroup(DmErrorCode.ERROR_SOCKET_BROKEN);
            }
        } else {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "heart beat miss " + clientSocket.getRemoteAddress());
            }
            writePool.cancelAddress(clientSocket.getRemoteAddress());
            socketManager.removeSocketObject(clientSocket);
            postMessage(MSG_PEER_DISCONNECT, clientSocket);
        }
    }

    @Override
    public void onApStateChanged() {
        // Any access-point state change stops the link with the server-not-started code.
        stopGroup(DmErrorCode.ERROR_SERVER_NOT_STARTED);
    }

    @Override
    public void onHeartBeatSend() {
        // Clients only: each tick sends a client heartbeat to hostIp while connected.
        if (isHost || !isConnected) {
            return;
        }
        try {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "do client heart beat");
            }
            Packet s = ControlPacketFactory.createClientHeartBeatPacket(userManager.getLocalUser());
            writePool.send(s, hostIp);
        } catch (JSONException e) {

        }
    }

    @Override
    public void onNoDhcpRequest() {
        // Only a hotspot host stops on this event.
        if (connectionState == DmConnectionState.STATE_WIFI_START) {
            stopGroup(DmErrorCode.ERROR_HOTSPOT_FAILED);
        }
    }

    @Override
    public void onServerStopped() {
        stopGroup(DmErrorCode.ERROR_SERVER_NOT_STARTED);
    }

    @Override
    public void onP2pGroupDismissed() {
        // Only the two P2P states stop when the group is dismissed.
        if ((connectionState == DmConnectionState.STATE_P2P_JOIN ||
                connectionState == DmConnectionState.STATE_P2P_START)) {
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug(TAG, "p2p disconnect");
            }
            stopGroup(DmErrorCode.ERROR_P2P_CONNECT_FAILED);
        }
    }

    public void setUserProfile(DmBaseProfile profile) {
        // Both the local user and wlanManager get the new profile, matching the copy handed over
        // in the constructor.
        userManager.getLocalUser().setUserProfile(profile);
        wlanManager.setProfile(profile);
    }

    public DmUserHandle findUserByIp(String ip) {
        return userManager.findByIp(ip);
    }

    public DmUserHandle findUserByImei(String imei) {
        return userManager.findByImei(imei);
    }

    public List<DmUserHandle> getUsers() {
        return userManager.getUsers();
    }

    public int getUserCount() {
        return userManager.getUserCount();
    }

    public DmUserHandle getLocalUser()
    {
        return userManager.getLocalUser();
    }

    public void sendRawMessage(String text, String to)
    {
        // A host sends directly to the target. A client writes the target's address into the
        // packet unless the target is the host, and sends everything to hostIp for the host to
        // pass on.
        Packet p = ControlPacketFactory.createNotifyPacket(text);
        if (isHost) {
            writePool.send(p, to);
        } else {
            if (!TextUtils.equals(hostIp, to)) {
                p.setAddressFromString(to);
            }
            writePool.send(p, hostIp);
        }
    }

    public void leaveGroup() {
        // Code 0 stops the link without reporting an error.
        stopGroup(0);
    }

    /**
     * The peer is found by IMEI, and nothing is sent when it is unknown. The envelope names the
     * peer's address as destination and localIp as source, so a host receiving it forwards by that
     * destination.
     */
    public void pushFiles(JSONArray files, String peer) {
        DmUserHandle p = userManager.findByImei(peer);
        if (p != null) {
            DmFspMsg imsg = new DmFspMsg(DmFspMsg.METHOD_INVITE, p.getIpAddr(), localIp);
            imsg.setSubject(DmFspMsg.SUBJECT_FILEURL);
            imsg.appendBody(files);
            sendUserMessage(imsg.packetize(), p.getIpAddr());
        }

    }

    public void sendObject(JSONObject object, String peer) {
        DmUserHandle p = userManager.findByImei(peer);
        if (p != null) {
            DmFspMsg imsg = new DmFspMsg(DmFspMsg.METHOD_MESSAGE, p.getIpAddr(), localIp);
            imsg.setSubject(DmFspMsg.SUBJECT_ONEWAYOBJECT);
            imsg.appendBody(object);
            sendUserMessage(imsg.packetize(), p.getIpAddr());
        }
    }

    public void respondWlanUser(DmWlanUser user, boolean accept)
    {
        // Passes the accept choice to the user's address through wlanManager.sendProfile.
        wlanManager.sendProfile(user.ip, accept, 0);
    }

    public void setZapyaVersion(int dmUserVersion)
    {
        userManager.getLocalUser().setZapyaVersion(dmUserVersion);
    }

    public void setUUID(String uuid)
    {
        userManager.getLocalUser().setUUID(uuid);
    }

    public void setHttpPort(int localServerHttpPort) {
        userManager.getLocalUser().setHttpPort(localServerHttpPort);
    }
}
