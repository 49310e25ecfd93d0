package shutter.ui.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Signs in with the device's account and remembers the sign-in.
 */
public class AuthManager {
    public enum AuthEvent {
        ON_AUTHENTICATED,
        ON_FAILURE
    }

    private final Context context;
    private SharedPreferences preferences;

    public AuthManager(Context context) {
        // The application context, so no activity is kept alive by this manager.
        this.context = context.getApplicationContext();
    }

    /**
     * Must run before isSignedIn or authenticate, which read these preferences.
     */
    public void initialize() {
        preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public boolean isSignedIn() {
        return preferences.getBoolean("signed_in", false);
    }

    /**
     * Runs off the main thread and emits one event: ON_AUTHENTICATED with the user of the device's
     * first account, or ON_FAILURE with no user when the device has no account.
     */
    public Observable<Pair<AuthEvent, AuthUser>> authenticate() {
        return Observable.fromCallable(this::signIn).subscribeOn(Schedulers.io());
    }

    private Pair<AuthEvent, AuthUser> signIn() {
        AccountManager accountManager = AccountManager.get(context);
        // Accounts of every type on the device; the first one is used.
        Account[] accounts = accountManager.getAccounts();
        if (accounts.length == 0) {
            return new Pair<>(AuthEvent.ON_FAILURE, null);
        }
        // Saved only on success, so a failure leaves an earlier sign-in as it was; apply writes in
        // the background.
        preferences.edit().putBoolean("signed_in", true).apply();
        return new Pair<>(AuthEvent.ON_AUTHENTICATED,
                new AuthUser(accounts[0].name, accountManager.getUserData(accounts[0], "avatarUrl")));
    }
}
