// Stand-in for the maker's dialogs: shows no ad dialog; opens an app's store page.
package com.bsoft.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

public class DialogUtils {

    private DialogUtils() {
    }

    public static void showDialog(FragmentManager fragmentManager) {
    }

    /** Opens the store app on the package's page. */
    public static void openApp(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
