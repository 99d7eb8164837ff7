/*
 * Describes one firmware flash job for a device and carries it across Android process boundaries
 * by writing itself to a Parcel as a single JSON string. toJson and fromJson are the only path in
 * and out of that string, and each field is keyed by a FlashRequestKey constant name.
 * prepareImages reads the three enable flags and builds the ordered imagesToFlash list from the
 * firmware set. Progress is held in state, imageIndex and imageProgressList, and the busy flag is
 * the only field read and written under a lock.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * This class specifies which of the three files included in the TRFirmwareSet class will be flashed and allows monitoring of the progress as
 * the device firmware is flashed.
 */

public final class TRDeviceFlashRequest implements Parcelable {


    /**
     * Each constant's name() is the JSON key, so renaming one changes the serialized form and
     * stops strings written earlier from reading that field back.
     */
    private enum FlashRequestKey {

        device,
        firmwareSet,
        flashMainController,
        flashSOCBluetooth,
        flashSOCApplication,
        postFlashTimeout,
        postFlashDiscoveryDelay,
        state,
        imageProgress

    }

    /**
     * Current State of Flashing Process
     */

    public enum State {

        NotStarted,
        Prepare,
        FlashImages,
        Finish,
        Complete;

        /**
         * Scans values() for a matching ordinal and returns null when none matches, for example a
         * code of 5 or -1. Because state is stored as an ordinal, reordering the constants changes
         * what stored codes mean.
         */
        @Nullable
        static State fromOrdinal (int code) {
            State[] all = State.values();
            for (State s : all) {
                if (s.ordinal() == code) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Parcelable serialization
     */

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * device, firmwareSet and state are written only when non-null. busy, imageIndex,
     * imagesToFlash and note are not written at all, so a copy rebuilt from a parcel starts them
     * at their field defaults.
     */
    @NonNull
    private JSONObject toJson () {
        JSONObject json = new JSONObject();
        if (device != null) {
            JsonFieldReader.put(json, FlashRequestKey.device, device.toJsonObject());
        }
        if (firmwareSet != null) {
            JsonFieldReader.put(json, FlashRequestKey.firmwareSet, firmwareSet.toJson());
        }
        JsonFieldReader.put(json, FlashRequestKey.flashMainController, flashMainControllerEnabled);
        JsonFieldReader.put(json, FlashRequestKey.flashSOCBluetooth, flashSocBluetoothEnabled);
        JsonFieldReader.put(json, FlashRequestKey.flashSOCApplication, flashSocApplicationEnabled);
        JsonFieldReader.put(json, FlashRequestKey.postFlashTimeout, postFlashTimeout);
        JsonFieldReader.put(json, FlashRequestKey.postFlashDiscoveryDelay, postFlashDiscoveryDelay);
        if (state != null) {
            JsonFieldReader.put(json, FlashRequestKey.state, state.ordinal());
        }
        // Each progress entry is converted through its own toJson and stored under imageProgress
        // as a list of objects.
        ArrayList<JSONObject> ipList = new ArrayList<>();
        for (TRFlashImageProgress p : imageProgressList) {
            ipList.add(p.toJson());
        }
        JsonFieldReader.put(json, FlashRequestKey.imageProgress, ipList);

        return json;
    }

    /**
     * Overwrites every serialized field from the JSON. The progress list is cleared and refilled
     * in place because imageProgressList is final.
     */
    private void fromJson (@NonNull JSONObject json) {

        device = TRDevice.fromJsonKey(json, FlashRequestKey.device);
        firmwareSet = TRFirmwareSet.fromJson(json, FlashRequestKey.firmwareSet);
        flashMainControllerEnabled = JsonFieldReader.safeGetBoolean(json, FlashRequestKey.flashMainController.name());
        flashSocBluetoothEnabled = JsonFieldReader.safeGetBoolean(json, FlashRequestKey.flashSOCBluetooth.name());
        flashSocApplicationEnabled = JsonFieldReader.safeGetBoolean(json, FlashRequestKey.flashSOCApplication.name());
        postFlashTimeout = JsonFieldReader.safeGetLong(json, FlashRequestKey.postFlashTimeout.name());
        postFlashDiscoveryDelay = JsonFieldReader.safeGetLong(json, FlashRequestKey.postFlashDiscoveryDelay.name());
        state = State.fromOrdinal(JsonFieldReader.safeGetInt(json, FlashRequestKey.state.name()));
        imageProgressList.clear();
        ArrayList<TRFlashImageProgress> ipList = TRFlashImageProgress.listFromJson(json, FlashRequestKey.imageProgress);
        imageProgressList.addAll(ipList);

    }

    /**
     * When the parcel string does not parse to an object, fromJson is skipped and every field
     * keeps its Java default: device and firmwareSet are null, all flags are false and both
     * timeouts are 0, unlike a request from the public factory.
     */
    private TRDeviceFlashRequest (Parcel src) {
        String jsonStr = src.readString();
        JSONObject json = JsonFieldReader.parseJsonObject(jsonStr);
        if (json != null) {
            fromJson(json);
        }
    }

    public static final Creator<TRDeviceFlashRequest> CREATOR = new Creator<TRDeviceFlashRequest>() {

        @Override
        public TRDeviceFlashRequest createFromParcel (Parcel src) {
            return new TRDeviceFlashRequest(src);
        }
        @Override
        public TRDeviceFlashRequest[] newArray (int size) {
            return new TRDeviceFlashRequest[size];
        }
    };

    /**
     * flags is ignored, and the whole request is always one string, matching the single readString
     * in the parcel constructor.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    /**
     * Busy flag
     */

    private boolean busy;

    /**
     * Synchronized on this instance so that a value set on one thread is seen by isBusy on
     * another; the other fields are accessed without this lock.
     */
    synchronized void setBusy (boolean busy) {
        this.busy = busy;
    }

    synchronized boolean isBusy () {
        return busy;
    }

    TRDevice device;
    TRFirmwareSet firmwareSet;
    final ArrayList<TRFlashImageProgress> imageProgressList = new ArrayList<>();
    State state;
    /**
     * Position within imagesToFlash. It starts at 0 and is not saved in the parcel.
     */
    int imageIndex = 0;
    boolean flashMainControllerEnabled;
    boolean flashSocBluetoothEnabled;
    boolean flashSocApplicationEnabled;
    long postFlashTimeout;
    long postFlashDiscoveryDelay;
    final ArrayList<TRFirmwareImage> imagesToFlash = new ArrayList<>();
    String note;

    @NonNull
    public static TRDeviceFlashRequest requestWithFirmwareSet (
            @NonNull TRFirmwareSet firmwareSet,
            @NonNull TRDevice device) {

        return new TRDeviceFlashRequest(device, firmwareSet);
    }

    /**
     * The three flash flags start false, so prepareImages adds nothing until at least one setter
     * has been called.
     */
    private TRDeviceFlashRequest (
            @NonNull TRDevice device,
            @NonNull TRFirmwareSet firmwareSet) {
        this.device = device;
        this.firmwareSet = firmwareSet;
        this.postFlashTimeout = 300000L; // 5 minutes
        this.postFlashDiscoveryDelay = 20000L; // 20 seconds
    }

    /**
     * Returns the live list, so callers see later changes made by prepareImages.
     */
    @NonNull ArrayList<TRFirmwareImage> getImagesToFlash(){
        return imagesToFlash;
    }

    /**
     * Adds one image for each enabled flag, in the fixed order main controller, SOC Bluetooth, SOC
     * application. With all three enabled and a set that matches currentBrokerConfig, the final
     * order is application, Bluetooth, main controller. With zero or one image, matchesConfig is
     * never called.
     */
    void prepareImages (@NonNull TRBrokerConfig currentBrokerConfig) {
        // Clearing first keeps a second call from appending the same images again.
        imagesToFlash.clear();
        if (flashMainControllerEnabled) {
            TRFirmwareImage image;
            image = firmwareSet.getMainControllerImage();
            imagesToFlash.add(image);
        }
        if (flashSocBluetoothEnabled) {
            TRFirmwareImage image;
            image = firmwareSet.getSocBluetoothImage();
            imagesToFlash.add(image);
        }
        if (flashSocApplicationEnabled) {
            TRFirmwareImage image;
            image = firmwareSet.getSocApplicationImage();
            imagesToFlash.add(image);
        }
        
        // reverse flash order when the firmware set matches the current broker config
        if (imagesToFlash.size() > 1) {
            if (firmwareSet.matchesConfig(currentBrokerConfig)) {
                Collections.reverse(imagesToFlash);
            }
        }
    }


    /**
     * Getters/Setters
     */

    public TRFirmwareSet getFirmwareSet () {
        return firmwareSet;
    }
    /**
     * Returns the same list that fromJson refills, not a copy.
     */
    public ArrayList<TRFlashImageProgress> getImageProgress () {
        return imageProgressList;
    }
    public State getState () {
        return state;
    }

    public boolean flashMainController () {
        return this.flashMainControllerEnabled;
    }
    public boolean flashSOCApplication () {
        return this.flashSocApplicationEnabled;
    }
    public boolean flashSOCBluetooth () {
        return this.flashSocBluetoothEnabled;
    }

    public void setFlashMainController (boolean flashMainControllerFlag) {
        flashMainControllerEnabled = flashMainControllerFlag;
    }
    public void setFlashSOCApplication (boolean flashSocApplicationFlag) {
        flashSocApplicationEnabled = flashSocApplicationFlag;
    }
    public void setFlashSOCBluetooth (boolean flashSocBluetoothFlag) {
        flashSocBluetoothEnabled = flashSocBluetoothFlag;
    }


}
