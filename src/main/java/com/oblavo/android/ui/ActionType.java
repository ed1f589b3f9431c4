/*
 * Lists five action kinds, the first of which is None.
 */
package com.oblavo.android.ui;

public enum ActionType {
	None,
	Redeem,
	Call,
	Link,
	GetCard,
}
