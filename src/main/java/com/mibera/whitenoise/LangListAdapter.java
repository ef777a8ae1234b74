/*
 * Adapts a Languages object to rows showing a flag image, the locale's display language and a
 * radio button. Count and items are read from languages.langList, not from the ArrayAdapter's own
 * storage. The radio button is checked in the row whose position equals languages.selectedItem.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class LangListAdapter extends ArrayAdapter<Languages.language> {

    int layoutResId;
    Context context;
    Languages languages = null;

    public LangListAdapter(Context context, int layoutResourceId, Languages languages) {
        super(context, layoutResourceId);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.languages = languages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LangHolder holder = null;

        // A new row is inflated once and its three child views are cached in a LangHolder tag.
        // Recycled rows reuse that tag and skip the lookups.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new LangHolder();
            holder.image = (ImageView) row.findViewById(R.id.langListItemImage);
            holder.name = (TextView)row.findViewById(R.id.langListItemName);
            holder.radioButton = (RadioButton)row.findViewById(R.id.langListItemChecked);
            row.setTag(holder);
        }
        else {
            holder = (LangHolder) row.getTag();
        }

        // For a position outside the list, a recycled row keeps showing its old contents.
        if(position<languages.langList.size()) {
            holder.image.setImageResource(languages.langList.get(position).langListItemImage);
            holder.name.setText(languages.langList.get(position).langListLocale.getDisplayLanguage());
            holder.radioButton.setChecked(languages.selectedItem == position);
        }

        return row;
    }

    @Override
    public int getCount() {
        // With no Languages object the count is 0, so the list shows no rows.
        if (languages != null) {
            return languages.langList.size();
        }
        return 0;
    }

    @Override
    public Languages.language getItem(int i) {
        if(languages != null && i<languages.langList.size()) {
            return languages.langList.get(i);
        }
        return null;
    }

    static class LangHolder {
        ImageView image;
        TextView name;
        RadioButton radioButton;
    }
}
