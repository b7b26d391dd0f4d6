/*
 * Shows one detail screen in the whole window: the starting intent gives the fragment class and
 * the title, and the fragment is created only on first creation.
 */
package kr.galsabex.batterylog.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Single-pane host of the detail fragment chosen in MenuFragment, passed as the "class" extra.
 */
public class DetailActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("class");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, Fragment.instantiate(this, fragmentClass.getName()))
                    .commit();
        }
    }
}
