/*
 * Contract for list rows whose edits can be detected, validated and marked saved.
 */
package com.brivono.fs.ekey.ui.core;

public interface EKListEditableItem
{
    public boolean hasValueChanged();

    public void dataSaved();

    public default boolean hasValidInput()
    {
        return true;
    }
}
