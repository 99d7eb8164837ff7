/*
 * Package-private holder of major and minor numbers plus description, defaulting to zero, zero,
 * empty.
 */
package com.brivono.fs.ekey.keybox;

class KeyboxVersion
{
   public int major = 0;
   public int minor = 0;
   public String description = "";
}
