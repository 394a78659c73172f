package au.com.belvivik.msign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends androidx.fragment.app.FragmentActivity {

    private void handleIntent(Intent intent) {
        // 1. Check if activity currently has a deep link
        Uri uri = intent.getData();

        if (uri != null) {
            // 2. If deep link is present, attach link info into app
            try {
                App.figaroValue = uri.getQueryParameter(getString(R.string.deep_link_figaro_key));
            } catch (Exception e) {
                App.figaroValue = null;
            }
            App.connected = App.figaroValue != null;
            App.ready = App.connected;
        }

        // Launch the controller screen.
        Intent dashboard = new Intent(this, Controller.class);

        startActivity(dashboard);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
