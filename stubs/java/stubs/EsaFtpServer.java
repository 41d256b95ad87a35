package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;

import java.io.File;

/**
 * Stand-in for ESA's data FTP servers (ra-ftp-ds.eo.esa.int, ats-ftp-ds.eo.esa.int), where the
 * app checks a user's ESA credentials by logging in: Apache FtpServer on port 21 with the users of
 * stubs/ftp-users.properties (MD5 passwords). The cloud order stand-in checks credentials here too.
 */
public class EsaFtpServer {
    public static final int PORT = 21;
    private static UserManager _users;
    private static FtpServer _server;

    static synchronized UserManager users() {
        if (_users == null) {
            PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
            factory.setFile(new File("stubs/ftp-users.properties"));
            _users = factory.createUserManager();
        }
        return _users;
    }

    public static synchronized void ensureStarted() throws FtpException {
        if (_server != null)
            return;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users());
        _server = factory.createServer();
        _server.start();
    }

    /** Whether the user and password are an ESA account's. */
    static boolean accepts(String user, String password) {
        try {
            return users().authenticate(new UsernamePasswordAuthentication(user, password)) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }
}
