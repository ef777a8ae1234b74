/*
 * Builds the menu entries in a fixed order, each with an icon drawable and a label string resolved
 * through the given Context, and lets callers drop an entry by its icon id.
 */
package com.mibera.whitenoise;

import android.content.Context;

import java.util.ArrayList;

public class ListMenu {

    public class menuItem{
        public menuItem(){
            listItemImage = -1;
            listItemName = "";
        }
        public menuItem(int image, String txt){
            listItemImage = image;
            listItemName = txt;
        }
        public int    listItemImage;
        public String listItemName;
    }

    public ArrayList<menuItem> menuListArray = new ArrayList<menuItem>();

    /**
     * Labels are resolved once here, so they reflect the locale in effect when the menu is built.
     */
    public ListMenu(Context context) {

        menuListArray.add(new menuItem(R.drawable.menu_buttons_more,
                context.getString(R.string.otherAppsTitle)));
        menuListArray.add(new menuItem(R.drawable.menu_buttons_flag,
                context.getString(R.string.jezyk)));
        menuListArray.add(new menuItem(R.drawable.menu_buttons_message,
                context.getString(R.string.errorReport)));
        menuListArray.add(new menuItem(R.drawable.menu_buttons_hand,
                context.getString(R.string.rateBtnTxt)));
        menuListArray.add(new menuItem(R.drawable.menu_buttons_share,
                context.getString(R.string.shareApp)));
        menuListArray.add(new menuItem(R.drawable.menu_buttons_termofuse,
                context.getString(R.string.terms_of_use)));
    }

    /**
     * The icon drawable id serves as the key. Only the first match is removed, and later entries
     * shift down one position. An id not in the list changes nothing.
     */
    public void removeItem(int iPictureId){
        if (menuListArray != null) {
            for(int i=0; i<menuListArray.size(); i++){
                if (menuListArray.get(i).listItemImage == iPictureId){
                    menuListArray.remove(i);
                    break;
                }
            }
        }
    }
}
