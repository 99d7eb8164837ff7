package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.exifinterface.media.ExifInterface;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.widgets.EKEditText;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUTools;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UURemoteImage;

/**
 * The activity for editing the agent's profile information.
 */
public class EKMyProfileEditActivity extends EKBaseActivity
{
    /**
     * The unique identifier that will represent the status message.
     */
    private final String statusMessageId = UURandom.randomUuidString();

    /**
     * The branding for the current agent, used to grab the information for any changes;
     */
    private SPAgentBranding branding;

    /**
     * The URL of the current profile image.
     */
    private String photoUrl;

    /**
     * True if the profile photo was changed, else false.
     */
    private boolean photoChanged;

    /**
     * True if the save succeeded, else false.
     */
    private boolean saveSucceeded;

    /**
     * The last error generated, if any, by an upload request.
     */
    private UUError lastError;

    /**
     * The number of pending save requests, when it hits 0, we know the requests have finished.
     */
    private int pendingRequests;

    /**
     * Reference to the temporary photo file.
     */
    private File tempPhotoFile;

    /**
     * Email and phone from the last applied branding, with null stored as "". The trimmed,
     * normalized field values are compared against these to decide whether anything changed.
     */
    private String savedEmail;

    private String savedPhone;

    /**
     * RelativeLayout of entire view.
     */
    private RelativeLayout rootLayout;

    /**
     * ImageView of the agent's profile photo.
     */
    private ImageView photoView;

    /**
     * AppCompatButton that fires edit/replace photo requests.
     */
    private AppCompatButton editPhotoButton;

    /**
     * EditText field of user email.
     */
    private EKEditText emailField;

    /**
     * EditText field of user phone number.
     */
    private EKEditText phoneField;

    /**
     * TextView used to show error/hint messages for user email and phone.
     */
    private AppCompatTextView hintView;

    /**
     * AppCompatButton used to save any user preference updates.
     */
    private AppCompatButton saveButton;

    /**
     * Loads a photo as a bitmap to work with.
     *
     * @param uri The pathway to the photo.
     */
    private Bitmap loadBitmap(Uri uri)
    {
        Bitmap b = null;
        InputStream is = null;

        try
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inDither = true;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            is = getContentResolver().openInputStream(uri);
            // Returns null when the stream can't be opened or decoded; the caller skips the photo
            // in that case.
            b = BitmapFactory.decodeStream(is, null, o);
        }
        catch (Exception e)
        {
            UULog.debug(getClass(), "getBitmap", e);
        }
        finally
        {
            UUCloseable.safeClose(is);
        }

