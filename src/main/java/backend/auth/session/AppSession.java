package backend.auth.session;

/**
 * The joined shooting session; token is its X-SHOOTING-SESSION token.
 */
public class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    /**
     * Volatile so a token set on one thread is seen on the others.
     */
    public volatile String token;

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
