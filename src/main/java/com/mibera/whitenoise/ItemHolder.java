/*
 * Plain record of a list item's image resource, position, text and image size; the no-argument
 * constructor zeroes the numbers and sets empty text.
 */
package com.mibera.whitenoise;

public class ItemHolder {

    public int itemResId;
    public int itemPosition;
    public String itemText;
    public int imgSizeWidth;
    public int imgSizeHeight;

    ItemHolder(){
        itemResId = 0;
        itemPosition = 0;
        imgSizeWidth = 0;
        imgSizeHeight = 0;
        itemText = "";
    }
    ItemHolder(int iItemResId, int iItemPosition, String sItemTxt, int iWidth, int iHeight){
        itemResId = iItemResId;
        itemPosition = iItemPosition;
        imgSizeWidth = iWidth;
        imgSizeHeight = iHeight;
        itemText = sItemTxt;
    }
}
