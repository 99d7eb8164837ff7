// Stand-in for the uu.toolbox library: callback with a list result.
package uu.toolbox.core;

import java.util.ArrayList;

public interface UUListDelegate<T>
{
    void onCompleted(ArrayList<T> list);
}
