/*
 * Names the six account operations a connect flow can be started for.
 */
package com.oblavo.android.ui.connect;

public enum ConnectAction {
	Backup, Restore, Sync, LaunchProtection, PasscodeLock, Upgrade
}
