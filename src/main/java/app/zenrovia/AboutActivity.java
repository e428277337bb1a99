/*
 * Shows the open source license texts for Google Play services and the Crouton library in two text
 * views. onCreate sets the layout and binds the views. It then fetches both texts on a background
 * thread and writes them into the views on the main thread. Other screens open it through start,
 * which logs an analytics event before launching.
 */
package app.zenrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class AboutActivity extends Activity {

    @InjectView(R.id.text_gmaps_license) TextView mapsLicense;
    @InjectView(R.id.text_crouton_license) TextView croutonLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // Must follow setContentView so the bound views exist by the time onPostExecute writes to
        // them.
        ButterKnife.inject(this);

        // Fetching the license text can be slow, so it runs off the main thread. The task's own
        // fields carry both strings from doInBackground to onPostExecute. THREAD_POOL_EXECUTOR
        // runs it in parallel instead of queueing it behind other AsyncTasks.
        new AsyncTask<Void,Void,Void>() {

            public String gpsLicense;
            public String croutLicense;

            @Override
            protected Void doInBackground(Void... voids) {
                gpsLicense = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(AboutActivity.this);
                croutLicense = Crouton.getLicenseText();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mapsLicense.setText(gpsLicense);
                croutonLicense.setText(croutLicense);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static void start(Activity activity) {
        FlurryAgent.logEvent("About Clicked");
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }
}
