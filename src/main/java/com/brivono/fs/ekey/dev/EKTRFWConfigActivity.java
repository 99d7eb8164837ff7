/*
 * Lets a developer edit five scanning parameters of the framework's DKScanningConfig and save
 * them. onCreate fills five text fields from the current config and wires the save button. On
 * click, each non-empty field is parsed and range-checked in turn and then written into the held
 * config object. Only when every non-empty field passes is the config handed to
 * saveDKScanningConfig and the screen finished. The first failing field shows a message box and
 * ends the handler, so nothing is saved and the screen stays open.
 */
package com.brivono.fs.ekey.dev;

import android.os.Bundle;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.DKScanningConfig;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import uu.toolbox.ui.UUAlert;

public class EKTRFWConfigActivity extends EKBaseActivity
{

    /**
     * Input fields, one per config value. A field left empty keeps that value unchanged on save.
     */
    private EKEditText rssiFilterLevelEditText;
    private EKEditText rssiRangeFilterEditText;
    private EKEditText rssiAverageEditText;
    private EKEditText outOfRangeTimeoutEditText;
    private EKEditText discoveryUpdateFreqEditText;

    /**
     * Config read from the framework in onCreate and changed by the save handler before it is
     * saved back.
     */
    private DKScanningConfig scanningConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ektrfw_config_activity);

        this.rssiFilterLevelEditText = findViewById(R.id.rssi_filter_level_et);
        this.rssiRangeFilterEditText = findViewById(R.id.rssi_range_filter_et);
        this.rssiAverageEditText = findViewById(R.id.rssi_average_et);
        this.outOfRangeTimeoutEditText = findViewById(R.id.out_of_range_timeout_et);
        this.discoveryUpdateFreqEditText = findViewById(R.id.discovery_update_freq_et);

        final EKFramework framework = EKFramework.sharedInstance();
        this.scanningConfig = framework.getDKScanningConfig();

        // Each value is shown as String.valueOf text, the same form the save handler parses back,
        // so an untouched field parses without error.
        this.rssiFilterLevelEditText.setText(String.valueOf(this.scanningConfig.getRssiFilterLevel()));
        this.rssiRangeFilterEditText.setText(String.valueOf(this.scanningConfig.getRssiRangeFilter()));
        this.rssiAverageEditText.setText(String.valueOf(this.scanningConfig.getRssiAverage()));
        this.outOfRangeTimeoutEditText.setText(String.valueOf(this.scanningConfig.getOutOfRangeTimeout()));
        this.discoveryUpdateFreqEditText.setText(String.valueOf(this.scanningConfig.getDiscoveryUpdateFreq()));

        // The listener uses the framework captured in onCreate and reaches the fields through the
        // outer instance.
        findViewById(R.id.b_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null config is replaced by a new default object so the setters below have a
                // target.
                if(EKTRFWConfigActivity.this.scanningConfig == null) {
                    EKTRFWConfigActivity.this.scanningConfig = new DKScanningConfig();
                }
                // Null or empty text skips this field. Otherwise a parse failure and an
                // out-of-range value both show the same message and return. The bounds are
                // inclusive, so a value equal to RSSI_LOWER_VALUE or RSSI_UPPER_VALUE is accepted.
                if(EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText() != null && !EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText().toString().isEmpty()) {
                    int val;
                    try {
                        val = Integer.parseInt(EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI Filter level must be between -50 and -120", "OK", null);
                        return;
                    }
                    if(val > DKScanningConfig.RSSI_UPPER_VALUE || val < DKScanningConfig.RSSI_LOWER_VALUE) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI Filter level must be between -50 and -120", "OK", null);
                        return;
                    }
                    EKTRFWConfigActivity.this.scanningConfig.setRssiFilterLevel(val);
                }

                if(EKTRFWConfigActivity.this.rssiRangeFilterEditText.getText() != null && !EKTRFWConfigActivity.this.rssiRangeFilterEditText.getText().toString().isEmpty()) {
                    int val;
                    try {
                        val = Integer.parseInt(EKTRFWConfigActivity.this.rssiRangeFilterEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI out of range must be between -50 and -120", "OK", null);
                        return;
                    }
                    if(val > DKScanningConfig.RSSI_UPPER_VALUE || val < DKScanningConfig.RSSI_LOWER_VALUE) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI out of range must be between -50 and -120", "OK", null);
                        return;
                    }
                    // When both RSSI fields are filled, the filter level minus this value must
                    // fall within the inclusive difference bounds; for example, a filter of -70
                    // and a range of -88 give a difference of 18. The filter text reaches this
                    // point only if its own block parsed it, so this parseInt cannot throw.
                    if(EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText() != null && !EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText().toString().isEmpty()) {
                        int diff = Integer.parseInt(EKTRFWConfigActivity.this.rssiFilterLevelEditText.getText().toString()) - val;
                        if(diff < DKScanningConfig.RSSI_LOWER_DIFFERENCE_VALUE || diff > DKScanningConfig.RSSI_UPPER_DIFFERENCE_VALUE) {
                            UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI out of range must be 15-20 lower than RSSI Filter level", "OK", null);
                            return;
                        }
                    }
                    // Stored only after both the range check and the difference check pass.
                    EKTRFWConfigActivity.this.scanningConfig.setRssiRangeFilter(val);
                }

                // RSSI average is parsed as a float and must lie within the inclusive average
                // bounds, with the same message for a bad parse and for out of range.
                if(EKTRFWConfigActivity.this.rssiAverageEditText.getText() != null && !EKTRFWConfigActivity.this.rssiAverageEditText.getText().toString().isEmpty()) {
                    float val;
                    try {
                        val = Float.parseFloat(EKTRFWConfigActivity.this.rssiAverageEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI average must be between 0 and 1", "OK", null);
                        return;
                    }
                    if(val < DKScanningConfig.RSSI_AVERAGE_LOWER_VALUE || val > DKScanningConfig.RSSI_AVERAGE_UPPER_VALUE) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "RSSI average must be between 0 and 1", "OK", null);
                        return;
                    }
                    EKTRFWConfigActivity.this.scanningConfig.setRssiAverage(val);
                }

                // Timeout and update frequency are parsed as floats. Zero or negative values are
                // rejected, and no upper limit is checked.
                if(EKTRFWConfigActivity.this.outOfRangeTimeoutEditText.getText() != null && !EKTRFWConfigActivity.this.outOfRangeTimeoutEditText.getText().toString().isEmpty()) {
                    float val;
                    try {
                        val = Float.parseFloat(EKTRFWConfigActivity.this.outOfRangeTimeoutEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "Out of Range Timeout must be greater than zero", "OK", null);
                        return;
                    }
                    if(val <= 0) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "Out of Range Timeout must be greater than zero", "OK", null);
                        return;
                    }
                    EKTRFWConfigActivity.this.scanningConfig.setOutOfRangeTimeout(val);
                }

                if(EKTRFWConfigActivity.this.discoveryUpdateFreqEditText.getText() != null && !EKTRFWConfigActivity.this.discoveryUpdateFreqEditText.getText().toString().isEmpty()) {
                    float val;
                    try {
                        val = Float.parseFloat(EKTRFWConfigActivity.this.discoveryUpdateFreqEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "Discovery Update Frequency must be greater than zero", "OK", null);
                        return;
                    }
                    if(val <= 0) {
                        UUAlert.showMessageBox(EKTRFWConfigActivity.this, "Discovery Update Frequency must be greater than zero", "OK", null);
                        return;
                    }
                    EKTRFWConfigActivity.this.scanningConfig.setDiscoveryUpdateFreq(val);
                }

                // Reached only when no check returned, so a form with an invalid field is never
                // saved. finish then closes the screen.
                framework.saveDKScanningConfig(EKTRFWConfigActivity.this.scanningConfig);

                EKTRFWConfigActivity.this.finish();

            }
        });

    }
}
