package au.com.belvivik.msign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import au.com.belvivik.msign.host.HostServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side, for the start and the tests: plays the phone's activity manager, which Robolectric
 * does not (it starts each activity the app asks for and hands its result back to the caller),
 * and the person at the screen (taps, typing, menus, dialogs, back, pushes, deep links,
 * notifications). Prints and saves what the screen shows.
 *
 * Steps (separated by ';'): see STEPS.
 */
public final class Driver {

    public static final String STEPS = "tap:ID|BUTTON TEXT, type:ID=TEXT, menu:ID, dialog:positive|negative|neutral|N, back, "
            + "push:KEY=VALUE,..., server:transaction=LEVEL:TEXT[@LAT,LONG,ZOOM[,NAME]], server:versions=LATEST,MINIMUM, "
            + "server:error=CODE, server:input=VALUE, request:PACKAGE=DATA,LOOPBACK, launch, link:URI, notification, fingerprint:ok|cancel, wait:MILLIS";

    /** One started activity: its controller and how it was started (requestCode -1: not for a result). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean resumed = true, stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        void pause() {
            if (resumed) controller.pause();
            resumed = false;
        }

        void stop() {
            pause();
            if (!stopped) controller.stop();
            stopped = true;
        }

        void resume() {
            if (stopped) controller.restart().start();
            if (!resumed) controller.resume();
            stopped = false;
            resumed = true;
        }

        void destroy() {
            stop();
            if (!controller.get().isDestroyed()) controller.destroy();
        }
    }

    /** A step that cannot be played: mistyped, or not possible on the screen shown. */
    public static final class BadStep extends RuntimeException {
        BadStep(String message) {
            super(message);
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** The app that started the app for a result (request), or null. */
    private String callingPackage;
    /** The last intent the app handed over to another app (a store link, an answer to the calling app), or null. */
    public Intent handedOver;
    private final PrintStream out;
    private final File screens;
    private Activity any;
    /** Permission requests already answered (the system's permission dialog). */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private int shots;
    /** AsyncTasks (the app's network and key work) run one at a time, as on a phone; this counts those not done. */
    private final AtomicInteger busy = new AtomicInteger();
    /** The server stand-in that the server: steps drive (the start sets it), or null. */
    public HostServer server;
    /** Pushes the push service holds for the phone (e.g. HostServer.pushTo(driver.pushes::add)); delivered once the app is idle. */
    public final java.util.Queue<java.util.Map<String, String>> pushes = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** out: where screens and events are printed (null: nowhere); screens: PNG folder (null: none). */
    public Driver(PrintStream out, File screens) {
        this.out = out;
        this.screens = screens;
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            busy.incrementAndGet();
            tasks.execute(() -> {
                try {
                    r.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
    }

    private void say(String s) {
        if (out != null) out.println(s);
    }

    /** True when no background task of the app (network, keys) is running. */
    public boolean tasksDone() {
        return busy.get() == 0;
    }

    /** Opens the app from its launcher and lets it settle; returns the screen in front. */
    public Activity launch() {
        return request(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), null);
    }

    /** Another app (package caller, null: the launcher) opens the app with this intent, for a result; returns the screen in front. */
    public Activity request(Intent intent, String caller) {
        callingPackage = caller;
        start(intent.setClass(RuntimeEnvironment.getApplication(), Controller.class), -1);
        settle();
        return top();
    }

    /** The activity in front, or null when the app is closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The dialog in front, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The permission the screen in front asks for and the person has not answered yet, or null. */
    public ShadowActivity.PermissionsRequest permissionRequest() {
        Activity a = top();
        ShadowActivity.PermissionsRequest r = a == null ? null : shadowOf(a).getLastRequestedPermission();
        return r == null || answered.contains(r) ? null : r;
    }

    private void start(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        Context app = RuntimeEnvironment.getApplication();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            handedOver = intent;
            StringBuilder extras = new StringBuilder();
            Bundle b = cn == null ? null : intent.getExtras(); // an answer to the calling app: what it hands back
            for (String key : b == null ? Collections.<String>emptySet() : b.keySet()) extras.append("\n    ").append(key).append(": ").append(b.get(key));
            say("  (the app hands over to another app: " + intent + ")" + extras);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            say("  (no activity " + cn.getClassName() + ")");
            return;
        }
        // The launcher is single-task: a second start clears what stands above it and hands it
        // the new intent.
        for (int i = 0; cls == Controller.class && i < stack.size(); i++) {
            if (stack.get(i).controller.get() instanceof Controller) {
                while (stack.size() > i + 1) {
                    Entry e = stack.remove(stack.size() - 1);
                    e.controller.get().finish();
                    e.destroy();
                }
                stack.get(i).controller.newIntent(intent);
                stack.get(i).resume();
                return;
            }
        }
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) caller.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (callingPackage != null && cls == Controller.class) shadowOf(c.get()).setCallingPackage(callingPackage);
        stack.add(new Entry(c, intent, requestCode));
        any = c.get();
        c.setup();
        if (caller != null) caller.stop();
    }

    /** One round of the activity manager's work; true when something changed. */
    private boolean pump() {
        boolean tasksDone = busy.get() == 0; // read first: a finished task has posted its result
        shadowOf(Looper.getMainLooper()).idle();
        if (any == null) return false;
        ShadowActivity.IntentForResult next = shadowOf(any).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(any).getNextStartedActivity();
            start(next.intent, next.requestCode);
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            stack.remove(i);
            e.pause();
            if (i == stack.size() && i > 0) {
                Entry caller = stack.get(i - 1);
                if (e.requestCode >= 0) {
                    shadowOf(caller.controller.get()).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                if (!caller.controller.get().isFinishing()) caller.resume();
            }
            e.destroy();
            return true;
        }
        if (tasksDone && !pushes.isEmpty()) {
            deliver(pushes.poll());
            return true;
        }
        return false;
    }

    /** Hands the push's data to the app as the push service does. */
    static void deliver(java.util.Map<String, String> data) {
        Bundle b = new Bundle();
        for (java.util.Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    /** Runs the app until it waits for the person: no start, result or task left to hand on (at most a minute). */
    public void settle() {
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            if (pump()) {
                quiet = 0;
            } else {
                quiet = busy.get() > 0 ? 0 : quiet + 1;
                try {
                    Thread.sleep(20); // background tasks (network) post back to the main thread
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private View find(String idName) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog d = dialog();
        if (id == 0) {
            // no such id: a shown button with that text, in the dialog first
            View b = d != null ? button(d.getWindow().getDecorView(), idName) : null;
            if (b == null && top() != null) b = button(top().getWindow().getDecorView(), idName);
            if (b == null) throw new BadStep("no view id or shown button named '" + idName + "'");
            return b;
        }
        View v = d != null ? d.findViewById(id) : null;
        if (v == null && top() != null) v = top().findViewById(id);
        if (v == null) throw new BadStep("no view '" + idName + "' on this screen");
        return v;
    }

    private static View button(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** The server stand-in's side: a transaction pushed through the push service, what validateVersion answers, or the input it asks for. */
    private void server(String arg) {
        if (server == null) throw new BadStep("no server stand-in");
        java.util.regex.Matcher m;
        try {
            if ((m = java.util.regex.Pattern.compile("transaction=(\\d+):(.*?)(?:@(-?[\\d.]+),(-?[\\d.]+),(\\d+)(?:,(.*))?)?").matcher(arg)).matches()) {
                java.util.Map<String, String> where = null;
                if (m.group(3) != null) {
                    where = new java.util.LinkedHashMap<String, String>();
                    where.put("Lat", m.group(3));
                    where.put("Long", m.group(4));
                    where.put("Z", m.group(5));
                    if (m.group(6) != null) where.put("N", m.group(6));
                }
                pushes.add(server.transactionPush(Integer.parseInt(m.group(1)), m.group(2), where));
            } else if ((m = java.util.regex.Pattern.compile("versions=([^,]+),([^,]+)").matcher(arg)).matches()) {
                server.setVersions(m.group(1), m.group(2));
            } else if ((m = java.util.regex.Pattern.compile("error=(\\d+)").matcher(arg)).matches()) {
                server.setVersionError(Integer.parseInt(m.group(1)));
            } else if ((m = java.util.regex.Pattern.compile("input=(.*)").matcher(arg)).matches()) {
                server.setExpectedInput(m.group(1));
            } else {
                throw new BadStep("server needs transaction=LEVEL:TEXT[@LAT,LONG,ZOOM[,NAME]], versions=LATEST,MINIMUM, error=CODE or input=VALUE");
            }
        } catch (BadStep e) {
            throw e;
        } catch (Exception e) {
            throw new BadStep("the server stand-in cannot: " + e.getMessage());
        }
    }

    /** An app installed on the phone (package/.Main, in the launcher) starts this app for a result with a request. */
    private void request(String arg) {
        int eq = arg.indexOf('='), comma = arg.indexOf(',', eq + 1);
        if (eq <= 0 || comma < 0) throw new BadStep("request needs PACKAGE=DATA,LOOPBACK");
        String pkg = arg.substring(0, eq);
        ComponentName caller = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(caller);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(caller, launcher);
        request(new Intent("InterApp-Blob").putExtra("auth-request-data", arg.substring(eq + 1, comma))
                .putExtra("app-data-loopback", arg.substring(comma + 1)), pkg);
    }

    /** Plays one step; a mistyped or impossible step throws BadStep saying so. */
    public void step(String step) {
        String s = step.trim();
        int colon = s.indexOf(':');
        String verb = colon < 0 ? s : s.substring(0, colon);
        String arg = colon < 0 ? "" : s.substring(colon + 1);
        Activity top = top();
        switch (verb) {
            case "tap":
                View v = find(arg);
                if (!v.isEnabled()) throw new BadStep("'" + arg + "' is disabled");
                v.performClick();
                break;
            case "type": {
                int eq = arg.indexOf('=');
                if (eq < 0) throw new BadStep("type needs ID=TEXT");
                View f = find(arg.substring(0, eq));
                String text = arg.substring(eq + 1);
                if (f instanceof EditText) {
                    ((EditText) f).setText(text);
                } else {
                    // a pin pad or key pad: press its keys, tagged with their characters
                    for (char ch : text.toCharArray()) {
                        View key = f.findViewWithTag(String.valueOf(ch));
                        if (key == null) throw new BadStep("no key '" + ch + "' on " + arg.substring(0, eq));
                        key.performClick();
                    }
                }
                break;
            }
            case "menu": {
                if (top == null) throw new BadStep("the app is closed");
                Context app = RuntimeEnvironment.getApplication();
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                MenuItem item = id == 0 ? null : menu(top).findItem(id);
                if (item == null) throw new BadStep("no menu item '" + arg + "' on this screen");
                top.onOptionsItemSelected(item);
                break;
            }
            case "dialog": {
                ShadowActivity.PermissionsRequest r = permissionRequest();
                if (r != null && (arg.equals("positive") || arg.equals("negative"))) {
                    // the system's permission dialog: allow or deny
                    answered.add(r);
                    int[] results = new int[r.requestedPermissions.length];
                    if (arg.equals("positive")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
                    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(r.requestedPermissions);
                    Arrays.fill(results, arg.equals("positive") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                    break;
                }
                Dialog d = dialog();
                if (d == null) throw new BadStep("no dialog is open");
                int which = arg.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : arg.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                        : arg.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
                if (which == 0 && arg.matches("\\d+") && d instanceof AlertDialog) {
                    shadowOf((AlertDialog) d).clickOnItem(Integer.parseInt(arg));
                    break;
                }
                Button b = which == 0 ? null : d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                        : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : null;
                if (b == null || b.getVisibility() != View.VISIBLE) {
                    throw new BadStep("the dialog has no button '" + arg + "'");
                }
                b.performClick();
                break;
            }
            case "back": {
                Dialog d = dialog();
                if (d == null && top == null) throw new BadStep("the app is closed");
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent ev = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (d != null) d.dispatchKeyEvent(ev);
                    else top.dispatchKeyEvent(ev);
                }
                break;
            }
            case "push": {
                Bundle data = new Bundle();
                for (String pair : arg.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) throw new BadStep("push needs KEY=VALUE pairs, not '" + pair + "'");
                    data.putString(pair.substring(0, eq), pair.substring(eq + 1));
                }
                Robolectric.buildService(FCMFirebaseMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage(data));
                break;
            }
            case "launch":
                launch();
                break;
            case "server":
                server(arg);
                break;
            case "request":
                request(arg);
                break;
            case "link": {
                if (arg.isEmpty()) throw new BadStep("link needs a URI");
                // The link is followed in another app: the person leaves this one first.
                if (top != null) stack.get(stack.size() - 1).controller.userLeaving();
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                        .setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class), -1);
                break;
            }
            case "notification": {
                NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(nm).getAllNotifications();
                if (all.isEmpty()) throw new BadStep("no notification to tap");
                Notification n = all.get(all.size() - 1);
                nm.cancelAll();
                start(shadowOf(n.contentIntent).getSavedIntent(), -1);
                break;
            }
            case "fingerprint":
                if (!arg.equals("ok") && !arg.equals("cancel")) throw new BadStep("fingerprint needs ok or cancel, not '" + arg + "'");
                if (!(top instanceof androidx.fragment.app.FragmentActivity) || !sensor((androidx.fragment.app.FragmentActivity) top, arg.equals("ok"))) {
                    throw new BadStep("no fingerprint prompt is open");
                }
                break;
            case "wait":
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                } catch (NumberFormatException e) {
                    throw new BadStep("wait needs milliseconds, not '" + arg + "'");
                }
                break;
            default:
                throw new BadStep("unknown step '" + s + "'; steps are " + STEPS);
        }
        settle();
    }

    /**
     * The phone's sensor answers the biometric prompt open on the screen, through the framework
     * callback androidx.biometric gave it: ok (an enrolled finger) or cancelled. False when no
     * prompt is open.
     */
    public static boolean sensor(androidx.fragment.app.FragmentActivity screen, boolean ok) {
        Object vm;
        try {
            vm = new androidx.lifecycle.ViewModelProvider(screen)
                    .get(Class.forName("androidx.biometric.BiometricViewModel").asSubclass(androidx.lifecycle.ViewModel.class));
        } catch (Exception e) {
            return false; // no prompt was ever opened on this screen
        }
        if (!(Boolean) ReflectionHelpers.callInstanceMethod(vm, "isAwaitingResult")) return false;
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(vm, "getAuthenticationCallbackProvider"), "getBiometricCallback");
        if (!ok) {
            callback.onAuthenticationError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
            return true;
        }
        androidx.biometric.BiometricPrompt.CryptoObject crypto = ReflectionHelpers.callInstanceMethod(vm, "getCryptoObject");
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(android.hardware.biometrics.BiometricPrompt.AuthenticationResult.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.biometrics.BiometricPrompt.CryptoObject.class,
                        crypto == null ? null : new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getCipher())),
                ReflectionHelpers.ClassParameter.from(int.class, 2))); // AUTHENTICATION_RESULT_TYPE_BIOMETRIC
        return true;
    }

