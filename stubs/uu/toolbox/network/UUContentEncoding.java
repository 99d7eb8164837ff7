// Stand-in for the uu.toolbox library: content encodings by name.
package uu.toolbox.network;

public enum UUContentEncoding
{
    UTF8("UTF-8");

    private final String stringVal;

    UUContentEncoding(String stringVal)
    {
        this.stringVal = stringVal;
    }

    public String stringVal()
    {
        return stringVal;
    }
}
