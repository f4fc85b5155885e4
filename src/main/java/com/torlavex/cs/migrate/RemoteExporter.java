/*
 * Pulls CR export packages from a remote server for the migrate process. The constructor connects
 * to the remote service and rejects servers that are too old or unreachable. Each export call gets
 * an admin task token, asks the remote side to write the package files, then downloads them over
 * HTTP into a fresh local temp directory. Listing candidates and finishing an export are passed to
 * the remote service with the same kind of token.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.services.RemoteServerService;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@Version("@(#) %full_filespec: RemoteExporter.java,9.1.1:java:W#1 %")
class RemoteExporter implements Exporter {

  private final URI remoteUrl;
  final RemoteServerService remote;
  
  public RemoteExporter(URI remoteUrl) {
    this.remoteUrl = remoteUrl;
    remote = ServiceLocator.remoteServerFactory().connectTo(remoteUrl.toString());
    ensureCompatibility(ServiceLocator.remoteServers().getRemoteServer(remoteUrl.toString()));
  }

  /**
   * Fails when the server is unknown (null) or reports a release level below 150, then separately
   * when it is not reachable; the version check runs first, so an old server that is also offline
   * gets the version message.
   */
  static void ensureCompatibility(RemoteServer rs) {
    if (rs == null || rs.getReleaseLevel() < 150)
      throw new ChangeRuntimeException(StringBundle.forName("51_patch")
          .getResourceString("remoteServerLessThan51-02"));
    if (!rs.isAvailable())
      throw new ChangeRuntimeException(PTUtility.getStringProvider()
          .getResourceString("failedToContactRemoteServerX", rs.getName()));
  }

  @Override
  public File exportCrs(UserInfo info, String fromDb, List<Integer> cvids, String tempfile,
        String centralDbid) {
    String token = adminTaskToken(info);
    List<File> files = remote.exportCrs(token, fromDb, cvids, tempfile, centralDbid);
    // The directory takes the same name prefix that Migrator uses for package names, and the
    // directory itself is what this method returns as the package.
    File tempdir = new File(PTUtility.getTempDir(), DbUtils.GetRandomFileName(Migrator.TEMP_MIGRATE_PACKAGE_PREFIX));
    tempdir.mkdirs();
    try {
      for (File file : files) {
        String filePath = file.getPath();
        // Files whose path ends in tmp or temp, such as x.tmp, are not downloaded.
        if (filePath.endsWith("tmp") || filePath.endsWith("temp"))
          continue;
        // Token and remote path are URL-encoded as UTF-8 so they survive as query parameters; each
        // file is saved under its base name inside tempdir.
        String moveTempFile = "/move_temp_file.do?token=" + URLEncoder.encode(token, "UTF-8")
            + "&file=" + URLEncoder.encode(filePath, "UTF-8");
        URL moveTempUrl = PTUtility.joinUrl(remoteUrl, moveTempFile).toURL();
        FileUtils.copyURLToFile(moveTempUrl, new File(tempdir, FilenameUtils.getName(filePath)));
      }
    } catch (IOException e) {
      // Partly downloaded files go with the directory before the failure is rethrown as a
      // ChangeRuntimeException.
      FileUtils.deleteQuietly(tempdir);
      throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString(
          "migratePackageTransferFailedDueToX", e.getMessage()), e);
    }
    return tempdir;
  }

  @Override
  public List<Integer> getExportCandidates(UserInfo info, String fromDb) {
    String token = adminTaskToken(info);
    return remote.getExportCandidates(token, fromDb);
  }

  @Override
  public void finishExport(UserInfo info, String fromDb) {
    String token = adminTaskToken(info);
    remote.finishExport(token, fromDb);
  }

  private String adminTaskToken(UserInfo info) {
    // Exact, case-sensitive match on the role string; any other role, including null, stops the
    // call before a token is requested.
    if (!"Admin".equals(info.getRole()))
      throw new ChangeRuntimeException(StringBundle.forName("51_patch")
          .getResourceString("onlyAdminsCanMigrate"));
    return ServiceLocator.taskTokens().getAdminTaskToken(remoteUrl.toString());
  }

}
