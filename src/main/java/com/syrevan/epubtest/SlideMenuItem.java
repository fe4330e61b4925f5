/*
 * Holds the data for one slide menu entry: a title, an icon given as a resource id or a drawable,
 * an item type, and an optional category code and product count. Values come from three
 * constructors; only the drawable icon can be replaced afterwards.
 */
package com.syrevan.epubtest;

import android.graphics.drawable.Drawable;

import icon.IconDrawable;

public class SlideMenuItem {
    private String mTitle;
    private int mIconRes;
    private Drawable mDrawableIcon;
    private int mItemType;

    private int mCategoryCode;
    private int mProductCount;

    /**
     * Leaves the drawable icon null until setAwesomeIcon is called, and the category code and
     * product count at 0.
     */
    public SlideMenuItem(String title, int iconRes,int menuItemType) {
        this.mTitle = title;
        this.mIconRes = iconRes;
        this.mItemType = menuItemType;
    }

    /**
     * Leaves mIconRes and mProductCount at 0, so getIconRes returns 0 for items built this way.
     */
    public SlideMenuItem(String title, IconDrawable icon, int itemType, int categoryCode) {
        this.mTitle = title;
        this.mDrawableIcon = icon;
        this.mItemType = itemType;
        this.mCategoryCode = categoryCode;
    }

    public SlideMenuItem(String title, int iconRes,int menuItemType,int categoryCode, int productCount) {
        this.mTitle = title;
        this.mIconRes = iconRes;
        this.mItemType = menuItemType;
        this.mCategoryCode = categoryCode;
        this.mProductCount = productCount;
    }
    /**
     * getter/setters
     */

    public void setAwesomeIcon(IconDrawable awesomeIcon) {
        this.mDrawableIcon = awesomeIcon;
    }

    public Drawable getIconDrawable() {
        return mDrawableIcon;
    }

    public String getName() {
        return mTitle;
    }

    public int getType() {
        return mItemType;
    }

    public int getCategoryCode(){ return this.mCategoryCode;}
    public int getProductCount(){return this.mProductCount;}

    public int getIconRes() {
        return mIconRes;
    }
}
