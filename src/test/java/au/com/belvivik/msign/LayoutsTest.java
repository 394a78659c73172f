package au.com.belvivik.msign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each screen layout (App.retryCount) inflates under the app theme and holds the views its step
 * looks up, of the types the step casts them to; each android:onClick names a public handler of
 * the activity that shows the screen. Custom views are named, so this compiles against R alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LayoutsTest {
    private static final String PIN = "au.com.belvivik.msign.ui.PinPadCompoundView";
    private static final String KEY = "au.com.belvivik.msign.ui.KeyPadCompoundView";
    private static final String PDF = "com.github.barteksc.pdfviewer.PDFView";
    private static final String REG = "au.com.belvivik.msign.Registration";
    private static final String MSIGN = "au.com.belvivik.msign.MSign";
    private static final String INTERAPP = "au.com.belvivik.msign.InterApp";

    /** A screen: its layout, the activity showing it, and the views (id, type) its step looks up. */
    private static final class Screen {
        final String step; final int layout; final String activity;
        final Map<Integer, Object> views = new LinkedHashMap<>();
        Screen(String step, int layout, String activity, Object... idTypes) {
            this.step = step; this.layout = layout; this.activity = activity;
            views.put(R.id.rl_activity_top, RelativeLayout.class);
            for (int i = 0; i < idTypes.length; i += 2) views.put((Integer) idTypes[i], idTypes[i + 1]);
        }
    }

    private static List<Screen> screens() {
        List<Screen> s = new ArrayList<>();
        s.add(new Screen("Registration 1", R.layout.sc_welcome, REG, R.id.tv_privacy_policy, TextView.class,
                R.id.btn_privacy_policy, Button.class, R.id.btnStartActivation, Button.class));
        s.add(new Screen("Registration 2", R.layout.sc_profile_name, REG, R.id.et_profile_name, EditText.class,
                R.id.btnActivateProfile, Button.class, R.id.kpProfileName, KEY));
        s.add(new Screen("Registration 3", R.layout.sc_reg_steps, REG, R.id.ll_notification_banner, LinearLayout.class,
                R.id.tv_reg_steps, TextView.class, R.id.btnRegSteps, Button.class));
        s.add(new Screen("Registration 4", R.layout.sc_enter_code, REG, R.id.txtEnterCode, TextView.class,
                R.id.btnEnterCodeContinue, Button.class, R.id.btnSkipStep, Button.class,
                R.id.et_entercode, EditText.class, R.id.pinPadUnlockCode, PIN));
        s.add(new Screen("Registration 5", R.layout.sc_use_fingerprint, REG, R.id.btnUseFingerprint, Button.class));
        s.add(new Screen("Registration 6", R.layout.sc_select_pin, REG, R.id.txtSelectPIN, TextView.class,
                R.id.btnSelectPIN, Button.class, R.id.et_selectpin, EditText.class, R.id.pinPadSelectPin, PIN));
        s.add(new Screen("Registration 7", R.layout.sc_confirm_pin, REG, R.id.txtConfirmPIN, TextView.class,
                R.id.btnConfirmPIN, Button.class, R.id.et_confirmpin, EditText.class, R.id.pinPadConfirmPin, PIN));
        s.add(new Screen("Registration 8", R.layout.sc_setup_fingerprint, REG, R.id.txtFingerprintSignInMethod, TextView.class,
                R.id.btnYesSetupFingerprint, Button.class));
        s.add(new Screen("Registration 9", R.layout.sc_prepare_reg, REG, R.id.prepareRegRequest, ProgressBar.class));
        s.add(new Screen("Registration 10", R.layout.sc_activating, REG, R.id.regcode, TextView.class,
                R.id.activatingtext, TextView.class, R.id.btnScanQR, Button.class, R.id.activating, ProgressBar.class));
        s.add(new Screen("Registration 13", R.layout.sc_reg_complete, REG, R.id.txtRegComplete, TextView.class,
                R.id.btnRegComplete, Button.class));
        s.add(new Screen("Registration 24", R.layout.sc_transport, REG, R.id.prepareRegRequest, ProgressBar.class));
        s.add(new Screen("MSign 14", R.layout.sc_signin, MSIGN, R.id.tv_profile_text, TextView.class,
                R.id.ll_profile_banner, LinearLayout.class, R.id.tv_privacy_policy, TextView.class,
                R.id.btn_privacy_policy, Button.class, R.id.btnSignIn, Button.class));
        s.add(new Screen("MSign 15", R.layout.sc_signin_again, MSIGN, R.id.btnSignIn, Button.class));
        s.add(new Screen("MSign 16", R.layout.sc_enter_pin, MSIGN, R.id.btnPIN, Button.class, R.id.et_pin, EditText.class,
                R.id.pinPadEnterPin, PIN, R.id.ll_notification_banner, LinearLayout.class));
        s.add(new Screen("MSign 17", R.layout.sc_summary, MSIGN, R.id.im_expired, ImageView.class,
                R.id.webviewsummary, WebView.class, R.id.pdfView, PDF));
        s.add(new Screen("MSign 18", R.layout.sc_supple_input, MSIGN, R.id.im_expired, ImageView.class,
                R.id.et_suppleInput, EditText.class, R.id.textView1, TextView.class, R.id.btnAccept, Button.class,
                R.id.btnDeclined, Button.class, R.id.webviewsupplinput, WebView.class, R.id.pdfView, PDF));
        s.add(new Screen("MSign 19", R.layout.sc_signature, MSIGN, R.id.tv_signature, TextView.class,
                R.id.tv_timer, TextView.class, R.id.progressBar, ProgressBar.class));
        s.add(new Screen("MSign 20", R.layout.sc_sign_complete, MSIGN, R.id.tv_sign_complete, TextView.class,
                R.id.tv_sign_complete_heading, TextView.class));
        s.add(new Screen("MSign 25", R.layout.sc_otp, MSIGN, R.id.tv_otp, TextView.class, R.id.tv_timer, TextView.class,
                R.id.progressBar, ProgressBar.class));
        s.add(new Screen("MSign 26", R.layout.sc_offline_menu, MSIGN, R.id.btnGenerateOTP, Button.class,
                R.id.btnSignOffline, Button.class, R.id.btnScanFigaroQRCode, Button.class));
        s.add(new Screen("MSign 27", R.layout.sc_challenge, MSIGN, R.id.et_challenge1, EditText.class,
                R.id.et_challenge2, EditText.class, R.id.et_challenge3, EditText.class));
        s.add(new Screen("InterApp 23", R.layout.sc_interapp, INTERAPP, R.id.tv_ia_processing_msg, TextView.class));
        return s;
    }

    private static boolean isA(View v, Object type) {
        if (type instanceof Class) return ((Class<?>) type).isInstance(v);
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(type)) return true;
        }
        return false;
    }

    @Test
    public void everyScreenInflatesWithTheViewsItsStepLooksUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (Screen screen : screens()) {
            activity.setContentView(screen.layout);
            for (Map.Entry<Integer, Object> e : screen.views.entrySet()) {
                View v = activity.findViewById(e.getKey());
                String name = activity.getResources().getResourceEntryName(e.getKey());
                assertNotNull(screen.step + ": no view " + name, v);
                assertTrue(screen.step + ": " + name + " is a " + v.getClass().getName() + ", not " + e.getValue(),
                        isA(v, e.getValue()));
            }
        }
        // Step 26 moves its buttons between slots with RelativeLayout.LayoutParams.
        activity.setContentView(R.layout.sc_offline_menu);
        assertTrue(activity.findViewById(R.id.btnSignOffline).getLayoutParams() instanceof RelativeLayout.LayoutParams);
    }

    @Test
    public void dialogsHoldTheViewsTheirBuildersLookUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View about = activity.getLayoutInflater().inflate(R.layout.dialog_menu_about_msign, null);
        for (int id : new int[] {R.id.versionKey, R.id.versionValue, R.id.serialKey, R.id.serialValue, R.id.modeKey,
                R.id.modeValue, R.id.configSerial, R.id.configSerialValue, R.id.profile, R.id.profileValue}) {
            assertTrue(about.findViewById(id) instanceof TextView);
        }
        // The profile row collapses through RelativeLayout.LayoutParams.
        assertTrue(about.findViewById(R.id.ll5).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        View complete = activity.getLayoutInflater().inflate(R.layout.dialog_menu_about_registration_complete, null);
        assertTrue(complete.findViewById(R.id.sdkVersionValue) instanceof TextView);
        View config = activity.getLayoutInflater().inflate(R.layout.dialog_menu_config, null);
        assertTrue(config.findViewById(R.id.regServerURL) instanceof EditText);
        View delete = activity.getLayoutInflater().inflate(R.layout.dialog_menu_delete_profile, null);
        assertTrue(delete.findViewById(R.id.deleteProfileAlert) instanceof TextView);
        assertTrue(activity.getLayoutInflater().inflate(R.layout.dialog_list_item, null) instanceof TextView);
        ViewGroup push = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_push_location, null);
        assertTrue(push.findViewById(R.id.tvInfo) instanceof TextView);
        assertTrue(push.findViewById(R.id.tvConfirm) instanceof TextView);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    @Test
    public void everyOnClickNamesAHandlerOfTheActivityShowingTheScreen() throws Exception {
        for (Screen screen : screens()) {
            Class<?> activity = Class.forName(screen.activity);
            XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getLayout(screen.layout);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String handler = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "onClick");
                if (handler == null) continue;
                try {
                    assertEquals(void.class, activity.getMethod(handler, View.class).getReturnType());
                } catch (NoSuchMethodException e) {
                    fail(screen.step + ": " + screen.activity + " has no public " + handler + "(View)");
                }
            }
        }
    }
}
