/*
 * Fills a menu list with glossary entries, each pairing a title string, a description string and
 * an icon drawable, then tells the adapter to redraw. listData and listAdapter come from
 * EKMenuActivity, and setupContent rebuilds the whole list every time it runs.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKListLabelValueIconItem;
import com.brivono.fs.ekey.ui.core.EKMenuActivity;

/**
 * Activity that displays a list of UI terms and their definitions
 */
public class EKGlossaryActivity extends EKMenuActivity
{
    @Override
    public void setupContent()
    {
        // Clearing first means repeated setupContent calls replace the entries instead of
        // appending duplicates.
        listData.clear();
        // Entries appear in the order added here; each constructor takes title, description and
        // icon resource ids.
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_about, R.string.glossary_item_desc_about, R.drawable.more_blue));
        // Some icons are shared: my_keyboxes also marks My Keyboxes, listings marks both Listings
        // and My Listings, more_blue serves About and Settings, and end_of_showing_blue serves End
        // of Showing and Showing Timeout.
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_add_keybox, R.string.glossary_item_desc_add_keybox, R.drawable.my_keyboxes));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_alert, R.string.glossary_item_desc_alert, R.drawable.alert_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_buyers_feedback, R.string.glossary_item_desc_buyers_feedback, R.drawable.buyer_feedback));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_data_at_the_door, R.string.glossary_item_desc_data_at_the_door, R.drawable.data_at_the_door));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_edit_my_profile, R.string.glossary_item_desc_edit_my_profile, R.drawable.default_profile));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_pro_demo, R.string.glossary_item_desc_pro_demo, R.drawable.demo));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_end_of_showing, R.string.glossary_item_desc_end_of_showing, R.drawable.end_of_showing_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_flashlight, R.string.glossary_item_desc_flashlight, R.drawable.flashlight_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_hotsheets, R.string.glossary_item_desc_hotsheets, R.drawable.hotsheets_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_listings, R.string.glossary_item_desc_listings, R.drawable.listings));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_messages, R.string.glossary_item_desc_messages, R.drawable.messages));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_my_buyers, R.string.glossary_item_desc_my_buyers, R.drawable.my_buyers));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_my_keyboxes, R.string.glossary_item_desc_my_keyboxes, R.drawable.my_keyboxes));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_my_listings, R.string.glossary_item_desc_my_listings, R.drawable.listings));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_obtain_key, R.string.glossary_item_desc_obtain_key, R.drawable.obtain_key_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_open_shackle, R.string.glossary_item_desc_open_shackle, R.drawable.shackle));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_recommend, R.string.glossary_item_desc_recommend, R.drawable.checkmark));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_roster, R.string.glossary_item_desc_roster, R.drawable.roster));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_saved_listings, R.string.glossary_item_desc_saved_listings, R.drawable.fave));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_search_listings, R.string.glossary_item_desc_search_listings, R.drawable.search_listings_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_settings, R.string.glossary_item_desc_settings, R.drawable.more_blue));
        // This entry uses the plain alert icon, not alert_blue as the Alert entry does.
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_showing_notifications, R.string.glossary_item_desc_showing_notifications, R.drawable.alert));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_showing_timeout, R.string.glossary_item_desc_showing_timeout, R.drawable.end_of_showing_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_start_of_showing, R.string.glossary_item_desc_start_of_showing, R.drawable.start_of_showing_blue));
        listData.add(new EKListLabelValueIconItem(R.string.glossary_item_title_supraweb, R.string.glossary_item_desc_supraweb, R.drawable.supra_web));

        // One notify after all the adds redraws the list once; without it the adapter would keep
        // showing the old rows.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Supplies the glossary string as the screen title.
     */
    @Override
    protected int getTitleResourceId()
    {
        return R.string.glossary;
    }
}