    /** Plays the steps (';'-separated), printing and saving the screen after each; a wrong step is reported and skipped. */
    public void run(String steps) {
        show("start");
        int n = 0;
        for (String s : steps.split(";")) {
            if (s.trim().isEmpty()) continue;
            n++;
            try {
                step(s);
                show(n + " " + s.trim());
            } catch (BadStep e) {
                say("== " + n + " " + s.trim() + ": " + e.getMessage());
            } catch (RuntimeException e) {
                say("== " + n + " " + s.trim() + ": the app failed:");
                e.printStackTrace(out != null ? out : System.err);
                return;
            }
        }
    }

    /** Plays the steps (';'-separated), printing each screen; a step the screen cannot take throws BadStep. */
    public void play(String steps) {
        for (String s : steps.split(";")) {
            step(s);
            show(s);
        }
    }

    /** Opens a screen at a step as Controller does (the step, its layout and the title), outside the activity manager. */
    public static <T extends Activity> T open(Class<T> c, int step) {
        App.attemptCount = step;
        App.retryCount = Controller.layout(step);
        App.titleResId = R.string.app_name;
        T a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the main looper until done holds, at most 30 s (background tasks post their results there). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Menu menu(Activity a) {
        Menu m = new RoboMenu(a);
        if (!a.onCreateOptionsMenu(m) || !a.onPrepareOptionsMenu(m)) m.clear();
        return m;
    }

    /** Prints the visible screen and saves it as a PNG. */
    public void show(String label) {
        say("== " + label);
        say(describe());
        snap(label);
    }

    /** The visible screen as text: activity, step and title, its texts, fields and buttons, the menu, the open dialog. */
    public String describe() {
        Activity a = top();
        if (a == null) return "(the app is closed)";
        StringBuilder sb = new StringBuilder();
        sb.append(a.getClass().getSimpleName()).append(" step ").append(App.attemptCount)
                .append(" '").append(a.getTitle()).append("'\n");
        walk(a.getWindow().getDecorView(), sb, "  ");
        Menu m = menu(a);
        if (m.size() > 0) {
            sb.append("  menu:");
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                sb.append(' ').append(name(item.getItemId())).append(" (").append(item.getTitle()).append(')');
            }
            sb.append('\n');
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("  dialog:\n");
            walk(d.getWindow().getDecorView(), sb, "    ");
        }
        ShadowActivity.PermissionsRequest r = permissionRequest();
        if (r != null) {
            sb.append("  asks for permission ").append(String.join(", ", r.requestedPermissions))
                    .append(" (dialog:positive allows, dialog:negative denies)\n");
        }
        return sb.toString();
    }

