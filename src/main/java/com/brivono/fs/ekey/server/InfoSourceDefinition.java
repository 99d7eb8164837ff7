/*
 * Public-field holder for one info source: its names, direction, server table, handheld database,
 * transfer and overwrite flags, sync type and order, arguments and fields.
 */
package com.brivono.fs.ekey.server;

public class InfoSourceDefinition
{
   public String                 name = null;
   public String                 syncDirection = null;
   public String                 serverTableName = null;
   public String                 handheldDatabaseName = null;
   public boolean                handheldOverwrite = false;
   public boolean                compressTransfer = false;
   public char                   syncType = 0;
   public int                    syncOrder = 0;
   public boolean                syncAndDestroy = false;
   public InfoSourceArg []		 args = null;
   public InfoSourceField []     fields = null;
}
