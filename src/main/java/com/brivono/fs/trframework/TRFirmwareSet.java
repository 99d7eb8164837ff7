package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Represents a Broker firmware image set.
 */
public final class TRFirmwareSet implements Parcelable {

    public static final Creator<TRFirmwareSet> CREATOR = new Creator<TRFirmwareSet>() {
        @Override
        public TRFirmwareSet createFromParcel(Parcel in) {
            return new TRFirmwareSet(in);
        }

        @Override
        public TRFirmwareSet[] newArray(int size) {
            return new TRFirmwareSet[size];
        }
    };
    private String name;
    private String version;

    private enum FirmwareSetJsonKeys {
        name,
        version,
        mainControllerImage,
        socBluetoothImage,
        socApplicationImage
    }

    private TRFirmwareImage mainControllerImage;
    private TRFirmwareImage socBluetoothImage;
    private TRFirmwareImage socApplicationImage;

    boolean matchesConfig(@NonNull final TRBrokerConfig configuration) {
        // A component matches only when neither the config version nor the image's version is
        // newer than the other. The set matches only when all three components match.
        boolean bMainControllerMatches = imagesMatch(configuration.mainControllerVersion, mainControllerImage);
        boolean bSocBluetoothVersion = imagesMatch(configuration.bluetoothVersion, socBluetoothImage);
        boolean bSocApplicationVersion = imagesMatch(configuration.applicationVersion, socApplicationImage);

        return bMainControllerMatches && bSocBluetoothVersion && bSocApplicationVersion;
    }

    /**
     * @return a summary string for the firmware set; this is of the form:
     * [main controller component name] [bluetooth component name] [application component name].
     */
    @NonNull
    public String getFirmwareVersionSummary() {
        ArrayList<String> components = new ArrayList<>();
        // All three images must be present. If the source FirmwareSet or JSON lacked one, the null
        // image throws here.
        components.add(mainControllerImage.getComponentName());
        components.add(socBluetoothImage.getComponentName());
        components.add(socApplicationImage.getComponentName());
        return StringTools.join(components, " ");
    }

    /** @return the firmware image to be used to flash the main controller. */
    @NonNull
    public TRFirmwareImage getMainControllerImage() {
        return mainControllerImage;
    }

    /** @return the name of the firmware set. */
    @NonNull
    public String getName() {
        return name;
    }

    /** @return the firmware image for the application on the bluetooth SoC. */
    @NonNull
    public TRFirmwareImage getSocApplicationImage() {
        return socApplicationImage;
    }

    /** @return the firmware image for the bluetooth SoC. */
    @NonNull
    public TRFirmwareImage getSocBluetoothImage() {
        return socBluetoothImage;
    }

    /** @return the version string for the set. */
    @NonNull
    public String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    /**
     * Sorts the images into slots by component. A later image with the same component replaces an
     * earlier one, and a slot with no image stays null.
     */
    TRFirmwareSet(@NonNull FirmwareSet firmwareSet) {
        this.name = firmwareSet.getDesc();
        this.version = firmwareSet.getVersion();

        for (FirmwareImage image : firmwareSet.getImages()) {
            TRComponentVersion version = new TRComponentVersion(image);
            TRFirmwareImage firmwareImage = new TRFirmwareImage(version, image.getFirmwareImageId());

            // An image whose component is any other value is not kept.
            switch (version.getComponent()) {
                case Controller:
                    this.mainControllerImage = firmwareImage;
                    break;
                case Application:
                    this.socApplicationImage = firmwareImage;
                    break;
                case Bluetooth:
                    this.socBluetoothImage = firmwareImage;
                    break;
            }
        }
    }

    /** @return true if the two images match, false otherwise. */
    private boolean imagesMatch(@Nullable TRComponentVersion configVersion, @Nullable TRFirmwareImage firmwareImage) {
        // A missing config version, image or image version counts as no match.
        if (configVersion != null && firmwareImage != null && firmwareImage.componentVersion != null) {
            return !configVersion.isNewerThan(firmwareImage.componentVersion)
                    && !firmwareImage.componentVersion.isNewerThan(configVersion);
        }
        return false;
    }

    /** Saves the image set to a JSON object. */
    @NonNull
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        // name and version are written even when null. The three images are written only when
        // present.
        JsonFieldReader.put(jsonObject, FirmwareSetJsonKeys.name, name);
        JsonFieldReader.put(jsonObject, FirmwareSetJsonKeys.version, version);

        if (mainControllerImage != null) {
            JsonFieldReader.put(jsonObject, FirmwareSetJsonKeys.mainControllerImage, mainControllerImage.toJson());
        }
        if (socBluetoothImage != null) {
            JsonFieldReader.put(jsonObject, FirmwareSetJsonKeys.socBluetoothImage, socBluetoothImage.toJson());
        }
        if (socApplicationImage != null) {
            JsonFieldReader.put(jsonObject, FirmwareSetJsonKeys.socApplicationImage, socApplicationImage.toJson());
        }

        return jsonObject;
    }

    /**
     * Constructor to create an empty TRFirmwareSet. To fully construct a set, populateFromJson must be called.
     */
    TRFirmwareSet() {
    }

    /**
     * Reverses writeToParcel by reading the set back from one JSON string. If the string fails to
     * parse, every field stays null.
     */
    private TRFirmwareSet(Parcel in) {
        JSONObject json = JsonFieldReader.parseObject(in.readString());
        if (json != null) {
            populateFromJson(json);
        }
    }

    void populateFromJson(@NonNull final JSONObject object) {
        this.name = JsonFieldReader.getString(object, FirmwareSetJsonKeys.name.name());
        this.version = JsonFieldReader.getString(object, FirmwareSetJsonKeys.version.name());

        // A missing image key gives a null image, which is the same state that toJson skips when
        // writing.
        this.mainControllerImage = TRFirmwareImage.fromJson(object, FirmwareSetJsonKeys.mainControllerImage);
        this.socBluetoothImage = TRFirmwareImage.fromJson(object, FirmwareSetJsonKeys.socBluetoothImage);
        this.socApplicationImage = TRFirmwareImage.fromJson(object, FirmwareSetJsonKeys.socApplicationImage);
    }

    /**
     * Returns a firmware set.
     * @param object
     * @param key
     * @return a firmware set, or null if no set exists at the given location.
     */
    @Nullable
    static TRFirmwareSet fromJson(@Nullable final JSONObject object, @NonNull final Object key) {
        TRFirmwareSet result = null;

        JSONObject json = JsonFieldReader.getObject(JSONObject.class, object, key.toString());
        if (json != null) {
            result = new TRFirmwareSet();
            result.populateFromJson(json);
        }

        return result;
    }
}
