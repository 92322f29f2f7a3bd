/*
 * Base activity that forces the light theme on creation and shows short toasts. checkBack lets
 * back proceed when no handler is given and otherwise returns the handler's answer.
 */
package com.mitato.vamos.main;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class MainActivity extends AppCompatActivity {
    public static boolean checkBack(final BackHandler backHandler) {
        return backHandler == null || backHandler.onBack();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public <T extends MainFragment> T getFragment(final Class<T> tClass) {
        return tClass.cast(null);
    }

    public void onChangeFragment(final int fragmentKey) {

    }

    public void showShortToast(final String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    public interface BackHandler {
        boolean onBack();
    }
}
