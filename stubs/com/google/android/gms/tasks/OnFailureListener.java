// Stand-in for Google Play services tasks (com.google.android.gms.tasks): called when a Task fails.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener
{
    void onFailure(@NonNull Exception e);
}