    private static String name(int id) {
        try {
            return id == View.NO_ID ? "" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    private static void walk(View v, StringBuilder sb, String indent) {
        String id = name(v.getId());
        if (v.getVisibility() != View.VISIBLE || id.equals("action_bar_container")) return; // the title is printed above
        if (v.getClass().getSimpleName().endsWith("CompoundView")) {
            sb.append(indent).append("[pad ").append(id).append("]\n");
            return;
        }
        if (v.getClass().getName().startsWith("au.com.belvivik.") && !(v instanceof ViewGroup)) {
            sb.append(indent).append('[').append(v.getClass().getSimpleName()).append("]\n"); // e.g. the tamper overlay
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append(indent).append("field ").append(id).append(": '").append(e.getText()).append('\'');
            if (e.getHint() != null) sb.append(" (").append(e.getHint()).append(')');
            sb.append('\n');
        } else if (v instanceof Button) {
            sb.append(indent).append('[').append(id.isEmpty() ? "" : id + ": ").append(((Button) v).getText())
                    .append(']').append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(indent).append(t).append('\n');
        } else if (v instanceof WebView) {
            sb.append(indent).append("[web view ").append(id).append("]\n");
        } else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) v).getAdapter().getCount(); i++) {
                sb.append(indent).append(i).append(": ").append(((AdapterView<?>) v).getAdapter().getItem(i)).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb, indent);
        }
    }

    /** Saves the screen, with the open dialog drawn over it, as screens/NN-label.png. */
    public File snap(String label) {
        Activity a = top();
        if (screens == null || a == null) return null;
        View root = a.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        screens.mkdirs();
        String name = label.replaceAll("[^A-Za-z0-9_]+", "_");
        File f = new File(screens, String.format("%02d-%s.png", shots++, name.length() > 60 ? name.substring(0, 60) : name));
        try (OutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return f;
    }
}
