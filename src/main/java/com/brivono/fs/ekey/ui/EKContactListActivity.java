/*
 * Builds a searchable list of device contacts that the user can pick from to start an edit-buyer
 * screen. setupContent asks for contacts permission. Once it is granted, a cursor loader queries
 * the email and phone data rows, and each finished cursor is handed to a background task. The task
 * turns those rows into buyer objects and leaves out contacts whose email already belongs to a
 * stored buyer. The task's result replaces the shared buyer list, which refreshList filters by the
 * search text into list items. Choosing a contact reads its given and family name and opens the
 * editor. A result signalling a sent invite reloads the list and changes the result this screen
 * returns when it finishes.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.ui.core.EKContactListItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;

import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKContactListActivity extends EKListViewActivity implements EKSearchBar.Listener, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Converts the loader's cursor into buyers off the main thread. The buyers collect in the
     * task's own list and are published to the activity only in onPostExecute, and only when the
     * task was not cancelled.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, Boolean>
    {
        private Cursor cursor;
        private ArrayList<EKBuyer> loaded;

        ContactLoadTask(Cursor cursor)
        {
            this.cursor = cursor;
        }

        @Override
        protected Boolean doInBackground(Void... args)
        {
            try {
                // When the cursor is empty, loaded stays null and onPostExecute keeps the current
                // buyers unchanged.
                if (cursor.getCount() > 0) {
                    loaded = new ArrayList<>();

                    // The query returns one row per email or phone entry. Only the first row seen for
                    // each CONTACT_ID becomes a buyer; later rows of that contact only serve the
                    // existing-buyer email check.
                    ArrayList<String> ids = new ArrayList<>();
                    // Emails of the buyers that already exist. A contact with any of these emails
                    // is left out of the list.
                    ArrayList<String> emails = EKFramework.sharedInstance().listAllBuyerEmails();

                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                        if (!ids.contains(contactId)) {
                            ids.add(contactId);
                            EKBuyer buyer = new EKBuyer();
                            // The query also returns phone rows, and DATA1 holds the number there.
                            // readEmail keeps only values containing "@", so a phone row leaves
                            // the email unset.
                            readEmail(buyer, cursor);

                            if (emails.contains(buyer.getEmail())) {
                                // The contact id has already been recorded, so the contact's
                                // remaining rows go to the else branch and can never add it.
                                continue;
                            }

                            // The contact id is kept on the buyer, and readContactName later uses
                            // it to look up structured names. The cursor value must parse as a
                            // long.
                            buyer.setDBTempID(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))));
                            // Reads phone data only from the contact's first row. readPhones
                            // returns early for an email row, and later phone rows of the same
                            // contact are not read.
                            readPhones(buyer, cursor);
                            readDisplayName(buyer, cursor);
                            loaded.add(buyer);
                        } else {
                            // A later email row can still show the contact is already a buyer.
                            EKBuyer other = new EKBuyer();
                            readEmail(other, cursor);
                            if ((other.getEmail() != null) && emails.contains(other.getEmail())) {
                                long id = Long.parseLong(contactId);
                                // Walks the list backwards, so removing an entry does not shift
                                // the indices still to be visited.
                                for (int i = loaded.size() - 1; i >= 0; i--) {
                                    if (loaded.get(i).getDBTempID() == id)
                                        loaded.remove(i);
                                }
                            }
                        }

                        // If this task has been requested to cancel, bail out.
                        if (isCancelled())
                            return null;
                    }
                }
            } catch (RuntimeException e) {
                // A replaced load may have its cursor closed while still reading it.
                if (isCancelled())
                    return null;
                // A failure in a task that was not cancelled is thrown again and is not silenced.
                throw e;
            }

            // The Boolean result is always null, because the outcome is carried in loaded.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (isCancelled())
                return;

            // Rows arrive sorted by display name, so buyers is in alphabetical order here.
            if (loaded != null)
                buyers = loaded;

            hideLoadingSpinner();
            refreshList();
            // Logs the milliseconds between setupContent recording the start time and the end of
            // this load.
            UULog.debug(EKContactListActivity.class, "onLoadFinished", String.format("\n\n\n GetContactsTimeLapse  %d\n\n\n",(System.currentTimeMillis() - loadStartTime)));
        }
    }

    /**
     * Request code used when opening the edit-buyer screen. The permission request in setupContent
     * uses 10001.
     */
    public static final int ADD_BUYER_REQUEST_CODE = 10002;

    private EKContactListActivity.ContactLoadTask contactLoadTask;
    private long                            loadStartTime;
    /**
     * Shared between the load task, which replaces it, and refreshList, which reads it. It starts
     * empty, so the list is blank until a load finishes.
     */
    ArrayList<EKBuyer>                      buyers = new ArrayList<>();
    private boolean                         inviteSent = false;          // Set to true when an invite has been sent.

    private void editBuyer(@NonNull EKBuyer buyer)
    {
        // Names are filled in only for the selected contact, not during the bulk load, so the
        // extra query runs once per selection.
        readContactName(buyer);

        Bundle bundle = new Bundle();
        bundle.putParcelable(EKExtra.BUYER, buyer);
        // Tells the edit screen that the buyer comes from the device contacts.
        bundle.putBoolean(EKEditBuyerActivity.EXTRA_CONTACT, true);

        launchActivityPushForResult(EKEditBuyerActivity.class, bundle, ADD_BUYER_REQUEST_CODE,
                this::onEditBuyerResult);
    }

    private void onEditBuyerResult(int resultCode, Intent data)
    {
        // Watch for an invitation being sent.
        if (resultCode == 3) {
            inviteSent = true;
            updateStatusMessage(R.string.invite_confirmation, EKStatusBar.StatusMessageType.Success);
            hideStatusContainerAfterDelay();
            // Runs the whole setup again: the spinner shows, permission is requested and the
            // contacts are reloaded, so the new buyer's email now excludes that contact.
            setupContent();
        }
    }

    private void onBuyerSelected(EKBuyer buyer)
    {
        editBuyer(buyer);
    }

    private void onPermissionResult(String permission, boolean granted)
    {
        if (granted) {
            // At this point we have permission from the user to access the contacts so let's launch
            // our initial contact load.
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            // The screen cannot work without contacts access, so a denial closes it.
            finish();
        }
    }

    private void refreshList()
    {
        // Rebuilds the whole list from buyers each time, adding a divider after every buyer that
        // matches the filter.
        listData.clear();
        for (EKBuyer buyer : buyers) {
            if (matchesFilter(filterText, buyer)) {
                listData.add(new EKContactListItem(buyer, () -> onBuyerSelected(buyer)));
                listData.add(new EKListDividerItem());
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    private void readEmail(EKBuyer buyer, Cursor dataCursor)
    {
        // Returns without change when the column is missing or the value has no "@", so the
        // buyer's email may stay null.
        int dataIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        if (dataIndex >= 0) {
            String email = dataCursor.getString(dataIndex);
            if ((email != null) && (email.contains("@"))) {
                buyer.setEmail(email);
            }
        }
    }

    private void readDisplayName(EKBuyer buyer, Cursor dataCursor)
    {
        // A missing or empty display name leaves the buyer's display name as it was.
        int dataIndex = dataCursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME);
        if (dataIndex >= 0) {
            String displayName = dataCursor.getString(dataIndex);
            if (UUString.isNotEmpty(displayName)) {
                buyer.setDisplayName(displayName);
            }
        }
    }

    private void readPhones(EKBuyer buyer, Cursor dataCursor)
    {
        int dataIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int typeIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

        int mimeIndex = dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        // Returns early for any row whose MIME type is not a phone row, so email rows never set
        // phone numbers. If the MIME column is absent, the row is read anyway.
        if ((mimeIndex >= 0) && !ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(dataCursor.getString(mimeIndex))) {
            return;
        }

        if ((dataIndex >= 0) && (typeIndex >= 0)) {
            String phoneNumber = dataCursor.getString(dataIndex);
            int    phoneType   = dataCursor.getInt(typeIndex);
            // Only mobile and work numbers are stored. Any other phone type, such as home, is
            // ignored.
            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                    buyer.setCellPhone(phoneNumber);
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                    buyer.setWorkPhone(phoneNumber);
                    break;
                }
            }
        }
    }

    private void readContactName(EKBuyer buyer)
    {
        Cursor cursor = null;

        try {
            // Builds the data directory URI of one contact from the id stored during loading, and
            // asks only for its structured-name rows.
            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, buyer.getDBTempID()),
                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            String[] columns = { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };
            String[] whereVariables = new String[]{ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

            ContentResolver cr = getContentResolver();
            cursor = cr.query(uri, columns, ContactsContract.Data.MIMETYPE + "=?", whereVariables, null);

            if (cursor != null && cursor.getCount() > 0) {
                // When several name rows exist, the last row with a non-empty value decides each
                // name.
                while (cursor.moveToNext()) {
                    String givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    String familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                    if (UUString.isNotEmpty(givenName)) {
                        buyer.setFirstName(givenName);
                    }

                    if (UUString.isNotEmpty(familyName)) {
                        buyer.setLastName(familyName);
                    }
                }
            }else{
                // With no structured name row, the display name becomes the first name. The catch
                // block below uses the same fallback.
                buyer.setFirstName(buyer.getDisplayName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            buyer.setFirstName(buyer.getDisplayName());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches case-insensitively as a substring: the filter "AN" matches "Dana". An empty filter
     * matches every buyer, and a buyer without a display name matches only an empty filter.
     */
    private static boolean matchesFilter(@Nullable String filterText, @NonNull EKBuyer buyer)
    {
        if (UUString.isEmpty(filterText)) {
            return true;
        } else {
            String displayName = buyer.getDisplayName();
            if (UUString.isEmpty(displayName)) {
                return false;
            } else {
                displayName = displayName.toLowerCase();
                filterText = filterText.toLowerCase();

                return displayName.contains(filterText);
            }
        }
    }

    //--------------------------------------------------------------------------
    //  Base Class Overrides
    //--------------------------------------------------------------------------

    @Override
    public void finish()
    {
        // If a contact was successfully invited, post our invitationSent result.
        if (inviteSent) {
            // This result code is posted only after an invite was sent. Otherwise the result is
            // left as it is.
            setResult(5);
        }

        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the screen first, then stops any load still running, so a stale task does not
        // update the list.
        super.onBackPressed();

        // Cleanup all async operations.
        if (contactLoadTask != null) {
            contactLoadTask.cancel(true);
        }
        getSupportLoaderManager().destroyLoader(0);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Reads one row per email or phone entry of every contact, sorted by display name. The
        // load task depends on CONTACT_ID, DATA1 and MIMETYPE from this projection.
        return new CursorLoader(
                this,
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.DATA1,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.Data.MIMETYPE
                },
                ContactsContract.Data.MIMETYPE + " = ? OR " +
                        ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                },
                ContactsContract.Data.DISPLAY_NAME + " ASC"
        );
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Passes the outcome to UUPermissions, which then calls the onPermissionResult callback
        // registered in setupContent.
        UUPermissions.handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected int getTitleResourceId()
    {
        return R.string.my_contacts;
    }

    //--------------------------------------------------------------------------
    //  EKSearchBar.Listener
    //--------------------------------------------------------------------------

    @Override
    public void onSearchTapped(@NonNull String filterText)
    {
        UULog.debug(getClass(), "onSearchTapped",  filterText);

        // Skips the rebuild when the text has not changed. onSearchTextChanged below applies the
        // same check.
        if (!UUString.areEqual(this.filterText, filterText)) {
            this.filterText = filterText;
            refreshList();
        }
    }

    @Override
    public void onSearchTextChanged(@NonNull String filterText)
    {
        UULog.debug(getClass(), "onSearchTextChanged",  filterText);

        if (!UUString.areEqual(this.filterText, filterText)) {
            this.filterText = filterText;
            refreshList();
        }
    }

    //--------------------------------------------------------------------------
    //  LoaderManager.LoaderCallbacks
    //--------------------------------------------------------------------------

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
    {
        // A newer cursor replaces the older one, so the previous task is cancelled and its result
        // is thrown away even if it has already read all its rows.
        if (contactLoadTask != null) {
            contactLoadTask.cancel(true);
        }
        contactLoadTask = new ContactLoadTask(data);
        contactLoadTask.execute();
    }

    //--------------------------------------------------------------------------
    //  Public Methods
    //--------------------------------------------------------------------------

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // The search bar goes into the list header once the layout is inflated, and this activity
        // receives its filter events.
        EKSearchBar searchBar = new EKSearchBar(this);
        listViewHeader.addView(searchBar);
        searchBar.setListener(this);
    }

    @Override
    public void setupContent()
    {
        // Clears any earlier list before loading, so nothing old shows while the spinner is up.
        showLoadingSpinner(R.string.loading_contacts);
        listData.clear();
        listAdapter.notifyDataSetChanged();

        loadStartTime = System.currentTimeMillis();
        // Starts the chain permission, loader, load task, then refreshList. If permission is
        // denied, the screen finishes.
        UUPermissions.requestPermissions(this, Manifest.permission.READ_CONTACTS, 10001, this::onPermissionResult);
    }
}
