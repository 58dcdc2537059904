/*
 * Holds a full item list and a shown list, which start out as the same object; getCount, getItem
 * and the subclasses' rows all read the shown one. The filter reads the full list on the Filter's
 * worker thread and builds a new list of matches. publishResults then runs on the main thread,
 * makes that list the shown one and tells the list view to redraw.
 */
package com.alrofen.another_radio.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose filter keeps the items whose name holds the typed text, case aside.
 * Positions always refer to the filtered list.
 */
abstract class NameFilterAdapter<T> extends BaseAdapter implements Filterable {
	protected Context context;
	protected List<T> items = new ArrayList<T>();
	/**
	 * This starts as the very same list as items, so additions to items appear at once until a
	 * filter result replaces it.
	 */
	protected List<T> shown = items;

	NameFilterAdapter(Context context) {
		this.context = context;
	}

	abstract String nameOf(T item);

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the shown list, so an item's id changes whenever the filter
		// changes.
		return position;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Both sides are lowercased, so "ROCK" matches a name such as "Classic Rock". Each
				// call builds a new list and only reads the full one.
				String text = constraint == null ? "" : constraint.toString().toLowerCase();
				List<T> found = new ArrayList<T>();
				for (T item : items) {
					if (nameOf(item).toLowerCase().contains(text)) {
						found.add(item);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The swap happens only here, on the main thread. The cast holds because
				// performFiltering always stores an ArrayList of T.
				shown = (List<T>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
