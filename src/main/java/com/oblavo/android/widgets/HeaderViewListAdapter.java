/*
 * Adds SectionIndexer to the platform header/footer adapter by delegating to an indexer set after
 * construction. It converts between the wrapped adapter's row numbers and the list's, which count
 * the header rows first. Without an indexer it reports no sections and answers 0 for both
 * positions and sections.
 */
package com.oblavo.android.widgets;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * A list adapter with fixed rows before and after a wrapped adapter. Its sections, for fast
 * scrolling, are those of the indexer over the wrapped adapter, moved down past the header rows.
 */
public class HeaderViewListAdapter extends android.widget.HeaderViewListAdapter implements SectionIndexer {
	private SectionIndexer indexer;

	public HeaderViewListAdapter(ArrayList<ListView.FixedViewInfo> headers, ArrayList<ListView.FixedViewInfo> footers, ListAdapter adapter) {
		super(headers, footers, adapter);
	}

	public void setIndexer(SectionIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public Object[] getSections() {
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		// Example: with 2 headers, a section that starts at wrapped row 5 starts at list row 7.
		return indexer == null ? 0 : getHeadersCount() + indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// List rows inside the headers are clamped to wrapped row 0, so they report the first
		// section. List row 7 with 2 headers asks the indexer about row 5.
		return indexer == null ? 0 : indexer.getSectionForPosition(Math.max(0, position - getHeadersCount()));
	}
}
