/*
 * Plain holder of resource ids and a click action for a button row; its package-private fields are
 * read directly by code in the same package.
 */
package com.brivono.fs.ekey.ui.core;

/**
 * Holds the data for a button item.
 */
public class EKButtonItem
{
    int iconResId;
    int labelResId;
    int descriptionResId;
    int secondaryResId;
    Runnable clickAction;

    public EKButtonItem( int labelResId, int descriptionResId, Runnable clickAction )
    {
        // Uses -1 as the icon id when none is given.
        this( -1, labelResId, descriptionResId, clickAction );
    }

    /**
     * This constructor and the three-argument one leave secondaryResId at its default of 0.
     */
    public EKButtonItem( int iconResId, int labelResId, int descriptionResId, Runnable clickAction )
    {
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.descriptionResId = descriptionResId;
        this.clickAction = clickAction;
    }

    public EKButtonItem( int iconResId, int labelResId, int descriptionResId, int secondaryResId, Runnable clickAction )
    {
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.descriptionResId = descriptionResId;
        this.secondaryResId = secondaryResId;
        this.clickAction = clickAction;
    }
}
