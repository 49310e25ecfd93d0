/*
 * Launcher activity that inflates the menu layout and places the home screen fragment in its
 * content container.
 */
package com.chekhlataya.remotecam.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.chekhlataya.remotecam.R;

import shutter.ui.home.HomeScreen;

/**
 * The launcher: shows the home screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);

        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the existing HomeScreen, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_view_content, new HomeScreen())
                    .commit();
        }
    }
}
