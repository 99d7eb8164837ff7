/*
 * Holds the name and type text of one info source argument.
 */
package com.brivono.fs.ekey.server;

public class InfoSourceArg
{
   public String name = null;
   public String type = null;
}
