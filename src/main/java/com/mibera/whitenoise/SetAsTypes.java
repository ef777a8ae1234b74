/*
 * Builds the list of "set as" choices, each with an icon, a localized label and a fixed type code.
 */
package com.mibera.whitenoise;

import android.content.Context;

/**
 * The "set as" choices in display order. listItemType is what ImagesActivity handles: 1 ringtone,
 * 2 notification, 3 contact ringtone, 4 alarm, 5 wallpaper.
 */
public class SetAsTypes {

    /**
     * An inner, non-static class, so instances exist only through a SetAsTypes object.
     */
    public class setAsType{
        public setAsType(int image, String txt, int type){
            listItemImage = image;
            listItemName = txt;
            listItemType = type;
        }
        public int    listItemImage;
        public String listItemName;
        public int    listItemType;
    }

    public setAsType[] setAsTypesArray;

    public SetAsTypes(Context context) {

        // The array order is the display order. The type codes 1 to 5 stay fixed whatever order or
        // language is shown.
        setAsTypesArray = new setAsType[]{
                new setAsType(R.drawable.set_as_ringtone, context.getString(R.string.setAsRingtone), 1),
                new setAsType(R.drawable.set_as_notification, context.getString(R.string.setAsNotification), 2),
                new setAsType(R.drawable.set_as_contact, context.getString(R.string.setAsContactRingtone), 3),
                new setAsType(R.drawable.set_as_alarm, context.getString(R.string.setAsAlarm), 4),
                new setAsType(R.drawable.set_as_wallpaper, context.getString(R.string.setAsWallpaper), 5)};
    }
}
