/*
 * Adapts a list of MainPageMenuItem to rows built from csibiz_menu_item for the menu ListView.
 * getCount follows the list size. getView inflates a row only when no recycled view is offered,
 * and it keeps the row's icon and text views in a ViewHolder stored as the view's tag. It then
 * sets the text from the item's name, and every row gets the same arrow icon.
 */
package sms.bj.csibiz.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sms.bj.csibiz.R;
import sms.bj.csibiz.bean.MainPageMenuItem;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<MainPageMenuItem> items;

	/**
	 * The list is held, not copied; getCount and getView read it on every call.
	 */
	MenuAdapter(Context context, List<MainPageMenuItem> items) {
		this.context = context;
		this.items = items;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		MainPageMenuItem item = items.get(position);
		item.getItemIcon();
		String itemName = item.getItemName();

		// A new row builds its holder here; a recycled row takes back the holder that an earlier
		// call stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.csibiz_menu_item, null);

			holder = new ViewHolder();
			holder.itemIcon = (ImageView) convertView
					.findViewById(R.id.main_menuicon);
			holder.itemName = (TextView) convertView
					.findViewById(R.id.main_menuname);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every row uses the same arrow drawable rather than the item's own icon.
		holder.itemIcon.setImageResource(R.drawable.icon_sel_arrow);
		holder.itemName.setText(itemName);
		// The tag is set on both paths, which is what lets the else branch above find the holder
		// when the view is reused.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		public ImageView itemIcon;
		public TextView itemName;
	}
}
