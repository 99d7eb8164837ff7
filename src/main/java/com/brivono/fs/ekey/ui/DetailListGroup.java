/*
 * Holds the data for one titled group of DetailListItem rows: header text, an optional header
 * button with its listener, an optional footer and text sizes. The constructors differ only in
 * which of these they set, and each leaves the rest as false, null or 0. Every constructor that
 * takes a header passes it through AndroidUiTools.stripColon before storing it.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import java.util.Vector;

//===========================================================================
class DetailListGroup {
    public String header;
    public boolean showButton;
    /**
     * Every constructor starts this as an empty list, so callers add the group's rows after
     * construction.
     */
    public Vector<DetailListItem> items;
    public View.OnClickListener listener;
    public boolean transparentBackground;
    public boolean hideHeader;
    public String footer;
    /**
     * Stays 0 in every constructor that takes no header size, including both footer constructors,
     * where it is left at Java's default.
     */
    public float headerTextsize;
    public float footerTextsize;

    public DetailListGroup( String headerText) {
        headerTextsize = 0;
        footerTextsize = 0;
        showButton = false;
        listener = null;

        header = AndroidUiTools.stripColon( headerText );
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        hideHeader = false;
        footer = null;
    }

    public DetailListGroup( String headerText, float headerTextsize) {
        footerTextsize = 0;
        showButton = false;
        listener = null;

        header = AndroidUiTools.stripColon( headerText );
        this.headerTextsize = headerTextsize;
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        hideHeader = false;
        footer = null;
    }

    public DetailListGroup( String headerText, boolean hideHeader ) {
        headerTextsize = 0;
        footerTextsize = 0;
        showButton = false;
        listener = null;

        header = AndroidUiTools.stripColon( headerText );
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        this.hideHeader = hideHeader;
        footer = null;
    }

    public DetailListGroup( String headerText, boolean showButton, View.OnClickListener listener) {
        headerTextsize = 0;
        footerTextsize = 0;
        this.showButton = showButton;
        this.listener = listener;

        header = AndroidUiTools.stripColon(headerText);
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        hideHeader = false;
        footer = null;
    }

    /**
     * Builds a group with both header and footer, using the given size for the footer only;
     * transparentBackground is still set to false whatever allowTransparency says.
     */
    public DetailListGroup( String header, String footer, float fontsize, boolean allowTransparency ) {
        this.showButton = false;
        listener = null;

        this.header = AndroidUiTools.stripColon(header);
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        this.hideHeader = false;
        this.footer = footer;
        this.footerTextsize = fontsize;
    }

    /**
     * Builds a footer-only group whose header is empty and hidden.
     */
    public DetailListGroup( String footer, float fontsize, boolean allowTransparency ) {
        this.showButton = false;
        listener = null;

        this.header = "";
        items = new Vector<DetailListItem>();
        transparentBackground = false;
        this.hideHeader = true;
        this.footer = footer;
        this.footerTextsize = fontsize;
    }
}
