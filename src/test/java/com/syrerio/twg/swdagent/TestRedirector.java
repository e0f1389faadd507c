package com.syrerio.twg.swdagent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Test scope: an FTP redirector (Apache FtpServer on 127.0.0.1, a free port) serving a share
 * laid out as the package engine reads it, with the catalogs and files of the packages that the
 * tests and a run by hand distribute.
 *
 * Under the FTP root: share/ (the token file qiviut and one folder per package) and bare/ (no
 * token file). Users: swd/secret (home: the FTP root), bare/bare (home: bare/), anonymous
 * (home: share/).
 */
public class TestRedirector
{
  public final File share;
  private final FtpServer server;
  private final UserManager users;
  public final int port;

  public TestRedirector(File root, int port) throws Exception
  {
    share = new File(root, "share");
    share.mkdirs();
    new File(root, "bare").mkdirs();
    Files.write(new File(share, "qiviut").toPath(), "token".getBytes(StandardCharsets.US_ASCII));

    PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
    umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    users = umf.createUserManager();
    addUser("swd", "secret", root);
    addUser("bare", "bare", new File(root, "bare"));
    allowAnonymous(true);

    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(port);
    sf.addListener("default", lf.createListener());
    sf.setUserManager(users);
    server = sf.createServer();
    server.start();
    this.port = sf.getListener("default").getPort();
  }

  private void addUser(String name, String password, File home) throws Exception
  {
    BaseUser u = new BaseUser();
    u.setName(name);
    u.setPassword(password);
    u.setHomeDirectory(home.getAbsolutePath());
    users.save(u);
  }

  /** With false, the anonymous login is refused. */
  public void allowAnonymous(boolean allow) throws Exception
  {
    if (allow)
      addUser("anonymous", null, share);
    else
      users.delete("anonymous");
  }

  public void stop()
  {
    server.stop();
  }

  /** The redirected resource of a package folder of the share: ftp:\\127.0.0.1:PORT\dir */
  public String resource(String dir)
  {
    return "ftp:\\\\127.0.0.1:" + port + "\\" + dir;
  }

  /**
   * Lays out package folder dir: the catalog catName and one file bmN for the N-th entry
   * (entry N is "bmN=name"). A null data is a directory entry.
   */
  public void addPackage(String dir, String catName, String[] names, byte[][] data, int uid, int gid)
    throws IOException
  {
    File pkg = new File(share, dir);
    pkg.mkdirs();
    ByteArrayOutputStream entries = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(entries);
    for (int i = 0; i < names.length; i++) {
      String name = "bm" + i + "=" + names[i];
      byte[] utf = name.getBytes(StandardCharsets.UTF_8);
      d.writeInt(4 + 7 * 8 + 2 + utf.length);
      d.writeLong(i);
      d.writeLong(data[i] == null ? 040755 : 0100755);
      d.writeLong(uid);
      d.writeLong(gid);
      d.writeLong(1);
      d.writeLong(0);
      d.writeLong(data[i] == null ? 0 : data[i].length);
      d.writeUTF(name);
      if (data[i] != null)
        Files.write(new File(pkg, "bm" + i).toPath(), data[i]);
    }
    DataOutputStream cat = new DataOutputStream(new FileOutputStream(new File(pkg, catName)));
    cat.writeInt(0);
    cat.writeLong(28 + entries.size());
    cat.writeInt(1);
    cat.writeInt(0);
    cat.writeLong(0);
    cat.write(entries.toByteArray());
    cat.close();
  }

  /**
   * For a run by hand: serves FTP_ROOT on 127.0.0.1:PORT and lays out in it the package of
   * sampleControl (share/pkg, with block file pkg.blk and the server's redirector list
   * servers.sa beside the share), installing into DEST_DIR. Ends on end of input.
   */
  public static void main(String[] args) throws Exception
  {
    File root = new File(args[0]).getAbsoluteFile();
    TestRedirector r = new TestRedirector(root, Integer.parseInt(args[1]));
    File dest = new File(args[2]).getAbsoluteFile();
    r.addPackage("pkg", "custpkg2.cat", new String[] { "/app", "/app/hello.txt" },
                 new byte[][] { null, "hello\n".getBytes(StandardCharsets.US_ASCII) }, 0, 0);
    Files.write(new File(root, "pkg.blk").toPath(),
                new PkgBlock("package_type=0\nplatform_type=256\nlinux_platform_prefix=" + dest + "\n").end());
    com.syrerio.twg.libs.TWGStringArray sa = new com.syrerio.twg.libs.TWGStringArray();
    sa.setValue(new String[] { r.resource("pkg") });
    byte[] b = new byte[sa.writeDataValueLength()];
    sa.writeDataValue(b, 0);
    Files.write(new File(root, "servers.sa").toPath(), b);
    System.out.println("Redirector " + r.resource("pkg") + " serving " + root);
    while (System.in.read() != -1)
      ;
    r.stop();
  }
}
