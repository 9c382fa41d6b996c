/*
 * Launches the app through its launcher intent under Robolectric and prints the visible screen as
 * text, a quick look at the startup state without a device. print walks the view tree depth first,
 * writing each visible TextView's text, or its hint when the text is empty, and each Toolbar's
 * menu titles. It then prints the latest dialog's views and the latest toast, if any.
 */
package com.elraria.panhui.pricebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts PriceBook as the launcher does, under Robolectric, and prints what its screen shows:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent names the main activity class, so the run follows the manifest
        // rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Drains posted work so startup dialogs and toasts exist before printing.
        AppScreen.idle();

        print("screen", activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) print("dialog", dialog.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void print(String _where, View _view) {
        // An invisible or gone view is skipped together with all its children, because the
        // recursion stops here.
        if (_view.getVisibility() != View.VISIBLE) return;
        if (_view instanceof TextView) {
            TextView text = (TextView) _view;
            System.out.println(_where + " " + _view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        }
        if (_view instanceof Toolbar) {
            Menu menu = ((Toolbar) _view).getMenu();
            for (int i = 0; i < menu.size(); i++) System.out.println(_where + " menu: " + menu.getItem(i).getTitle());
        }
        if (_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) print(_where, ((ViewGroup) _view).getChildAt(i));
        }
    }
}
