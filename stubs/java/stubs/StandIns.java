package stubs;

/**
 * Starts every stand-in server of stubs/ in this JVM (the tests and the start command do):
 * data and media (HTTP 80), ESA FTP (21), Dropbox API (HTTPS 443) and cloud orders (8011-8014).
 * Under Robolectric, call it from a test (not from @BeforeClass), once Robolectric has installed
 * its TLS provider, so that the Dropbox stand-in and the app use the same one.
 */
public class StandIns {
    public static synchronized void startAll() throws Exception {
        DataServer.ensureStarted();
        EsaFtpServer.ensureStarted();
        DropboxServer.ensureStarted();
        CloudServer.ensureStarted();
    }
}
