package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cm.jrfc.utils.JStrStrTbl;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.List;

/**
 * Imports CRs on central.
 * <p>
 * If the directory isn't reachable by the engine, the files in it will first be
 * copied to a UI temp dir.
 */
@Version("@(#) %full_filespec: Importer.java,10:java:W#1 %")
public class Importer
{
  /** Options for the dcm receive call */
  private final JStrStrTbl dcmReceiveOptions = getDcmReceiveOptions();

  public Importer()
  {
  }

  /**
   * Imports all the CRs in a directory.
   * 
   * @param centralUser
   * @param dir the directory with the transfer packages
   */
  public void importCrs(UserInfo centralUser, File dir)
  {
    boolean isRemoteDir = false;

    AccentApi accent = ServiceLocator.accentApi();
    if (!accent.pathIsThere(centralUser, dir.getPath()))
    {
      // The engine can't see the dir, so copy it to the UI temp dir
      accent.copyDirToUiTemp(centralUser, dir);
      isRemoteDir = true;
    }
    try
    {
      String srcDirForAccent = isRemoteDir ? dir.getName() : dir.getPath();

      if (!"Admin".equals(centralUser.getRole()))
        throw new IllegalArgumentException("Operation requires Admin role.");

      AccentBridge.callVoid(centralUser,
                            "cs_cmds",
                            "CSapi_migrate_import",
                            new RFC_Argument[]
                            {             
                                new Acc_String("%CS_ADMIN%"),
                                new Acc_String("standard_cs"),
                                new Acc_String(srcDirForAccent),
                                dcmReceiveOptions
                            });
    }
    finally
    {
      if (isRemoteDir)
        accent.deleteUiTempFile(centralUser, dir.getName()); // Cleanup after remote copy
    }
  }


  /**
   * Runtime options passed on to dcm receive.
   */
  private static final boolean IGNORE_VERSION_DELIMITER =
      ServiceLocator.appSettings().getBoolean("migrate_ignore_version_delimiter", false);
  private static final boolean IGNORE_RELEASE_DELIMITER =
      ServiceLocator.appSettings().getBoolean("migrate_ignore_release_delimiter", false);
  private static final boolean IGNORE_TIME_SYNC =
      ServiceLocator.appSettings().getBoolean("migrate_ignore_time_sync", false);

  /**
   * Create the options table for dcm receive.
   * 
   * @return a non-null table every time.
   */
  private static JStrStrTbl getDcmReceiveOptions()
  {
    List<Acc_TableEntry> options = Generic.arrayList();
    if (IGNORE_VERSION_DELIMITER)
      options.add(new Acc_TableEntry(new Acc_String("ignore_version_delimiter"), new Acc_String("")));
    if (IGNORE_RELEASE_DELIMITER)
      options.add(new Acc_TableEntry(new Acc_String("ignore_release_delimiter"), new Acc_String("")));
    if (IGNORE_TIME_SYNC)
      options.add(new Acc_TableEntry(new Acc_String("ignore_time_sync"), new Acc_String("")));

    JStrStrTbl accOptions = new JStrStrTbl();
    accOptions.setContents(options);
    return accOptions;
  }

  public void finishMigrate(UserInfo centralUser)
  {
    if (!"Admin".equals(centralUser.getRole()))
      throw new IllegalArgumentException("Operation requires Admin role.");

    AccentBridge.callVoid(centralUser,
                          "cs_cmds",
                          "CSapi_fix_all_cr_shadow_relationships",
                          new RFC_Argument[]
                          {
                                new Acc_String("%CS_ADMIN%"),
                                new Acc_String("standard_cs")

                          });
  }

}
