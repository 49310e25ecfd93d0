/*
 * Shows the app menu: a guest block with a login button for signed-out users, or a profile block
 * with name and avatar once a user is known, plus version, contact and privacy links.
 * onViewCreated creates the AuthManager before bindViews, which asks it whether someone is already
 * signed in and, if so, runs authenticate again to fetch the user. Login results arrive as a
 * shared stream of (event, user) pairs that is split by event type and observed on the main
 * thread. Every subscription goes into an AutoDisposable bound to the fragment's lifecycle.
 */
package shutter.ui.home;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.chekhlataya.remotecam.R;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import de.hdodenhof.circleimageview.CircleImageView;

import shutter.ui.MenuNavigator;
import shutter.ui.auth.AuthManager;
import shutter.ui.auth.AuthUser;
import shutter.ui.utils.AutoDisposable;
import shutter.ui.utils.UiUtils;

public class MenuScreen extends Fragment {

    private View guestBlock;
    private AppCompatTextView contactLabel;
    private TextView privacyPolicyLabel;
    private AppCompatButton loginButton;
    private ImageButton backButton;
    private AppCompatTextView versionLabel;
    private View profileBlock;
    private final AutoDisposable disposables = new AutoDisposable();

    /**
     * Null when the fragment was created through the no-argument constructor; onBackClick then
     * falls back to the host activity.
     */
    private final MenuNavigator navigator;

    private AuthManager presenter;

    public MenuScreen(MenuNavigator navigator) {
        this.navigator = navigator;
    }

    // Used by the fragment manager when it restores the menu; the host activity is then the navigator.
    public MenuScreen() {
        this(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding first ties every subscription made below to this fragment's lifecycle.
        disposables.bind(getLifecycle());

        // Must come before bindViews, which calls presenter.isSignedIn and presenter.authenticate.
        initPresenter();
        bindViews();
    }

    private void onLoginClick(View v) {

        login();
    }

    private void onAuthenticatedOnResume(AuthUser user) {
        showProfile(user);
    }

    private void onLoginFailed(Pair<AuthManager.AuthEvent, AuthUser> event) {
        Toast.makeText(requireContext(), R.string.menu_login_failure, Toast.LENGTH_SHORT).show();
    }
    private void onLoginSucceeded(AuthUser user) {
        // Records in a static flag on HomeScreen that a login took place.
        HomeScreen.loginStateChanged = true;

        Toast.makeText(requireContext(), getResources().getString(R.string.menu_login_successful, user.getFullName()), Toast.LENGTH_SHORT).show();
        // Update user data on the menu screen
        showProfile(user);
    }

    private void login() {
        // share() gives the failure and success branches below one upstream subscription instead
        // of one each; both switch to the main thread because they show toasts and change views.
        Observable<Pair<AuthManager.AuthEvent, AuthUser>> events = presenter.authenticate().share();

        disposables.addAll(
                events.filter(event -> event.first == AuthManager.AuthEvent.ON_FAILURE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onLoginFailed),

                events.filter(event -> event.first == AuthManager.AuthEvent.ON_AUTHENTICATED)
                        .map(event -> event.second)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onLoginSucceeded)
        );
    }

    /**
     * Detaches the profile block from the layout; showProfile re-adds it at index 1 once a user
     * arrives.
     */
    private void hideProfileBlock() {
        ((LinearLayout)getView().findViewById(R.id.menu_layout)).removeView(profileBlock);
    }

    private void bindViews() {
        // Initialize views
        View v = getView();
        backButton = v.findViewById(R.id.btnBack);
        backButton.setEnabled(true);
        backButton.setOnClickListener(this::onBackClick);
        UiUtils.setupButton(backButton);

        guestBlock = v.findViewById(R.id.menu_guest_block);

        loginButton = v.findViewById(R.id.menu_login);
        loginButton.setOnClickListener(this::onLoginClick);
        UiUtils.setupButton(loginButton);

        profileBlock = v.findViewById(R.id.menu_profile_block);

        versionLabel = v.findViewById(R.id.lbl_version);
        contactLabel = v.findViewById(R.id.lblContact);
        contactLabel.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyLabel = v.findViewById(R.id.lblPrivacyPolicy);
        privacyPolicyLabel.setMovementMethod(LinkMovementMethod.getInstance());

        versionLabel.setText(getResources().getString(R.string.version_string, "1.6.35"));

        // For a signed-in user the guest block is dropped at once through showProfile(null), then
        // authenticate runs again to get the user's name and avatar; only the authenticated event
        // is handled on this path, so a failure is not reported here.
        if (presenter.isSignedIn()) {
            showProfile(null);

            Observable<Pair<AuthManager.AuthEvent, AuthUser>> events = presenter.authenticate().share();
            disposables.add(
                    events.filter(event -> event.first == AuthManager.AuthEvent.ON_AUTHENTICATED)
                            .map(event -> event.second)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onAuthenticatedOnResume)
            );
        } else {
            hideProfileBlock();
        }
    }

    private void showProfile(AuthUser u) {
        // With a null user only the guest block is removed; removing a view that is no longer a
        // child does nothing, so repeated calls are harmless.
        LinearLayout layoutMenu = getView().findViewById(R.id.menu_layout);

        layoutMenu.removeView(guestBlock);

        if (u != null) {
            // The parent is null only after hideProfileBlock removed the block; adding a view that
            // still has a parent would throw, and index 1 places it right after the layout's first
            // child.
            if (profileBlock.getParent() == null)
                layoutMenu.addView(profileBlock, 1);

            AppCompatTextView fullnameLabel = getView().findViewById(R.id.menu_profile_fullname);
            fullnameLabel.setText(u.getFullName());

            // An absent or empty avatar URL leaves the avatar view as laid out.
            if (u.getAvatarUrl() != null && !u.getAvatarUrl().equals(""))
                Picasso.get()
                        .load(u.getAvatarUrl())
                        .into((CircleImageView) getView().findViewById(R.id.menu_profile_avatar));
        }
    }

    private void initPresenter() {
        presenter = new AuthManager(requireContext());
        presenter.initialize();
    }

    /**
     * Casts the host activity when no navigator was passed, so any activity hosting a restored
     * MenuScreen has to implement MenuNavigator.
     */
    private void onBackClick(View v) {
        (navigator != null ? navigator : (MenuNavigator) requireActivity()).onClose();
    }
}
