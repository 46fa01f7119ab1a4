/*
 * Generic BaseAdapter that keeps a list reference and hands row views to an OnViewUpdateListener.
 * getView inflates a row through onCreateItemView only when no recycled view is offered, and
 * stores a ViewHolder in that row's tag. Recycled rows reuse the holder from their tag.
 * onItemViewUpdate then binds the item at the position. The holder caches child views by id, so
 * binding avoids repeated findViewById calls. setData and appendData notify observers.
 */
package com.selmetix.chesshall.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class CustomListAdapter<D> extends BaseAdapter {

	public static interface OnViewUpdateListener<D> {

		/**
		 * Must return the row root and may call holder.holdView to cache its children; the adapter
		 * sets the holder as the root's tag afterwards.
		 */
		public View onCreateItemView(LayoutInflater inflater, ViewHolder holder);

		public void onItemViewUpdate(ViewHolder holder, int position, D d);

	}

	private LayoutInflater inflater;
	private List<D> data;
	private OnViewUpdateListener<D> mListener;

	public CustomListAdapter(Context context, OnViewUpdateListener<D> listener) {
		mListener = listener;
		inflater = LayoutInflater.from(context);
	}

	public CustomListAdapter(Context context, OnViewUpdateListener<D> listener, List<D> data) {
		mListener = listener;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up here once observers
	 * are notified.
	 */
	public void setData(List<D> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	public List<D> getData() {
		return data;
	}
	
	/**
	 * Empties the current list in place without notifying observers; a list must already be set.
	 */
	public void clear(){
		data.clear();
	}

	/**
	 * With no list held yet, the passed list becomes the backing list; otherwise its items are
	 * added to the existing list. For example, 3 held items plus 2 appended give a count of 5.
	 */
	public void appendData(List<D> data) {
		if (this.data == null) {
			this.data = data;
		} else {
			this.data.addAll(data);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before data arrives.
		return this.data == null ? 0 : this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View itemViewRoot;

		if (convertView == null) {
			holder = new ViewHolder();
			itemViewRoot = mListener.onCreateItemView(inflater, holder);

			// The tag links the row root to its holder, so a recycled convertView can recover it.
			itemViewRoot.setTag(holder);
			holder.root = itemViewRoot;
		} else {
			itemViewRoot = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		mListener.onItemViewUpdate(holder, position, data.get(position));

		return itemViewRoot;

	}

	public static class ViewHolder {

		private View root;

		private SparseArray<View> views;

		public View getViewRoot() {
			return root;
		}

		/**
		 * Looks the id up under the given root and stores the result. A null root or a missing
		 * child is skipped silently, and the map is created on first use.
		 */
		public void holdView(int id, View root) {
			if (root == null) {
				return;
			}

			View v = root.findViewById(id);
			if (v == null) {
				return;
			}

			if (views == null) {
				views = new SparseArray<View>();
			}

			views.put(id, v);
		}

		/**
		 * The class argument only fixes T, so the cast is unchecked. Null is returned when nothing
		 * was held for the id.
		 */
		public <T extends View> T getView(int id, @SuppressWarnings("unused") Class<T> viewClass) {

			View v = null;
			if (views == null) {
				return null;
			} else {
				v = views.get(id);
				if (v == null) {
					return null;
				}
			}

			return (T) v;
		}

		public View getView(int id) {
			return views.get(id);
		}

	}

}
