/*
 * Fills two text views from the package manager: the label comes from the application info and the
 * version name from this package's info. If the package lookup fails, the error is logged and the
 * version view keeps the text the layout gave it.
 */
package master.app.screenrecorder.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.utils.Logger;

/**
 * 关于: shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColor));
        }
        setContentView(R.layout.activity_about);
        // Registering here lets the application track this screen alongside the others.
        AppApplication.getInstance().addActivity(this);

        TextView appName = (TextView) findViewById(R.id.about_app_name);
        TextView version = (TextView) findViewById(R.id.about_version);
        appName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "no package info", e);
        }
    }
}
