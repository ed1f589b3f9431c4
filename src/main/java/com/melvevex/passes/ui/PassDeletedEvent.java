/*
 * Fired by the deleted-pass loader when the reloaded list is empty. It carries no data.
 */
package com.melvevex.passes.ui;

public class PassDeletedEvent {

	public PassDeletedEvent() {
		super();
	}
	
}
