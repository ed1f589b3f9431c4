/*
 * Collects dialog settings into a Bundle under the keys AlertDialogFragment reads, then creates or
 * shows that fragment with the bundle as its arguments. Each setter returns the builder for
 * chaining. create adds the tag, and show also shows the dialog through the activity's support
 * fragment manager under that tag.
 */
package com.melvevex.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class AlertDialogFragmentBuilder {

	/**
	 * The same bundle is used for every create call, so a second create with another tag
	 * overwrites the tag key in it.
	 */
	private Bundle args = new Bundle();

	public AlertDialogFragmentBuilder setTitleId(int titleId) {
		args.putInt("title_id", titleId);
		return this;
	}

	public AlertDialogFragmentBuilder setMessageId(int messageId) {
		args.putInt("message_id", messageId);
		return this;
	}

	/**
	 * The dialog ignores this string when setMessageId was also called.
	 */
	public AlertDialogFragmentBuilder setMessage(String message) {
		args.putString("message", message);
		return this;
	}

	public AlertDialogFragmentBuilder setPositiveTextId(int textId) {
		args.putInt("positive_text_id", textId);
		return this;
	}

	public AlertDialogFragmentBuilder setNegativeTextId(int textId) {
		args.putInt("negative_text_id", textId);
		return this;
	}

	public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
		args.putBoolean("cancelable", cancelable);
		return this;
	}

	public AlertDialogFragment create(Context context, String tag) {
		args.putString("tag", tag);
		return (AlertDialogFragment) Fragment.instantiate(context,
				AlertDialogFragment.class.getName(), args);
	}

	public AlertDialogFragment show(FragmentActivity context, String tag) {
		AlertDialogFragment d = this.create(context, tag);
		d.show(context.getSupportFragmentManager(), tag);
		return d;
	}
}
