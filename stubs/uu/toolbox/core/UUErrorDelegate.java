// Stand-in for the uu.toolbox library: callback with an optional error.
package uu.toolbox.core;

public interface UUErrorDelegate
{
    void onCompleted(UUError error);
}
