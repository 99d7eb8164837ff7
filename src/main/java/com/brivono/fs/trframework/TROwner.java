package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * An owner (a brokerage or property owner) known to the framework, as the app sees it: a view
 * of the stored OwnerRecord.
 */
public final class TROwner {

    @NonNull private final OwnerRecord record;

    TROwner() {
        this(new OwnerRecord());
    }

    TROwner(@NonNull OwnerRecord record) {
        this.record = record;
    }

    /** The owner id, 0 when not known. */
    public long getId() {
        return NullSafeDefaults.longOrZero(record.getOwnerId());
    }

    @Nullable
    public String getName() {
        return record.getName();
    }

    @Nullable
    public String getSystemCode() {
        return record.getSystemCode();
    }

    @NonNull
    JSONObject toJson() {
        return record.toJsonObject();
    }

    void fillFromJson(@NonNull JSONObject json) {
        record.fillFromJson(json);
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(record);
    }
}
