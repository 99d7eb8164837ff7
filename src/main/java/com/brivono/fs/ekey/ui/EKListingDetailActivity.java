/*
 * Shows one listing as a scrolling list, with a footer and actions that depend on whether the
 * listing carries buyer feedback. setupContent reads the listing from the launch intent and copies
 * its feedback, agent, device snapshot and recommended-to buyers into fields. populateListData
 * then rebuilds every row from those fields, and updateFooter picks the footer. The share path
 * checks storage permission, builds HTML and plain-text bodies, optionally writes the listing
 * image to a cache file and opens a chooser. The recommend path opens a buyer chooser, sends the
 * recommendation, refreshes the recommended-to buyers and rebuilds the list.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateCategoryRating;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateFeedback;
import com.brivono.fs.ekey.framework.data.models.EKListingCategoryRating;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;
import com.brivono.fs.ekey.ui.core.EKBuyerFeedbackCategoryRatingItem;
import com.brivono.fs.ekey.ui.core.EKBuyerFeedbackOverallRatingItem;
import com.brivono.fs.ekey.ui.core.EKDeviceSnapshotBuilder;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKListingDetailBuilder;
import com.brivono.fs.ekey.ui.core.EKListingDetailItem;
import com.brivono.fs.ekey.ui.core.EKListingFeedbackCategoryRatingItem;
import com.brivono.fs.ekey.ui.core.EKListingFeedbackOverallRatingItem;
import com.brivono.fs.ekey.ui.widgets.EKAgentInfoBar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKListingDetailActivity extends EKListViewActivity
{
  /**
   * Required: setupContent finishes the activity when no listing arrives in the intent, so every
   * other method assumes this is non-null.
   */
  private EKListing listing;
  private EKBuyerFeedback buyerFeedback;
  private EKListingAggregateFeedback listingAggregateFeedback;
  private EKAgent agent;
  private EKDeviceSnapshot deviceSnapshot;
  /**
   * Starts as the listing's own list and is replaced by the refreshed list after a recommendation
   * is sent.
   */
  private ArrayList<EKBuyerSummary> recommendedTo;
  /**
   * Created once in setupContent and rebuilt on every populateListData call, so its rows always
   * reflect the current listing fields.
   */
  private EKListingDetailBuilder detailBuilder;
  /**
   * Defaults to false when the intent lacks the extra; it must be read before the detail builder
   * is constructed, because it is passed to that builder.
   */
  private boolean showStatus = false;

  /**
   * Returns an empty string when there is no buyer feedback; otherwise each null listing or
   * feedback field becomes an empty string, so the word null never appears in the shared body.
   */
  private String buildHtmlShareText()
  {
    if (buyerFeedback != null)
    {
      String address = listing.getAddress();
      if (address == null)
      {
        address = "";
      }
      String city = listing.getCity();
      if (city == null)
      {
        city = "";
      }
      String state = listing.getState();
      if (state == null)
      {
        state = "";
      }
      String zip = listing.getZip();
      if (zip == null)
      {
        zip = "";
      }
      String mlsName = listing.getMlsName();
      if (mlsName == null)
      {
        mlsName = "";
      }
      // The map query joins address, city, state and zip as "address city, state zip" (address A,
      // city B, state C, zip D gives "A B, C D") and is URI-encoded so spaces and commas survive.
      String link = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(address + " " + city + ", " + state + " " + zip);

      // The street address gets its own paragraph, so this line carries only city, state and zip;
      // both lines link to the same map search.
      String topLine = String.format(Locale.getDefault(), "%s, %s %s", city, state, zip);

      String label = buyerFeedback.getLabel();
      if (label == null)
      {
        label = "";
      }

      String generalNote = buyerFeedback.getGeneralNote();
      if (generalNote == null)
      {
        generalNote = "";
      }

      String labelHtml = "<p><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + label + "</span></p>";
      String addressHtml = "<p><a href=\"" + link + "\"><span style=\"color: #6a93d4; font-size:14px; font-family:arial; font-weight:normal;\">" + address + "</span></a></p>";
      String topLineHtml = "<p><a href=\"" + link + "\"><span style=\"color: #6a93d4; font-size:14px; font-family:arial; font-weight:normal;\">" + topLine + "</span></a></p>";

      // One decimal in the default locale, so a rating of 4.0 becomes "4.0", and some locales use
      // a comma as the separator.
      String overallRatingLine = String.format(Locale.getDefault(), "%.1f", buyerFeedback.getOverallRating());
      String mlsNameHtml = "<table cellpadding=\"0\"><tbody><tr><td><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + applicationContext.getResources().getString(R.string.mls_name_label) + ": </span></td><td><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:normal;\">" + mlsName + "</span></td></tbody></table>";
      String mlsId = "";
      if (listing.getMlsId() != null)
      {
        mlsId = listing.getMlsId();
      }
      String mlsIdHtml = "<table cellpadding=\"0\"><tbody><tr><td><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + applicationContext.getResources().getString(R.string.mls_id) + ": </span></td><td><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:normal;\">" + mlsId + "</span></td></tbody></table>";
      String overallRatingHtml = "<table cellpadding=\"0\"><tbody><tr><td><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + applicationContext.getResources().getString(R.string.overall_rating) + "</span></td><td><span style=\"color: #434343; font-size:18px; font-family:arial; font-weight:bold;\">" + overallRatingLine + "</span></td></tbody></table>";
      String generalNotesHtml = "<p><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + applicationContext.getResources().getString(R.string.general_notes) + ": </span></p>";
      String noteHtml = "<p><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:normal;\">" + generalNote + "</span></p>";
      String catHtml = "";
      // A category is emitted only when it has a positive rating or a non-empty note; a category
      // rated 0 or null with no note is skipped entirely.
      for (EKListingCategoryRating catRating : buyerFeedback.getCategoryRatings())
      {
        String catName = catRating.getName();
        if (catName == null)
        {
          catName = "";
        }

        String ratingOutOf = "";
        // Null, zero or negative ratings leave the number blank, so a category with only a note
        // shows "Name: " followed by the note.
        if (catRating.getRating() != null && catRating.getRating() > 0)
        {
          ratingOutOf = String.format(Locale.getDefault(), "%d", catRating.getRating());
        }

        String ratingNote = "";

        if (UUString.isNotEmpty(catRating.getNote()))
        {
          ratingNote = catRating.getNote();
        }

        if (UUString.isNotEmpty(ratingOutOf) || UUString.isNotEmpty(ratingNote))
        {
          catHtml = catHtml + "<p><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:bold;\">" + catName + ": " + ratingOutOf + "</span></p>";
          catHtml = catHtml + "<p><span style=\"color: #434343; font-size:14px; font-family:arial; font-weight:normal;\">" + ratingNote + "</span></p>";
        }
      }
      // Section order: label, address, city line, MLS name, MLS id, overall rating, general-notes
      // heading, note, then the categories.
      return "<html>" + labelHtml + addressHtml + topLineHtml + mlsNameHtml + mlsIdHtml + overallRatingHtml + generalNotesHtml + noteHtml + catHtml + "</html>";
    }

    return "";
  }

  /**
   * Mirrors buildHtmlShareText with the same null handling and the same category skip rule, but
   * separates sections with blank lines instead of markup.
   */
  private String buildPlainShareText()
  {
    if (buyerFeedback != null)
    {
      String address = listing.getAddress();
      if (address == null)
      {
        address = "";
      }
      String city = listing.getCity();
      if (city == null)
      {
        city = "";
      }
      String state = listing.getState();
      if (state == null)
      {
        state = "";
      }
      String zip = listing.getZip();
      if (zip == null)
      {
        zip = "";
      }
      String mlsName = listing.getMlsName();
      if (mlsName == null)
      {
        mlsName = "";
      }

      // Unlike the HTML version, address and city line are combined here, split by a newline.
      String topLine = String.format(Locale.getDefault(), "%s\n%s, %s %s", address, city, state, zip);

      String label = buyerFeedback.getLabel();
      if (label == null)
      {
        label = "";
      }

      String generalNote = buyerFeedback.getGeneralNote();
      if (generalNote == null)
      {
        generalNote = "";
      }

      String labelTextPlus2 = label + "\n\n";
      String topLineTextPlus2 = topLine + "\n\n";

      String mlsNameText = applicationContext.getResources().getString(R.string.mls_name_label) + ": " + mlsName + "\n\n";
      String mlsId = "";
      if (listing.getMlsId() != null)
      {
        mlsId = listing.getMlsId();
      }
      String mlsIdText = applicationContext.getResources().getString(R.string.mls_id) + ": " + mlsId + "\n\n";
      String overallRatingLine = String.format(Locale.getDefault(), "%.1f", buyerFeedback.getOverallRating());
      String overallRatingText = applicationContext.getResources().getString(R.string.overall_rating) + ": " + overallRatingLine + "\n\n";
      // Heading followed by a single newline, so the note text sits directly under it.
      String generalNotesHtml = applicationContext.getResources().getString(R.string.general_notes) + "\n";
      String noteTextPlus2 = generalNote + "\n\n";

      String catHtml = "";
      for (EKListingCategoryRating catRating : buyerFeedback.getCategoryRatings())
      {
        String catName = catRating.getName();
        if (catName == null)
        {
          catName = "";
        }

        String ratingOutOf = "";
        if (catRating.getRating() != null && catRating.getRating() > 0)
        {
          ratingOutOf = String.format(Locale.getDefault(), "%d", catRating.getRating());
        }

        String ratingNote = "";

        if (UUString.isNotEmpty(catRating.getNote()))
        {
          ratingNote = catRating.getNote();
        }

        if (UUString.isNotEmpty(ratingOutOf) || UUString.isNotEmpty(ratingNote))
        {
          // Each kept category becomes a "name: rating" line, then its note and a blank line; a
          // rating of 3 with no note gives "Name: 3", an empty line and a blank line.
          catHtml = catHtml + catName + ": " + ratingOutOf + "\n";
          catHtml = catHtml + ratingNote + "\n\n";
        }
      }
      // Same section order as the HTML body, so both bodies describe the feedback identically.
      return labelTextPlus2 + topLineTextPlus2 + mlsNameText + mlsIdText + overallRatingText + generalNotesHtml + noteTextPlus2 + catHtml;
    }

    return "";
  }

  /**
   * Sharing writes an image file, so it needs write-storage permission; without it, a permission
   * screen is pushed with request code 1001 and onStoragePermissionResult resumes the flow.
   */
  private void onShareButtonClicked(View view)
  {
    if (UUPermissions.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      shareListing();
    }
    else
    {
      launchActivityPushForResult(EKShareListingFilePermissionsActivity.class, 1001, (resultCode, data) -> onStoragePermissionResult(resultCode, data));
    }
  }

  /**
   * The result code is ignored and permission is checked again; if it is still missing, nothing is
   * shared and no message is shown.
   */
  private void onStoragePermissionResult(int resultCode, Intent data)
  {
    if (UUPermissions.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      shareListing();
    }
  }

  /**
   * A null refresh result leaves the current rows untouched.
   */
  private void onListingRefreshed(EKListing listingItem)
  {
    if (listingItem != null)
    {
      recommendedTo = listingItem.getRecommendedTo();
      populateListData();
    }
  }

  /**
   * Acts only on RESULT_OK with data, so a cancelled chooser sends nothing; the success status is
   * shown and later hidden, then a refresh of recommended-to buyers rebuilds the list through
   * onListingRefreshed.
   */
  private void onBuyerChooserResult(int resultCode, Intent data)
  {
    if (resultCode == RESULT_OK && data != null)
    {
      // Raw list of buyers picked in the chooser, sent keyed by the listing's MLS id.
      ArrayList buyers = data.getParcelableArrayListExtra(EKExtra.BUYER_LIST);
      EKFramework.sharedInstance().recommendListingToBuyers(listing.getMlsId(), buyers);

      updateStatusMessage(R.string.recommendation_sent, EKStatusBar.StatusMessageType.Success);
      hideStatusContainerAfterDelay();

      EKFramework.sharedInstance().refreshRecommendedTo(listing, listingItem -> onListingRefreshed(listingItem));
    }
  }

  /**
   * Passes the listing's MLS id to the chooser, which is started with request code 10001 and
   * reports back to onBuyerChooserResult.
   */
  private void startRecommendation()
  {
    Bundle extras = new Bundle();
    extras.putString(EKExtra.LISTING_ID, listing.getMlsId());

    launchActivityPushForResult(EKRecommendHomesBuyerChooserActivity.class, extras, 10001, (resultCode, data) -> onBuyerChooserResult(resultCode, data));
  }

  /**
   * The bar goes into the list footer and is hidden when there is no agent; updateFooter only
   * calls this when an agent exists.
   */
  private void addAgentInfoBar()
  {
    EKAgentInfoBar agentBar = new EKAgentInfoBar(this);
    listViewFooter.addView(agentBar);
    agentBar.setVisibility(agent != null ? View.VISIBLE : View.GONE);
    if (agent != null)
    {
      agentBar.updateAgent(agent.getAgentBranding());
    }
  }

  /**
   * The share icon is drawn at the button's start, padded by the button_drawable_padding
   * dimension.
   */
  private void addShareButton()
  {
    Button shareButton = addButtonToolbar().addButton(R.string.share_caps);
    shareButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.share), null, null, null);
    shareButton.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.button_drawable_padding));
    shareButton.setOnClickListener(view -> onShareButtonClicked(view));
  }
  
  /**
   * Clears the footer first so repeated calls never stack views; buyer feedback wins, giving a
   * share button, otherwise an agent gives the agent bar, and with neither the footer stays empty.
   */
  private void updateFooter()
  {
    listViewFooter.removeAllViews();

    if (buyerFeedback != null)
    {
      addShareButton();
    }
    else if (agent != null)
    {
      addAgentInfoBar();
    }
  }

  /**
   * Rebuilds all rows from scratch on every call in a fixed order: detail rows, device snapshot,
   * recommended-to section, recommend button, then feedback rows. It runs from setupContent, from
   * the detail builder's callback and after a recommended-to refresh.
   */
  private void populateListData()
  {
    listData.clear();

    detailBuilder.build();
    listData.addAll(detailBuilder.getItems());

    if (deviceSnapshot != null)
    {
      // Snapshot rows are built without their own footer so they flow into the rows that follow.
      EKDeviceSnapshotBuilder snapshotBuilder = new EKDeviceSnapshotBuilder(deviceSnapshot, false);
      snapshotBuilder.setAddFooter(false);
      snapshotBuilder.build();
      listData.addAll(snapshotBuilder.getItems());
    }

    if (recommendedTo != null && recommendedTo.size() > 0)
    {
      listData.add(new EKListSectionHeaderItem(R.string.recommended_to));
      listData.add(new EKListDividerItem());
      for (int index = 0; index < recommendedTo.size(); index++)
      {
        EKBuyerSummary buyer = recommendedTo.get(index);
        listData.add(new EKListingDetailItem(buyer));

        // Buyers are separated by indented dividers and the last one closes with a full-width
        // divider; with 3 buyers the dividers are indented, indented, full.
        if (index < recommendedTo.size() - 1)
        {
          listData.add(new EKIndentedListDividerItem());
        }
        else
        {
          listData.add(new EKListDividerItem());
        }
      }
    }

    // add the 'recommend' button if conditions are met
    if (buyerFeedback == null && EKFramework.sharedInstance().canRecommendListings() && listing.canRecommend())
    {
      // Tapping the centered button starts the buyer chooser through startRecommendation.
      EKListButtonItem recommendButtonItem = new EKListButtonItem(R.layout.list_button_centered_item, R.string.recommend, () -> startRecommendation());
      listData.add(recommendButtonItem);
    }

    // add feedback if viewing feedback
    if (buyerFeedback != null)
    {
      // Reports the feedback as viewed on each rebuild, not just the first, since this runs every
      // time the list is repopulated.
      EKFramework.sharedInstance().viewedFeedback(buyerFeedback);

      // Individual buyer feedback takes precedence; each category row is followed by a divider.
      listData.add(new EKBuyerFeedbackOverallRatingItem(buyerFeedback));

      for (EKListingCategoryRating catRating : buyerFeedback.getCategoryRatings())
      {
        listData.add(new EKBuyerFeedbackCategoryRatingItem(catRating));
        listData.add(new EKListDividerItem());
      }
    }
    else if (listingAggregateFeedback != null)
    {
      // Aggregate feedback is shown only when the listing carries no individual buyer feedback.
      listData.add(new EKListingFeedbackOverallRatingItem(listingAggregateFeedback));

      for (EKListingAggregateCategoryRating catRating : listingAggregateFeedback.getCategoryRatings())
      {
        listData.add(new EKListingFeedbackCategoryRatingItem(catRating));
        listData.add(new EKListDividerItem());
      }
    }

    // The adapter is told only after all rows are in place, so it never draws a half-built list.
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Feedback views get a title built from the feedback; otherwise the listing address is used.
   */
  private void updateTitle()
  {
    if (buyerFeedback != null)
    {
      navHeader.setTitle(EKStrings.formatBuyerFeedbackDetailTitle(buyerFeedback));
    }
    else
    {
      navHeader.setTitle(listing.getAddress());
    }
  }

  /**
   * Both bodies go into one text/html send intent with an empty subject. A listing image, when
   * available, is compressed to JPEG at quality 100, written to share_image.jpg in the external
   * cache dir (replacing any earlier copy) and attached through a FileProvider URI whose authority
   * comes from a string resource. Any exception is logged at debug level and no chooser appears;
   * the finally block closes the stream, which is still null when there was no image.
   */
  private void shareListing()
  {
    FileOutputStream out = null;
    try
    {
      String bodyHtml = buildHtmlShareText();
      String bodyPlain = buildPlainShareText();

      final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
      sharingIntent.setType("text/html");
      sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyPlain);
      sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml);

      Bitmap listingBitmap = EKFramework.sharedInstance().getListingImage(listing, -1, -1);
      if (listingBitmap != null)
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        listingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        File imageFile = new File(getExternalCacheDir(), "share_image.jpg");
        out = new FileOutputStream(imageFile);

        out.write(bos.toByteArray());

        Uri imageUri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider_name), imageFile);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
      }
      // The chooser is titled with the email string.
      startActivity(Intent.createChooser(sharingIntent, getString(R.string.email)));
    }
    catch (Exception ex)
    {
      UULog.debug(EKListingDetailActivity.class, "shareListing", ex);
    }
    finally
    {
      UUCloseable.safeClose(out);
    }
  }

  /**
   * Intent extras are read first; a missing listing logs an error and finishes, and the return
   * stops the rest from running. After that the fields are copied from the listing, the builder is
   * created, and title, list and footer are set in that order.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void setupContent()
  {
    Intent intent = getIntent();
    if (intent != null)
    {
      if (intent.hasExtra(EKExtra.LISTING))
      {
        listing = intent.getParcelableExtra(EKExtra.LISTING);
      }

      if (intent.hasExtra(EKExtra.SHOW_STATUS))
      {
        this.showStatus = intent.getBooleanExtra(EKExtra.SHOW_STATUS, false);
      }
    }

    if (listing == null)
    {
      UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
      finish();

      return;
    }

    buyerFeedback = listing.getBuyerFeedback();
    listingAggregateFeedback = listing.getListingAggregateFeedback();
    agent = listing.getAgent();
    deviceSnapshot = listing.getDeviceSnapshot();
    recommendedTo = listing.getRecommendedTo();

    // Stays null when there is no feedback or its label is empty, so the builder gets either a
    // real label or none.
    String feedbackLabel = null;
    if (buyerFeedback != null && UUString.isNotEmpty(buyerFeedback.getLabel()))
    {
      feedbackLabel = buyerFeedback.getLabel();
    }

    // The builder calls back into populateListData, so anything it loads later rebuilds the whole
    // list.
    detailBuilder = new EKListingDetailBuilder(this, listing, feedbackLabel, showStatus, () -> populateListData());
    
    updateTitle();
    populateListData();
    updateFooter();
  }

  /**
   * Returns -1 rather than a resource id; the header title is set from listing data in
   * updateTitle.
   */
  @Override
  protected int getTitleResourceId()
  {
    return -1;
  }
}
