/*
 * Drives MenuActivity under Robolectric against a TestServer rule, covering its static labels and
 * back button, a recreate, and sign-in. Sign-in depends on a device account that addAccount
 * registers in the shadow AccountManager, with avatarUrl user data pointing at the rule's server.
 * Each login clicks the login entry, then waits for a toast naming the outcome.
 * HomeScreen.loginStateChanged is static state that outlives a single test, so the test that
 * asserts on it resets it first.
 */
package shutter.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shutter.testing.TestServer.idleUntil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.chekhlataya.remotecam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shutter.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {
    /**
     * JUnit needs rule fields to be public; a new rule instance comes with each test, so baseUrl
     * and any uploaded state belong to that test alone.
     */
    @Rule
    public final TestServer server = new TestServer();

    /**
     * The account is added through Robolectric's shadow of the AccountManager instance the app
     * also gets. The avatarUrl is built from the rule's baseUrl, so the profile image is fetched
     * from the test server.
     */
    private void addAccount() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("Anna Model", "com.example");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "avatarUrl", server.baseUrl + "/files/avatar.png");
    }

    /**
     * Only presence in the view hierarchy counts, not visibility, so the menu is expected to add
     * or remove the guest and profile blocks rather than hide them.
     */
    private static boolean shown(MenuActivity menu, int id) {
        return menu.findViewById(id) != null;
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * The latest toast text is the only signal that a sign-in attempt has finished, whether it
     * failed or succeeded.
     */
    private static void login(MenuActivity menu, String toast) throws Exception {
        menu.findViewById(R.id.menu_login).performClick();
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuShowsVersionAndLinksAndBackSlidesOut() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);

        assertEquals("Version 1.6.35", text(menu, R.id.lbl_version));
        // Each link label must be a Spanned carrying exactly one URLSpan; a plain String label
        // would fail the cast.
        for (int link : new int[]{R.id.lblContact, R.id.lblPrivacyPolicy}) {
            CharSequence label = ((TextView) menu.findViewById(link)).getText();
            assertEquals(1, ((Spanned) label).getSpans(0, label.length(), URLSpan.class).length);
        }

        menu.findViewById(R.id.btnBack).performClick();
        assertTrue(menu.isFinishing());
        // Back must both finish the menu and request the slide-out-right exit animation.
        assertEquals(R.anim.anim_slide_out_right, shadowOf(menu).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aMenuRestoredAfterRecreationStillGoesBack() {
        // recreate replaces the activity, and get returns the new instance, so the click tests the
        // back handler as bound after restore.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().recreate().get();

        menu.findViewById(R.id.btnBack).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loginWithTheDeviceAccountShowsTheProfile() throws Exception {
        // Reset because the flag is static, and an earlier test in the same run may have left it
        // true.
        HomeScreen.loginStateChanged = false;
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        assertTrue(shown(menu, R.id.menu_guest_block));
        assertFalse(shown(menu, R.id.menu_profile_block));

        // No account is registered yet, so this attempt fails, the guest block stays, and the flag
        // must not change.
        login(menu, "Sign-in failed");
        assertTrue(shown(menu, R.id.menu_guest_block));
        assertFalse(HomeScreen.loginStateChanged);

        addAccount();
        login(menu, "Signed in as Anna Model");
        assertFalse(shown(menu, R.id.menu_guest_block));
        assertEquals("Anna Model", text(menu, R.id.menu_profile_fullname));
        // The avatar arrives asynchronously from the server URL set in addAccount, so the test
        // waits for a drawable instead of asserting at once.
        idleUntil(() -> ((ImageView) menu.findViewById(R.id.menu_profile_avatar)).getDrawable() != null);
        assertTrue(HomeScreen.loginStateChanged);
    }

    @Test
    public void signedInMenuFillsTheProfileFromAFreshSignIn() throws Exception {
        // The first menu signs in. The second, freshly created menu must show the profile without
        // another click, with the name filled in later, hence the wait.
        addAccount();
        login(Robolectric.setupActivity(MenuActivity.class), "Signed in as Anna Model");

        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        assertFalse(shown(menu, R.id.menu_guest_block));
        idleUntil(() -> text(menu, R.id.menu_profile_fullname).equals("Anna Model"));
    }
}
