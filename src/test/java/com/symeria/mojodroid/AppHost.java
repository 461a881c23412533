/*
 * Drives the app under Robolectric as the Android system would. The constructor starts the servers
 * the app talks to, trusts the CDN's certificate for the whole JVM, binds UploadService and clears
 * static state that an earlier test in the same JVM left behind. launch or start then pushes an
 * activity onto a stack of controllers. settle and settleUntil call step again and again: step
 * advances the main looper's clock, pushes or answers the activities the app started, runs the
 * services it started, and tears down finishing activities while handing their results down the
 * stack. tap, screenText and screenshot read the windows, so they only make sense after launch or
 * start.
 */
package com.symeria.mojodroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.symeria.athena.tasks.AsyncTaskPoolExecutor;
import com.symeria.mojocorelib.wordpress.UploadService;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.ui.fragment.MojoChatFragment;
import com.facebook.AccessToken;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.cdn.CdnServer;
import standin.ntp.NtpServer;
import standin.s3.S3Server;
import standin.transcode.TranscodeStandIn;
import standin.wordpress.WordPressStandIn;

/**
 * The Android system around the app on Robolectric, for the start command and the job tests: it
 * starts the WordPress, S3, CDN, transcoding and NTP stand-ins (the CDN's certificate installed),
 * launches the manifest's launcher activity and then does what the app asks of the system (starting
 * activities and services, binding UploadService, handing activity results back) until the app
 * settles.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers in the order they were started. The last one is the foreground activity
     * that current returns and that answerOutside answers.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The request code each activity instance was started with. It is -1 for activities from
     * launch or start, and a negative or missing code means no result goes to the activity below.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Created services keyed by class name, so a repeated start command reuses the one instance.
     * The constructor enters UploadService here, and the map's size also becomes the start id in
     * runServices.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents that went to other apps. */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Order matters here. The CDN is started after S3 because it is given two origins on the S3
     * endpoint, and its certificate is trusted only after CdnServer.start has run.
     */
    public AppHost() throws IOException, GeneralSecurityException {
        WordPressStandIn.start();
        S3Server.start();
        String s3 = app.getString(R.string.s3_endpoint);
        // Each origin is the S3 endpoint string followed directly by a bucket name and a slash.
        CdnServer.start(s3 + app.getString(R.string.aws_s3_bucket_assets) + "/", s3 + app.getString(R.string.aws_s3_bucket_transcode) + "/");
        TranscodeStandIn.start(app.getString(R.string.aws_s3_bucket_transcode));
        trust(CdnServer.certificate());
        NtpServer.start();
        // as on a device, the public folders (Pictures...) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // UploadService is created once and registered for bindService, so the app's bindings get
        // the binder from this instance's onBind. runServices later finds the same instance under
        // its class name instead of building a second one.
        ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class).create();
        services.put(UploadService.class.getName(), upload);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                upload.get().onBind(new Intent(app, UploadService.class)));
        // A new process: FileProvider keeps its roots per authority in a static map, which would
        // still point at the previous test's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // nor the previous test's signed-in WordPress client
        WpConfig.logout();
        // nor is the chat of the previous test's app open
        MojoChatFragment.sIsChatOpen = false;
        // nor do its screens still hear the broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // nor is its Facebook token current
        AccessToken.setCurrentAccessToken(null);
    }

    /** Trusts the certificate besides the JDK's own, as a device trusts an installed certificate. */
    private static void trust(Certificate certificate) throws IOException, GeneralSecurityException {
        // Loads the JDK's cacerts keystore from java.home, adds the certificate under one alias,
        // and builds a TLS context whose trust managers accept both the usual roots and that
        // certificate.
        KeyStore trusted = KeyStore.getInstance(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(),
                "changeit".toCharArray());
        // Only the in-memory keystore changes; the cacerts file on disk is not written.
        trusted.setCertificateEntry("installed", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        // HttpsURLConnection keeps its own default socket factory, which setDefault does not
        // replace once it has been set, so both defaults are replaced.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Starts the activity that the manifest names as the launcher and lets the app settle. */
    public Activity launch() {
        // The launch intent names the manifest's MAIN/LAUNCHER activity as an explicit component,
        // which push needs in order to load the class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts an activity as the system would for this intent and lets the app settle. */
    public Activity start(Intent intent) {
        // The -1 request code means the first activity hands no result down when it finishes.
        push(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        // Returns null before launch, and after every activity on the stack has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper, the started activities and services, until nothing happens for a while
     * and no task of the app's pool is running.
     */
    public void settle() {
        // Returns once 600 ms of wall time pass with no step reporting work, or after 20 s in all,
        // without throwing. For example, if steps stay busy until 3 s in, settle returns at about
        // 3.6 s.
        long end = System.currentTimeMillis() + 20000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 600) {
            if (step())
                quiet = System.currentTimeMillis();
        }
    }

    /** Lets the app run until the condition holds (slow work such as the NTP timeout included). */
    public void settleUntil(BooleanSupplier condition) {
        // The condition gets up to 120 s, and on timeout the assertion message carries screenText.
        // Each round steps once and sleeps 20 ms, giving pool threads and servers on other threads
        // time to work.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; the screen shows:\n" + screenText());
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final settle lets work triggered by the last step finish before returning.
        settle();
    }

    private boolean step() {
        // Whether the looper had pending work is read before idleFor, because idleFor drains that
        // work.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        // the clock moves on as it does on a device, so delayed work and animations run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The non-short-circuit | makes followActivities and runServices run on every step, even
        // when the looper was already busy.
        return busy | followActivities() | runServices() | AsyncTaskPoolExecutor.getInstance().getActiveCount() > 0;
    }

    /**
     * Works in two passes. First, each activity the app started since the last step is pushed or
     * answered as another app's screen, with CLEAR_TASK and CLEAR_TOP honoured. Then each
     * finishing activity is torn down from the top, and its result is handed to the activity below
     * it.
     */
    private boolean followActivities() {
        boolean busy = false;
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        ShadowActivity.IntentForResult started;
        while ((started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            // CLEAR_TASK destroys every activity on the stack before the new one is pushed.
            if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                finishDownTo(0);
            // a standard activity that is already running is finished with those above it, then started anew
            for (int i = 0; (started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++)
                if (stack.get(i).get().getComponentName().equals(started.intent.getComponent()))
                    finishDownTo(i);
            // Only an implicit intent that nothing in the package manager resolves is treated as
            // another app's screen; every other intent is built here as an activity.
            if (started.intent.getComponent() == null && started.intent.resolveActivity(app.getPackageManager()) == null)
                answerOutside(started.intent, started.requestCode);
            else
                push(started.intent, started.requestCode);
            busy = true;
        }
        // Walks downward, so removing index i leaves the indexes below it valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing())
                continue;
            ActivityController<? extends Activity> finished = stack.remove(i);
            finished.pause().stop().destroy();
            Integer requestCode = requestCodes.remove(activity);
            // The bottom activity has nothing below it, so finishing it only empties the stack.
            if (i > 0) {
                ActivityController<? extends Activity> below = stack.get(i - 1);
                // A missing or negative request code means the activity was not started for a
                // result, so onActivityResult is skipped.
                if (requestCode != null && requestCode >= 0)
                    ReflectionHelpers.callInstanceMethod(Activity.class, below.get(), "onActivityResult",
                            ClassParameter.from(int.class, requestCode),
                            ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                            ClassParameter.from(Intent.class, shadowOf(activity).getResultIntent()));
                // After removal, i equals stack.size() only when the finished activity was on top,
                // so only then does the activity below come back to the foreground. For example,
                // with [A, B, C], finishing B (i = 1) leaves size 2 and C stays on top.
                if (i == stack.size())
                    below.start().resume();
            }
            busy = true;
        }
        return busy;
    }

    /**
     * Destroys activities from the top until only index of them remain, so finishDownTo(i) also
     * removes the activity at i. No results are delivered to the activities below.
     */
    private void finishDownTo(int index) {
        while (stack.size() > index)
            stack.remove(stack.size() - 1).pause().stop().destroy();
    }

    /**
     * Another app's screen: the sign-in stand-ins' screens and the Drive picker hand their intent
     * back, the camera writes a photo to the file it is given; anything else (a browser, the store)
     * is only recorded.
     */
    private void answerOutside(Intent intent, int requestCode) {
        // Every such intent is recorded first, so tests can check browser or store launches. A
        // negative request code or an empty stack gets no answer.
        outside.add(intent);
        if (requestCode < 0 || current() == null)
            return;
        int result = Activity.RESULT_CANCELED;
        Intent data = null;
        // String.valueOf turns a null action into the text "null", so the endsWith checks never
        // throw.
        String action = String.valueOf(intent.getAction());
        if (action.endsWith("GOOGLE_SIGN_IN") || action.endsWith("facebook.LOGIN") || action.endsWith("drive.action.PICK_FILE")) {
            result = Activity.RESULT_OK;
            // The intent itself comes back as the result data.
            data = intent;
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            // Writes a 640×480 JPEG of one flat colour, at quality 90, through the content
            // resolver into the Uri given as EXTRA_OUTPUT.
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                photo.eraseColor(Color.rgb(40, 120, 200));
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                result = Activity.RESULT_OK;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Any other action arrives here with RESULT_CANCELED and null data. The answer goes to the
        // current top activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, current(), "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, result),
                ClassParameter.from(Intent.class, data));
    }

    /**
     * Pauses the previous top activity, then builds the new one from the intent's explicit
     * component class and runs setup, which takes it through create, start and resume to visible.
     * The intent must therefore name a class on this classpath. The request code is stored against
     * the new instance for when it finishes.
     */
    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            requestCodes.put(controller.get(), requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drains every startService intent the app has issued. The first start of a class creates the
     * service with that intent, and later starts reuse the same instance. The start id passed is
     * services.size(); for example, the first service started besides UploadService gets id 2.
     */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only explicit service intents are handled, since the component's class name is read
            // directly.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, services.size());
            busy = true;
        }
        return busy;
    }

    /**
     * Taps the shown view that has this text (or the clickable view or list row holding it), on the
     * topmost window that shows it once the app has settled (a popup menu, a dialog, the top
     * activity), and lets the app settle.
     */
    public void tap(String text) {
        // Settles first, so the windows reflect all pending work.
        settle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View view = null;
        // mViews lists root views in the order their windows were added. Searching from the end
        // therefore finds the newest window first, such as a dialog above its activity.
        for (int i = windows.size() - 1; view == null && i >= 0; i--)
            view = find(windows.get(i), text);
        if (view == null)
            throw new AssertionError("nothing shows \"" + text + "\" on " + current());
        // Climbs to the nearest clickable ancestor, but stops at a direct child of an AdapterView
        // so that list rows are clicked through the list. A view with no clickable ancestor ends
        // at the root, and performClick is called on that root.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View)
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The row's position and adapter item id are passed, just as a real tap on a list row
            // reports them.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else
            view.performClick();
        settle();
    }

    /**
     * Searches depth-first and returns the first match in child order, skipping hidden subtrees.
     * The whole TextView text must equal the given text, so a substring does not match.
     */
    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The text of every view that is shown on the top activity, and of a dialog that is showing. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        // Only the latest dialog that Robolectric recorded is read, and its text comes before the
        // activity's text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collectText(dialog.getWindow().getDecorView(), text);
        if (current() != null)
            collectText(current().getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Appends the text of each shown, non-empty TextView on its own line, in depth-first order.
     * Buttons are included, since they are TextViews.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(File png) throws IOException {
        View root = current().getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the activity must be laid out first; a width or
        // height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates any missing parent folders, such as target, before writing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
