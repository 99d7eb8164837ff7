package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.listings.EKListingSearchInputsCoordinator;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import uu.toolbox.logging.UULog;

/**
 * Allows a listing search to be modified and saved. A listing search manages the parameters
 * which are used to filter listings and save them for later processing.
 */
public class EKEditSavedSearchActivity extends EKListViewActivity
        implements EKListingSearchInputsCoordinator.Listener {

    // Layout references
    private ConstraintLayout rootLayout;
    private AppCompatButton saveButton;
    private AppCompatButton clearAllButton;
    private AppCompatButton deleteButton;
    private AppCompatTextView hintView;

    // Controllers
    private EKListingSearchInputsCoordinator inputsCoordinator;

    // Cached data
    private EKListingSearch search;
    /**
     * True makes the next layout pass rebuild the inputs coordinator. It starts true and is set
     * again after each save.
     */
    private boolean needsInputSetup = true;
    /**
     * The single layout listener that drives setupInputsCoordinator.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener inputsLayoutListener =
            this::setupInputsCoordinator;

    /**
     * Clears all of the input data.
     * @param view The clicked button.
     */
    private void onClearAllClicked(View view) {
        inputsCoordinator.clearAll();
    }

    /**
     * Handles the user pressing the delete button and prompts for the action to be
     * confirmed.
     * @param view The clicked button.
     */
    private void onDeleteClicked(View view) {
        askYesNoQuestion(
                -1,
                R.string.delete_saved_search_dialog_prompt,
                R.string.delete,
                R.string.cancel,
                this::onDeleteConfirmed);
    }

    /**
     * Save updated saved search inputs.
     * @param view The clicked button.
     */
    private void onSaveClicked(View view) {
        // Re-running setupContent after saving rebuilds the coordinator from the saved search, so
        // its changed state starts over from the saved values.
        EKFramework.sharedInstance().saveListingSearch(search);
        needsInputSetup = true;
        setupContent();
    }

    /**
     * Called when the user confirms they want to delete a saved search.
     * @param confirmed True if they confirmed the dialog.
     */
    private void onDeleteConfirmed(boolean confirmed) {
        if (confirmed) {
            EKFramework.sharedInstance().deleteListingSearch(search);
            finishWithResult(2);
        }
    }

    /**
     * Creates a new instance of the input coordinator to manage the inputs for the search.
     */
    private void setupInputsCoordinator() {
        // Runs on every global layout pass. The flag limits rebuilding to the first pass after
        // setupContent or a save; setupContent keeps only one listener registered.
        if (inputsCoordinator == null || needsInputSetup) {
            inputsCoordinator =
                    new EKListingSearchInputsCoordinator(this, search, this);
            inputsCoordinator.setupContent();
            needsInputSetup = false;

            // Sets the footer buttons for the fresh coordinator's initial state.
            updateFooterButtons(inputsCoordinator.hasDataChanged());
        }
    }

    /**
     * Styles the hint view such that the text is centered and aligned in the middle of
     * a solid background which has padding on each side.
     */
    private void styleHintView() {
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
        hintView.setTypeface(Typeface.create("ubuntu_medium", Typeface.NORMAL));
        hintView.setGravity(Gravity.CENTER);
        hintView.setBackgroundColor(getResources().getColor(R.color.white));

        int pad = getResources().getDimensionPixelSize(R.dimen.search_input_hint_margin);
        hintView.setPadding(pad, pad, pad, pad);
    }

    /**
     * Enables or disables the appropriate fields based on the input coordinator's state to
     * reflect if the search is allowed to be executed.
     * @param isDataChanged True if the data has changed.
     */
    private void updateFooterButtons(boolean isDataChanged) {
        boolean enabled = inputsCoordinator.canExecuteSearch();
        // Save needs both a change and a search that can be executed.
        saveButton.setEnabled(isDataChanged && enabled);
        UULog.debug(getClass(), "updateFooterButtons", "canExecuteSearch: " + enabled);

        int visibility = View.VISIBLE;
        // The hint about minimum search requirements shows only while the search cannot be
        // executed.
        if (enabled) {
            visibility = View.GONE;
        }
        hintView.setVisibility(visibility);
    }

    /**
     * Called when the input coordinator's inputs change.
     * @param dataChanged True if the data changed.
     */
    @Override
    public void onSearchInputsChanged(boolean dataChanged) {
        updateFooterButtons(dataChanged);
    }

    @Override
    protected int getTitleResourceId() {
        // The title comes from the search's display name, set at the end of setupContent.
        return -1;
    }

    @Override
    protected void setupContent() {
        // This method also runs again after each save. The footer is emptied below so toolbars do
        // not stack.
        super.setupContent();

        // Clear out all of the items.
        listViewFooter.removeAllViews();
        rootLayout = findViewById(R.id.rootLayout);

        // The hint view is created and added once. Later calls reuse it instead of adding a second
        // one.
        if (hintView == null) {
            // Add the hint view so it's appended at the end of the available items.
            hintView = new AppCompatTextView(this);
            hintView.setId(R.id.listingSearchInputHint);
            hintView.setText(R.string.search_minimum_requirements_warning);
            // The hint must be in rootLayout before setupFooterConstraints, which connects it by
            // id.
            rootLayout.addView(hintView);
        }

        // Setup the buttons.
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);

        // The button toolbar is added, redo the constraints.
        setupFooterConstraints();

        // Style the hint view.
        styleHintView();

        EKEditSavedSearchActivity me = this;
        saveButton = buttonToolbar.addButton(R.string.save);
        saveButton.setOnClickListener(me::onSaveClicked);

        clearAllButton = buttonToolbar.addButton(R.string.clear_all_caps);
        clearAllButton.setOnClickListener(me::onClearAllClicked);

        deleteButton = buttonToolbar.addButton(R.string.delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // Grab the listing search from our extras to display.
        search = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.LISTING_SEARCH)) {
                search = (EKListingSearch) intent.getParcelableExtra(EKExtra.LISTING_SEARCH);
            }
        }

        // Without a search the screen closes before any layout listener or title is set.
        if (search == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        // Setup the inputs coordinator.
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        // The coordinator is set up on a layout pass instead of directly here.
        // setupInputsCoordinator limits how often that repeats.
        vto.removeOnGlobalLayoutListener(inputsLayoutListener);
        vto.addOnGlobalLayoutListener(inputsLayoutListener);

        navHeader.setTitle(EKStrings.formatDisplayName(search));
    }

    /**
     * Sets up the footer constraints for the new hint view and the footer.
     */
    protected void setupFooterConstraints() {
        try {
            ConstraintLayout mainLayout = findViewById(R.id.rootLayout);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(mainLayout);

            int hintId = hintView.getId();
            int listId = listViewFooter.getId();
            cs.connect(hintId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(hintId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            // Pins the hint's bottom to the top of the footer, so it sits just above the toolbar
            // and stretches between the parent's edges.
            cs.connect(hintId, ConstraintSet.BOTTOM, listId, ConstraintSet.TOP);
            cs.applyTo(mainLayout);
        }
        catch (Exception ex) {
            // Layouts whose root isn't a constraint layout skip these constraints.
            UULog.debug(getClass(),"setupFooterConstraints", ex);
        }
    }
}
