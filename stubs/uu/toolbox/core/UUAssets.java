// Stand-in for the uu.toolbox library: asset paths.
package uu.toolbox.core;

import android.content.Context;

public final class UUAssets
{
    public static String getAssetPath(Context context, String fileName)
    {
        return "file:///android_asset/" + fileName;
    }
}
