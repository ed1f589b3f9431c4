package com.oblavo.android.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of several adapters shown one after another; a single view is added as a
 * one-row adapter of its own.
 */
class MergeAdapter extends BaseAdapter {

	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	void addView(View view) {
		addAdapter(new ViewAdapter(view));
	}

	/**
	 * The adapter that shows the row at this position of the whole list.
	 */
	ListAdapter getAdapterForPosition(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return piece;
			}
			position -= piece.getCount();
		}
		return null;
	}

	private int positionInPiece(int position) {
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				return position;
			}
			position -= piece.getCount();
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getAdapterForPosition(position).getItem(positionInPiece(position));
	}

	@Override
	public long getItemId(int position) {
		return getAdapterForPosition(position).getItemId(positionInPiece(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdapterForPosition(position).getView(positionInPiece(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= piece.getCount();
			offset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getAdapterForPosition(position).isEnabled(positionInPiece(position));
	}

	/**
	 * A single fixed row.
	 */
	private static class ViewAdapter extends BaseAdapter {
		private final View view;

		ViewAdapter(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
	}
}
