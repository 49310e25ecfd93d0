/*
 * Hosts the menu fragment in its content container and serves as its navigator: the fragment's
 * back button calls onClose, which finishes the activity with a slide-out animation, while
 * onShown, onHidden and onReset do nothing here.
 */
package shutter.ui.home;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.chekhlataya.remotecam.R;

import shutter.ui.MenuNavigator;

public class MenuActivity extends AppCompatActivity implements MenuNavigator {

    private static final String TAG = MenuActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Creating activity, savedInstanceState=" + (savedInstanceState != null ? savedInstanceState.toString() : "(null)"));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_activity);

        // On recreation the fragment manager restores the existing MenuScreen, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            MenuScreen fragment = new MenuScreen(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_view_content, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onShown(){
    }

    @Override
    public void onHidden(){
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onClose() {
        this.finish();
        this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
}
