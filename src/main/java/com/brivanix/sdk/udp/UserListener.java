/*
 * Callbacks through which WlanManager reports peer list changes, invite outcomes and profile
 * announcements.
 */
package com.brivanix.sdk.udp;

import com.brivanix.sdk.api.DmWlanUser;

import java.util.List;

public interface UserListener {

	public void onUserListChanged(List<DmWlanUser> users);
	public void onUserStateChanged(DmWlanUser user, boolean accepted);
	public void onUserAdded(DmWlanUser user);
}
