/*
 * Base for ListView adapters whose subclasses implement only inflateItem, which getView delegates
 * to. Subclasses can call inflateView to reuse the recycled row or inflate a new one from a
 * layout. Item ids equal positions.
 */
package com.lordetra.android.presentain.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class EasyListAdapter extends BaseAdapter {

	protected final Context context;

	public EasyListAdapter(Context context) {
		this.context = context;
	}
	 
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflateItem(position, convertView, parent);
	}
	
	protected abstract View inflateItem(int position, View convertView, ViewGroup parent);

	protected View inflateView(View convertView, ViewGroup parent, int layout) {
		return inflateView(context, convertView, parent, layout);
	}

	public static View inflateView(Context context, View convertView, ViewGroup parent, int layout) {
		// Inflating with attachToRoot false applies the parent's layout params without adding the
		// view, which ListView does itself.
		return convertView == null ? LayoutInflater.from(context).inflate(layout, parent, false) : convertView;
	}
}
