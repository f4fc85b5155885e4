package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.accent.AccentResult;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Locally exports all CRs from a foreign database that can be migrated to
 * central.
 * <p>
 * The source files will be packed and copied to a local temp dir.
 * 
 */
@Version("@(#) %full_filespec: LocalExporter.java,8:java:W#2 %")
public class LocalExporter implements Exporter
{
  final ExportSessions sessions;

  public LocalExporter(ExportSessions sessions)
  {
    this.sessions = sessions;
  }

  @Override
  public List<Integer> getExportCandidates(UserInfo centralUser, String exportDatabase)
  {
    RFC_Argument[] args = //
    {
        new Acc_String(centralUser.getUser()),
        new Acc_String(centralUser.getLicenseKey())
    };
    CVArray cvs =
        sessions.startAndCall(exportDatabase,
                              "cs_cmds",
                              "CSapi_get_migrate_candidates",
                              args,
                              AccentResult.RFC_TYPE_CV_ARRAY).getWrappedValue();
    return cvsToIntegers(cvs);
  }

  /**
   * Converts the array of CVs to a list of CVIDs.
   * 
   * @param cvs
   * @return a new list
   */
  private static List<Integer> cvsToIntegers(CVArray cvs)
  {
    List<Integer> cvids = Generic.arrayList(cvs.getValue().length);
    for (CV cv : cvs.getValue())
      cvids.add(cv.getCvid());
    return cvids;
  }

  /**
   * Creates a CV array from a list of CVIDs.
   * 
   * @param cvids
   * @return a new array
   */
  private static CVArray integersToCvs(List<Integer> cvids)
  {
    CV[] cvs = new CV[cvids.size()];
    int i = 0;
    for (Integer cvid : cvids)
      cvs[i++] = new CV(cvid);
    return new CVArray(cvs);
  }

  @Override
  public File exportCrs(UserInfo centralUser,
                        String exportDatabase,
                        List<Integer> cvids,
                        String ignoreVersionDelimiterOption,
                        String ignoreReleaseDelimiterOption)
  {
    if (!"Admin".equals(centralUser.getRole()))
      throw new IllegalArgumentException("Operation requires Admin Admin role.");

    RFC_Argument[] args = //
    {
        new Acc_String("%CS_ADMIN%"),
        new Acc_String("standard_cs"),
        integersToCvs(cvids),
        new Acc_String(ignoreVersionDelimiterOption),
        new Acc_String(ignoreReleaseDelimiterOption)
    };
    String packagePathOrEmpty =
        (sessions.startAndCall(exportDatabase,
          "cs_cmds",
          "CSapi_migrate_export",
          args,
          AccentResult.RFC_TYPE_STRING).getWrappedValue()).getValue();
    if (packagePathOrEmpty.isEmpty())
      throw new EmptyPackageException("This batch of CRs doesn't need to be migrated.");

    // Use the package path directly if it's reachable locally.
    File srcPath = new File(packagePathOrEmpty);
    if (srcPath.exists())
      return srcPath;
    
    // Otherwise copy the package from the session's UI temp dir to a local
    // temp dir, then remove it from the UI temp dir.
    try
    {
      return copyPackage(centralUser, exportDatabase, packagePathOrEmpty);
    }
    finally
    {
      ServiceLocator.accentApi().deleteUiTempFile(centralUser, FilenameUtils.getName(packagePathOrEmpty));
    }
  }

  private File copyPackage(UserInfo centralUser, String exportDatabase, String packagePathOrEmpty)
  {
    boolean success = false;
    File packagePathLocal = newTempPackageDir();
    try
    {

      CmSession srcSession = sessions.getSession(exportDatabase);
      try
      {
        // Copy the dir directly from the session to a local temp dir
        ServiceLocator.accentApi().copyFilesFromUiTempDir(centralUser, srcSession, packagePathOrEmpty, packagePathLocal);
        success = true;
        return packagePathLocal;
      }
      catch (IOException e)
      {
        sessions.stop(exportDatabase);
        throw new ChangeRuntimeException(e);
      }
    }
    finally
    {
      if (!success)
        FileUtils.deleteQuietly(packagePathLocal);
    }
  }

  @Override
  public void finishExport(UserInfo centralUser, String database)
  {
    sessions.stop(database);
  }

  private static File newTempPackageDir()
  {
    File newTempDir = new File(PTUtility.getTempDir(), DbUtils.GetRandomFileName("cr_migrate_"));
    newTempDir.mkdirs();
    return newTempDir;
  }
}
