/*
 * Stores typed values by key in a per-user database named "SPConfig_" plus the given hash, with
 * one key-value model at schema version 1. Every key becomes text through toString, so two key
 * objects with the same text share one row. Setters pass the key and the boxed value to
 * storeKeyValue, which builds a new model and hands it to updateObject. Getters fetch the single
 * row whose key column matches and return the caller's default when there is no row or the typed
 * accessor gives null.
 */
package supra.framework.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUDatabaseDefinition;
import uu.toolbox.data.UUKeyValueModel;

public class SPConfigDb extends SPSQLCipherDatabase implements SPSecureStorage {
    
    public SPConfigDb(@NonNull final Context context, @NonNull final String uidHash) {
        
        // The definition comes from a static helper because it has to be built inside the super
        // call, before this object exists.
        super(context, createDatabaseDefinition(uidHash));
    }
    
    private static UUDatabaseDefinition createDatabaseDefinition(@NonNull final String uidHash) {
        
        return new UUDatabaseDefinition() {
            @Override
            public String getDatabaseName() {
                
                // Example: hash "abc" gives database name "SPConfig_abc", so each distinct hash
                // maps to its own name.
                return "SPConfig_" + uidHash;
            }
            
            @Override
            public int getVersion() {
                
                return 1;
            }
            
            @Override
            public ArrayList<UUDataModel> getDataModels(final int version) {
                
                // The version argument is ignored, so every version gets the same single key-value
                // model.
                final ArrayList<UUDataModel> dataModels = new ArrayList<>();
                dataModels.add(new UUKeyValueModel());
                
                return dataModels;
            }
        };
    }
    
    
    
    @Nullable
    private UUKeyValueModel findKeyValue(@NonNull final Object key) {
        
        // Binds the key's text as the query parameter, using the same toString rule as
        // storeKeyValue so reads and writes address the same row.
        return querySingleObject(UUKeyValueModel.class,
                                 "key = ?",
                                 new String[]{ key.toString() },
                                 null);
    }
    
    private void storeKeyValue(@NonNull final Object key, @Nullable final Object value) {
        
        // A fresh model is built on every write instead of reusing a found row; how an existing
        // row with this key is handled is up to updateObject.
        final UUKeyValueModel kv = new UUKeyValueModel();
        kv.setKey(key.toString());
        // The value may be null, for example when setSecureBlob or setSecureString receives null.
        kv.setValue(value);
        
        updateObject(UUKeyValueModel.class, kv);
    }
    
    // region SPSecureStorage interface implementation ---------------------------------------------
    @Override
    public void clearSecureStorage() {
        
        // Empties the key-value table but keeps the database itself, unlike resetSecureStorage.
        truncateTable(UUKeyValueModel.class);
    }
    
    @Nullable
    @Override
    public byte[] getSecureBlob(@NonNull final Object key, @Nullable final byte[] defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        // A missing row and a row whose value reads back as null both fall through to
        // defaultValue.
        if (kv != null) {
            final byte[] blob = kv.getValueAsBlob();
            if (blob != null) return blob;
        }
        
        return defaultValue;
    }
    
    @Override
    public double getSecureDouble(@NonNull final Object key, final double defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        if (kv != null) {
            final Double value = kv.getValueAsDouble();
            // The null check must come before the return, because unboxing a null Double to double
            // would throw NullPointerException.
            if (value != null) return value;
        }
        
        return defaultValue;
    }
    
    @Override
    public float getSecureFloat(@NonNull final Object key, final float defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        if (kv != null) {
            final Float value = kv.getValueAsFloat();
            if (value != null) return value;
        }
        
        return defaultValue;
    }
    
    @Override
    public int getSecureInt(@NonNull final Object key, final int defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        if (kv != null) {
            final Integer value = kv.getValueAsInteger();
            if (value != null) return value;
        }
        
        return defaultValue;
    }
    
    @Override
    public long getSecureLong(@NonNull final Object key, final long defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        if (kv != null) {
            final Long value = kv.getValueAsLong();
            if (value != null) return value;
        }
        
        return defaultValue;
    }
    
    @Nullable
    @Override
    public String getSecureString(@NonNull final Object key, @Nullable final String defaultValue) {
        
        final UUKeyValueModel kv = findKeyValue(key);
        if (kv != null) {
            final String str = kv.getValueAsString();
            if (str != null) return str;
        }
        
        return defaultValue;
    }
    
    @Override
    public void removeSecureObject(@NonNull final Object key) {
        
        // Only the key is set, so deleteObject gets a model identified by the key text alone.
        final UUKeyValueModel kv = new UUKeyValueModel();
        kv.setKey(key.toString());
        deleteObject(UUKeyValueModel.class, kv);
    }
    
    @Override
    public void resetSecureStorage() {
        
        // Drops the whole database rather than only its rows.
        deleteDatabase();
    }
    
    @Override
    public void setSecureBlob(@NonNull final Object key, @Nullable final byte[] blob) {
        
        storeKeyValue(key, blob);
    }
    
    @Override
    public void setSecureDouble(@NonNull final Object key, final double value) {
        
        // The double is boxed to Double and passed on as Object; the typed getter used later
        // decides how the stored value is read back.
        storeKeyValue(key, value);
    }
    
    @Override
    public void setSecureFloat(@NonNull final Object key, final float value) {
        
        storeKeyValue(key, value);
    }
    
    @Override
    public void setSecureInt(@NonNull final Object key, final int value) {
        
        storeKeyValue(key, value);
    }
    
    @Override
    public void setSecureLong(@NonNull final Object key, final long value) {
        
        storeKeyValue(key, value);
    }
    
    @Override
    public void setSecureString(@NonNull final Object key, @Nullable final String value) {
        
        storeKeyValue(key, value);
    }
    // endregion -----------------------------------------------------------------------------------
}
