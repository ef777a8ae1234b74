/*
 * Fills a list with one row per entry of SetAsTypes.setAsTypesArray, showing its image and name.
 * getCount and getItem read that array directly rather than the adapter's own item storage.
 * getView reuses rows through a tag-held RingHolder.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RingListAdapter extends ArrayAdapter<SetAsTypes.setAsType> {
	SetAsTypes setAsTypes = null;
	int layoutResId;
	Context context;


    public RingListAdapter(Context context, int layoutResourceId, SetAsTypes setAstypes) {
        // No item list is passed to the superclass, which is why getCount and getItem are
        // overridden to read setAsTypes.
        super(context, layoutResourceId);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.setAsTypes = setAstypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RingHolder holder = null;

        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new RingHolder();
            holder.image = (ImageView)row.findViewById(R.id.ringListItemImage);
            holder.name = (TextView)row.findViewById(R.id.ringListItemName);
            
    		// The typeface is loaded from assets only when a row is inflated. Recycled rows keep
    		// theirs.
    		Typeface typefaceLato = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");
    		holder.name.setTypeface(typefaceLato);

            row.setTag(holder);

        } else {
            holder = (RingHolder)row.getTag();
        }
        
        // The row is filled only for positions inside the array.
        if (position < setAsTypes.setAsTypesArray.length) {
            holder.image.setImageResource(setAsTypes.setAsTypesArray[position].listItemImage);
            holder.name.setText(setAsTypes.setAsTypesArray[position].listItemName);
        }

        return row;
    }

    static class RingHolder {
        ImageView image;
        TextView name;
    }
    
    @Override
    public int getCount() {
    	// With no SetAsTypes the list shows no rows.
    	if (setAsTypes != null)
    		return setAsTypes.setAsTypesArray.length;
    	else
    		return 0;
    }
    
	@Override
	public SetAsTypes.setAsType getItem(int position) {
		// Out-of-range positions or a missing SetAsTypes give null.
		if (setAsTypes != null)
			if (position < setAsTypes.setAsTypesArray.length)
				return setAsTypes.setAsTypesArray[position];
		return null;
	}
}
