/*
 * Shows the entries of a ListMenu's menuListArray as list rows, each with an image and a name. A
 * row is inflated from the given layout only when no recycled view is passed in. A holder with its
 * two views is kept in the row's tag, so reused rows skip the view lookups. Count and item lookups
 * read the same list on every call, so changes to it appear on the next refresh.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuListAdapter extends ArrayAdapter<ListMenu.menuItem>{
    int layoutResource;
    /**
     * Caches the row's image and text views so that binding a recycled row needs no findViewById
     * calls.
     */
    static class MenuHolder
    {
        ImageView image;
        TextView name;        
    }  
    Context context;
    ListMenu listMenu=null;     
    public MenuListAdapter(Context context, int resLayout, ListMenu listMenu) {
        // The adapter's own item list stays empty; getCount and getItem are overridden to read
        // listMenu instead.
        super(context, resLayout);
        layoutResource=resLayout;
        this.context=context;
        this.listMenu=listMenu;
    }

   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuHolder holder;
        View row=convertView;
        if(row==null)
        {       
           
	        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row=inflater.inflate(layoutResource, null);
	         
	        holder=new MenuHolder();
	        holder.image=row.findViewById(R.id.menuListItemImage);
	        holder.name=row.findViewById(R.id.menuListItemName);
	        row.setTag(holder);
        }
        else
        {
            // A recycled row always carries the holder set when it was first inflated.
            holder=(MenuHolder)row.getTag();
        }
        // For a position past the end of the list, the row is returned unchanged, so a recycled
        // row keeps its old image and name.
        if(position<listMenu.menuListArray.size())
        {
	        holder.image.setImageResource(listMenu.menuListArray.get(position).listItemImage);
	        holder.name.setText(listMenu.menuListArray.get(position).listItemName);
        }    
        
        return row;
    }
    @Override
    public int getCount() {
        return listMenu.menuListArray.size();
    }


	@Override
	public ListMenu.menuItem getItem(int index) {
		// Returns null rather than throwing when there is no menu or the index is past the end.
		if (listMenu!=null && index<listMenu.menuListArray.size())
			return listMenu.menuListArray.get(index);
		else
			return null;
	}
}
