/*
 * Starts the stand-in web services (see StubServer) on loopback and points the app's clients at
 * them through the system properties they read, and gives the sign-in stand-ins an account of
 * the catalogues to hand on; for the start and for tries by hand.
 */
package webstubs;

public class WebServices {

    private static boolean started;

    public static synchronized void start() throws java.io.IOException {
        if (started)
            return;
        started = true;
        String tidal = new TidalServer().start().url();
        System.setProperty("musicbox.tidal.url", tidal);
        System.setProperty("musicbox.tidal.images", tidal + "images/");
        System.setProperty("musicbox.qobuz.url", new QobuzServer().start().url());
        System.setProperty("musicbox.spotify.url", new SpotifyServer().start().url());
        System.setProperty("musicbox.youtube.url", new YouTubeServer().start().url());
        System.setProperty("musicbox.lastfm.url", new LastFmServer().start().url());
        String highRes = new HighResAudioServer().start().url();
        System.setProperty("musicbox.highres.url", highRes);
        System.setProperty("musicbox.highres.web", highRes);
        System.setProperty("musicbox.musicid.url", new MusicIdServer().start().url());
        // what the sign-in stand-ins hand on: accounts of the catalogues
        System.setProperty("musicbox.spotify.token", "token-carol");
        System.setProperty("musicbox.youtube.token", "token-erin");
        System.setProperty("musicbox.youtube.user", "Erin");
    }
}
