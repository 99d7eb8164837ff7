/*
 * Registers a download info source that relies wholly on inherited InfoSourceProvider behaviour.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;

public class DownloadShellConfigsISP extends InfoSourceProvider
{
   public DownloadShellConfigsISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 33);
   }
}