        return b;
    }

    /**
     * Returns the EXIF orientation tag value of the photo (ORIENTATION_NORMAL if the tag is missing).
     * Will return 0 if the photo can't be opened or read.
     *
     * @param uri The URI string of the photo from which to grab the orientation data
     */
    private int getImageOrientation(@NonNull Uri uri)
    {
        InputStream in = null;

        // 0 is returned when the photo can't be opened or read; the caller skips rotation for 0.
        int orientation = 0;

        try
        {
            in = getContentResolver().openInputStream(uri);

            if (in != null)
            {
                ExifInterface exif = new ExifInterface(in);
                // A missing tag gives ORIENTATION_NORMAL. That is nonzero, so the caller still
                // rewrites the file, but with no rotation.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                UULog.debug(getClass(), "getOrientation", "Orientation: " + orientation);
            }
        }
        catch (Exception ex)
        {
            UULog.debug(getClass(), "getOrientation", ex);
        }
        finally
        {
            UUCloseable.safeClose(in);
        }

        return orientation;
    }


    /**
     * Enables/disables the Save button, enabled if the user email and phone are valid.
     *
     * @param ignoreValidation True to only reset the hint and Save button, else false.
     */
    private void validateInputs(boolean ignoreValidation)
    {
        // Save starts disabled with no hint; only the first branch below enables it. With
        // ignoreValidation it stays disabled.
        saveButton.setEnabled(false);
        hintView.setText("");

        String email = emailField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        // Strips the dashes added by phoneWatcher before comparing, e.g. "555-123-4567" becomes
        // "5551234567".
        phone = PhoneNumberUtils.normalizeNumber(phone);

        if (ignoreValidation)
        {
            return;
        }

        boolean validEmail = isValidEmail(email);
        boolean validPhone = isValidPhone(phone);

        // Save is enabled only when something changed and each changed field is valid. The four
        // cases are: only the photo changed; only the email changed and is valid; only the phone
        // changed and is valid; or both are valid and anything changed.
        if ((savedEmail.equals(email) && savedPhone.equals(phone) && photoChanged) ||                   // Email and Phone the same and take a new photo
            (savedPhone.equals(phone) && (validEmail) && !savedEmail.equalsIgnoreCase(email)) ||        // Email is dirty and new value is valid
            (savedEmail.equals(email) && (validPhone) && !savedPhone.equalsIgnoreCase(phone)) ||        // Phone# is dirty and new value is valid
            (validEmail && validPhone && (photoChanged || !savedEmail.equalsIgnoreCase(email) || !savedPhone.equalsIgnoreCase(phone))))                  // Phone# and Email are both valid
        {
            hintView.setText("");
            saveButton.setEnabled(true);
        }
        else if ((!savedPhone.equals(phone) && UUString.isEmpty(phone)) || (!savedEmail.equals(email) && UUString.isEmpty(email)))      // Previous email or phone then trying to delete
        {
            hintView.setText(R.string.error_email_mobile_delete );
        }
        else if (!savedEmail.equals(email) && !validEmail)
        {
            hintView.setText(R.string.hint_to_enter_valid_email);
        }
        else if (!savedPhone.equals(phone) && !validPhone)
        {
            hintView.setText(R.string.hint_to_enter_valid_phone);
        }
    }

    /**
     * Reg-ex filter for validating email id.
     *
     * @param email String email id entered by user
     */
    private boolean isValidEmail(String email)
    {
        Pattern regex = Pattern
                .compile("\\A(?:[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\."
                                + "[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9]"
                                + "(?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9]"
                                + "(?:[a-z0-9-]*[a-z0-9])?)\\Z",
                        Pattern.CASE_INSENSITIVE);

        Matcher matcher = regex.matcher(email);

        return matcher.matches();
    }

    /**
     * Reg-ex filter for validating mobile number.
     *
     * @param phone String phone # entered by user
     */
    private boolean isValidPhone(String phone)
    {
        // matches() needs the whole string: one non-'0' character followed by 7 to 14 digits, so 8
        // to 15 characters in all. "5551234567" passes, "0551234567" fails, and a leading '+' is
        // accepted.
        Pattern regex = Pattern.compile("[^0][0-9]{7,14}$");

        Matcher matcher = regex.matcher(phone);

        return matcher.matches();
    }

    /**
     * If there are text changes to the email and phone, then enable/disable the save button
     */
    private final TextWatcher textWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            /* Do nothing */
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            /* Do nothing */
        }

        public void afterTextChanged(Editable s)
        {
            // Fires for every change, including setText in applyBranding and the formatter's own
            // rewrites.
            validateInputs(false);
        }
    };

    /**
     * Applies formatting (-) to the mobile number text entered by user.
     */
    private PhoneNumberFormattingTextWatcher phoneWatcher;

    /**
     * When the user touches an area outside of the entry fields, we want to remove the on-screen keyboard.
     *
     * Also, validate the inputs.
     *
     * @param ignored The view that had the touch event.
     */
    private void onRootTapped(View ignored) {
        hideKeyboard();
        validateInputs(false);
    }

    /**
     * The onRootTapped touch listener.
     */
    private final View.OnClickListener rootClickListener = this::onRootTapped;

    private void finishWithResult()
    {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called if we have write access to the image files (we need this to replace the profile
     * photo).
     *
     * @param permission The permission to check.
     * @param success True if the request was successful, else false.
     */
    private void openGallery(String permission, boolean success) {
        if (success) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1001 is the one onActivityResult checks for.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1001);
        }
    }

    /**
     * Called if we have read access to the image files (we need this to replace the profile
     * photo).
     *
     * @param permission The permission to check.
     * @param success True if the request was successful, else false.
     */
    private void onReadPermissionResult(String permission, boolean success) {
        if (success) {
            // Second step of the chain: read permission, then write permission, then the gallery.
            // A denial at either step ends the chain with no message.
            UUPermissions.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1000, this::openGallery);
        }
    }

    /**
     * Initialize the views for the edit activity.
     *
     * @param intent The extras of the original intent.
     */
    private void bindViews(Bundle intent) {
        photoView = findViewById(R.id.agentPhoto);

        // The launching bundle must carry these; a missing key reads as 0.
        int width = intent.getInt("width");
        int height = intent.getInt("height");
        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        // The params are changed in place during onCreate, before the first layout pass, so the
        // photo keeps the size it had on the profile page.
        params.width = width;
        params.height = height;

        rootLayout = findViewById(R.id.bg);
        editPhotoButton = findViewById(R.id.edit_pic_b);
        emailField = findViewById(R.id.et_email);
        phoneField = findViewById(R.id.et_phone);
        hintView = findViewById(R.id.emailPhoneHint);
        saveButton = findViewById(R.id.b_save);


        TextView labelTextView_email =  findViewById(R.id.email_label_tv);
        // Appends a colon each time this runs, so bindViews must run only once per view inflation.
        labelTextView_email.append( ":" );

        TextView labelTextView_mobile =  findViewById(R.id.mobile_label_tv);
        labelTextView_mobile.append( ":" );

        /* Register Listeners */
        rootLayout.setOnClickListener(rootClickListener);

        editPhotoButton.setOnClickListener(this::onEditPhotoClicked);
        photoView.setOnClickListener(this::onEditPhotoClicked);

        saveButton.setOnClickListener(this::onSaveClicked);

        emailField.addTextChangedListener(textWatcher);

        phoneField.addTextChangedListener(textWatcher);
        // Formats as the user types, using US rules. Validation normalizes the text, so the dashes
        // never reach the comparison.
        phoneWatcher = new PhoneNumberFormattingTextWatcher(Locale.US.getCountry());
        phoneField.addTextChangedListener(phoneWatcher);
    }

    /**
     * Resets the baseline to the branding and clears photoChanged. The resulting setText calls
     * trigger validation, which disables Save when nothing differs.
     */
    private void applyBranding()
    {
        if (branding != null)
        {
            savedEmail = branding.getEmail();
            savedPhone = branding.getPhone();
            photoChanged = false;

            savedEmail = savedEmail == null ? "" : savedEmail;
            // Digits only, as validateInputs reads the field: a stored "555-0101" is unchanged when the field shows it.
            savedPhone = savedPhone == null ? "" : PhoneNumberUtils.normalizeNumber(savedPhone);

            emailField.setText(savedEmail);
            // The field shows the formatted number.
            phoneField.setText(PhoneNumberUtils.formatNumber(savedPhone, Locale.US.getCountry()));

            photoUrl = branding.getPhotoUrl();

            Bitmap bitmap = UURemoteImage.sharedInstance().getImage(photoUrl, false);

            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setImageResource(R.drawable.default_profile);
            }
        }
    }

    /**
     * The parameter is inverted: true disables every control, false enables them.
     */
    private void setFormEnabled(boolean formDisabled)
    {
        emailField.setEnabled(!formDisabled);
        phoneField.setEnabled(!formDisabled);

        saveButton.setEnabled(!formDisabled);

        photoView.setEnabled(!formDisabled);
        editPhotoButton.setEnabled(!formDisabled);
        rootLayout.setEnabled(!formDisabled);
    }

    /**
     * Called once per finished upload. Any failure sets saveSucceeded to false for good, and the
     * outcome is reported only when the count reaches 0.
     */
    private void onUploadFinished(boolean success)
    {
        // Decrement the number of pending requests, this will let use know when it's complete.
        pendingRequests --;

        if (!success)
        {
            // If it's not a success, then save failed.
            saveSucceeded = false;
        }

        if (pendingRequests == 0)
        {
            if (saveSucceeded)
            {
                applyBranding();

                // Hide the status, wait for a bit, then return!
                updateStatusMessage(statusMessageId, R.string.saved, EKStatusBar.StatusMessageType.Success);
                // After 2000 ms the screen closes with RESULT_OK, so the profile page refreshes.
                hideStatusContainerAfterDelay(2000, () -> finishWithResult() );
            }
            else
            {
                // Re-enables the form so the user can retry.
                setFormEnabled(false);

                if (lastError != null)
                {
                    // When both requests fail, the error from whichever finished last is shown.
                    String errorMessage = EKStrings.formatAuthorizationError(lastError);
                    updateStatusMessage(statusMessageId, errorMessage, EKStatusBar.StatusMessageType.Error);
                }
                else
                {
                    updateStatusMessage(statusMessageId, R.string.error_generate_authcode_process_failed, EKStatusBar.StatusMessageType.Error);
                }
            }
        }
    }

    private void onPhotoUploaded(UUError error, SPAgentBranding agent)
    {
        // Counts as success only with no error and a returned agent. A null error with a null
        // agent falls back to the generic message.
        if (error == null && agent != null)
        {
            // Save the branding reference, we need it if we have to reset the view.
            branding = agent;

            // The photo is saved, so a retry only needs the email and phone.
            photoChanged = false;

            // Delete the temporary file.  We don't need it anymore!
            if (!tempPhotoFile.delete())
            {
                UULog.debug(getClass(), "onActivityResult", "Failed to delete temp file!");
            }

            // Still gotta figure out if we have more requests.
            onUploadFinished(true);
        }
        else
        {
            // We failed to upload!
            lastError = error;

            // Still gotta figure out if we have more requests.
            onUploadFinished(false);
        }
    }

    /**
     * Saves the request locally and to the server.  This function will also display appropriate status messages
     * while it is processing the request.
     *
     * @param view The view that was tapped to trigger the save action.
     */
    private void onSaveClicked(View view)
    {
        // Reset you counters
        pendingRequests = 0;
        // Cleared before any request starts, because the callbacks read these.
        lastError = null;
        // Starts as true; any failed upload sets it to false.
        saveSucceeded = true;

        // Wheel of progress!
        updateStatusMessage(statusMessageId, R.string.saving, EKStatusBar.StatusMessageType.Progress);

        // Disable the view while doing saves.
        setFormEnabled(true);

        // Each counter increment comes before its request starts, so the count covers every
        // request already started.
        if (photoChanged)
        {
            // Save the profile photo.
            pendingRequests ++;
            String path = tempPhotoFile.getPath();
            EKFramework.sharedInstance().uploadKeyholderPhoto(path, this::onPhotoUploaded);
        }

        String email = emailField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        phone = PhoneNumberUtils.normalizeNumber(phone);

        // Save the email and phone together
        if (!savedEmail.equalsIgnoreCase( email ) || !savedPhone.equalsIgnoreCase( phone ) )
        {
            pendingRequests ++;
            EKFramework.sharedInstance().uploadKeyholderEmailPhone(email, phone, this::onProfileUploaded);
        }
    }

    private void onProfileUploaded(UUError error, SPAgentBranding agent)
    {
        if (error == null && agent != null)
        {
            // Save the branding reference, we may need it if we have to reset the form.
            branding = agent;

            // Decrement the number of remaining requests
            onUploadFinished(true);
        }
        else
        {
            // We failed to upload!
            lastError = error;

            // Still gotta figure out if we have more requests.
            onUploadFinished(false);
        }
    }

    /**
     * Opens the dialog for the user to select an image.
     *
     * @param view The view that was clicked.
     */
    private void onEditPhotoClicked(View view) {
        // First step of the permission chain that ends in openGallery.
        UUPermissions.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, 1001, this::onReadPermissionResult);
        UULog.debug(getClass(), "onEditPhotoClicked", "Edit photo");
    }

    //  ------------------------------------------------------------------------
    //  Image Processing Helper Functions
    //  ------------------------------------------------------------------------

    /**
     * If the passed in bitmap is over 100K, it will be scaled and cropped
     * to 300 x 300 pixels.
     */
    private Bitmap scaleIfLarge(Bitmap bitmap) {
        // Skip if 100K or less
        if (bitmap.getByteCount() <= 100 * 1024) {
            return bitmap;
        }
        // getByteCount is the in-memory pixel size, not the file size. An ARGB_8888 image of 160 x
        // 160 is 102400 bytes and is kept as is; 161 x 160 gets scaled.
        return UUTools.scaleAndCropBitmapByPixelDimensions(this, bitmap, 300, 300);
    }

    /**
     * Rotates the jpeg file at the given path according to its EXIF orientation value
     * and writes it back to the same file.
     *
     * @param path The path of the jpeg file
     * @param degrees The EXIF orientation value of the photo
     */
    private void rotateImageFile(String path, int degrees)
    {
        FileOutputStream out = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix m = new Matrix();
            switch(degrees)
            {
                // Only the three rotations are handled. Any other orientation value leaves the
                // identity matrix, and the file is re-encoded unchanged.
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
            }

            out = new FileOutputStream(new File(path));
            Bitmap rb = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
            rb.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "rotateIfNeeded", "Error rotating jpeg file", ex);
        }
        finally
        {
            UUCloseable.safeClose(out);
        }
    }

    /**
     * Writes the passed in bitmap as a jpeg to the external cache folder, with a
     * filename based on the current timestamp.
     *
     * @param bitmap The bitmap to save
     * @return the file with the bitmap data
     */
    private File saveBitmapToCache(Bitmap bitmap) {
        File f = null;
        FileOutputStream out = null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // write the bytes in file
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The millisecond timestamp keeps each file name distinct.
            String agentID = String.format(Locale.getDefault(), "keyholder_photo_%s", timestamp);

            // f is cleared if the write fails, so only a complete file is returned.
            f = new File(getExternalCacheDir(), agentID + ".jpeg");
            out = new FileOutputStream(f);
            out.write(baos.toByteArray());
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "saveBitmap", "Error rotating jpeg file", ex);
            UUCloseable.safeClose(out);
            out = null;
            if (f != null && f.exists() && !f.delete())
            {
                UULog.debug(getClass(), "saveBitmap", "Failed to delete partial file!");
            }
            f = null;
        }
        finally
        {
            UUCloseable.safeClose(out);
        }
        return f;
    }

    private void resetValidation() {
        hintView.setText("");
        saveButton.setEnabled(false);
    }

    //  ------------------------------------------------------------------------
    //  Overrides
    //  ------------------------------------------------------------------------

    @Override
    protected void handleImageDownloaded(@NonNull String url) {
        super.handleImageDownloaded(url);

        // Reacts only to the download of the photo currently shown.
        if (UUString.areEqual(photoUrl, url)) {
            Bitmap bitmap = UURemoteImage.sharedInstance().getImage(url, true);
            if (bitmap != null)  {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setImageResource(R.drawable.default_profile);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1001 matches the request started in openGallery.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {

                try {
                    int orientation = getImageOrientation(uri);
                    Bitmap bitmap = loadBitmap(uri);

                    if (bitmap != null) {
                        bitmap = scaleIfLarge(bitmap);
                        File savedFile = saveBitmapToCache(bitmap);
                        if (savedFile == null) {
                            return;
                        }
                        tempPhotoFile = savedFile;

                        // 0 means the orientation couldn't be read, so the file is left as
                        // decoded.
                        if(orientation != 0){
                            rotateImageFile(tempPhotoFile.getPath(), orientation);
                        }

                        // Set before validating, so a change of photo alone can enable Save.
                        photoChanged = true;

                        validateInputs(false);
                        photoView.setImageBitmap(bitmap);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_edit);

        // Views must exist before applyBranding and the validation calls below use them.
        bindViews(getIntent().getExtras());
        resetValidation();

        branding = EKFramework.sharedInstance().getCurrentAgentBranding();
        applyBranding();

        // Only clears the hint and keeps Save disabled; the field text is not validated yet.
        validateInputs(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The fields are null if bindViews never ran.
        if (emailField != null)
        {
            emailField.removeTextChangedListener(textWatcher);
        }

        if (phoneField != null)
        {
            phoneField.removeTextChangedListener(textWatcher);
            phoneField.removeTextChangedListener(phoneWatcher);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the result so UUPermissions can call onReadPermissionResult and openGallery.
        UUPermissions.handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
