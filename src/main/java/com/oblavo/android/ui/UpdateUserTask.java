/*
 * Background task that sends the given connect user id to the card sync service and returns its
 * ServiceResult. It cancels itself, interrupting if running, when it observes an OnDestroyEvent.
 */
package com.oblavo.android.ui;

import android.content.Context;

import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.ServiceResult;
import com.google.inject.Inject;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

class UpdateUserTask extends RoboAsyncTask {

	@Inject
	private CardSyncService cardService;
	
	private final String userId; 
	
	public UpdateUserTask(Context context, String userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	public Object call() throws Exception {
		return doUpdateUser();
	}

	public ServiceResult doUpdateUser() {
		Ln.v("Updating user id in background");
		return cardService.updateUser(userId);
	}
	

	public void cancelWhenActivityDestroyed(@Observes OnDestroyEvent event) {
		cancel(true);
	}
}
