/*
 * Stands in for the phone's system around the app under Robolectric: the activity manager (starts,
 * pauses, stops and ends activities on their screens, the app's ':game' process), the surfaces of
 * SurfaceViews, the document picker, MediaStore Downloads, a removable SD card, a second screen, a
 * gamepad and keyboard, and the package installer's confirmation. Other apps' screens are only
 * printed ("opened: ..."). Everything runs on the test's main looper thread.
 */
package com.nortevia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Display;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The phone's own behaviours, callable from the start command and from tests. */
public final class PhoneHost {
    private PhoneHost() {}

    /** Where the phone prints what happens by itself ("opened: ..."). */
    public static PrintStream out = System.out;

    static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

    /** An activity on the phone's stack: one of the app's, or another app's screen (intent only). */
    static final class Entry {
        ActivityController<? extends Activity> ctl;
        Activity activity;
        Intent intent;
        int display, state, requestCode = -1;
        boolean game;
        Activity requester;
        int session;
    }

    /** Bottom to top; each screen's front activity is its last entry. */
    static final List<Entry> stack = new ArrayList<>();
    static int mainPid = 4100, gamePid, nextPid = 4101;
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private static volatile Object[] committed;
    private static boolean installerWatched;
    private static int gamepadId, keyboardId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- Activities ----

    /** Starts an activity as the system would: the app's own are created, others printed. */
    public static void start(Intent intent, android.os.Bundle options, int requestCode) throws Exception {
        Application app = app();
        String pkg = app.getPackageName();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && pkg.equals(ri.activityInfo.packageName))
                cn = new ComponentName(pkg, ri.activityInfo.name);
        }
        int display = Display.DEFAULT_DISPLAY;
        if (options != null && ActivityOptions.fromBundle(options).getLaunchDisplayId() >= 0)
            display = ActivityOptions.fromBundle(options).getLaunchDisplayId();
        Entry top = top(display);
        if (cn == null || !pkg.equals(cn.getPackageName())) {
            Entry e = new Entry();
            e.intent = intent; e.display = display; e.requestCode = requestCode;
            e.requester = top != null ? top.activity : null;
            if (PackageInstaller.ACTION_CONFIRM_INSTALL.equals(intent.getAction())) {
                e.session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
                out.println("opened: install confirmation for session " + e.session
                        + " (answer: install ok|cancel)");
            } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                out.println("opened: folder picker (answer: pick FOLDER, or back)");
            } else {
                out.println("opened: " + intent.toUri(0) + " (back returns)");
            }
            cover(top, true);
            stack.add(e);
            return;
        }
        ActivityInfo ai = app.getPackageManager().getActivityInfo(cn, 0);
        int flags = intent.getFlags();
        for (Entry e : new ArrayList<>(stack)) {
            // An existing instance is brought to the front for a new task or a reorder.
            if (e.activity == null || !e.activity.getClass().getName().equals(cn.getClassName())
                    || e.activity.isFinishing()
                    || (flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) == 0)
                continue;
            if (e != top) cover(top, true);
            stack.remove(e);
            stack.add(e);
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (e.state == RESUMED) e.ctl.pause();
                e.ctl.newIntent(intent);
                e.state = PAUSED;
            }
            resume(e);
            return;
        }
        boolean game = ai.processName != null && ai.processName.endsWith(":game");
        if (game && gamePid == 0) gameProcess(true);
        cover(top, false);
        Entry e = new Entry();
        e.intent = intent; e.display = display; e.game = game;
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        e.ctl = Robolectric.buildActivity(cls, intent, options);
        e.activity = e.ctl.get();
        stack.add(e);
        e.ctl.setup();
        if (!e.activity.isFinishing()) e.ctl.windowFocusChanged(true);
        android.content.res.TypedArray ta = e.activity.getTheme()
                .obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (!ta.getBoolean(0, false)) cover(top, true);
        ta.recycle();
    }

    /** The front entry of a screen. */
    static Entry top(int display) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).display == display) return stack.get(i);
        return null;
    }

    /** Pauses an activity that another covers, and stops it when it is no longer seen. */
    private static void cover(Entry e, boolean stop) {
        if (e == null || e.activity == null) return;
        if (e.state == RESUMED) {
            e.ctl.windowFocusChanged(false);
            e.ctl.pause();
            e.state = PAUSED;
        }
        if (stop && e.state == PAUSED) {
            e.ctl.stop();
            e.state = STOPPED;
            View decor = e.activity.getWindow().peekDecorView();
            if (decor != null) decor.setVisibility(View.INVISIBLE);
        }
    }

    private static void resume(Entry e) {
        if (e == null || e.activity == null || e.state == RESUMED) return;
        if (e.state == STOPPED) e.ctl.restart();
        e.ctl.resume().visible().windowFocusChanged(true);
        e.state = RESUMED;
    }

    /** Ends an activity: its remaining lifecycle, its window, and the one below it resumes. */
    private static void end(Entry e) {
        boolean front = top(e.display) == e;
        if (e.activity != null) {
            cover(e, true);
            e.ctl.destroy();
            View decor = e.activity.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow())
                e.activity.getWindowManager().removeViewImmediate(decor);
        }
        stack.remove(e);
        if (front) resume(top(e.display));
    }

    /** Takes another app's screen off the top, handing its result to the activity that asked. */
    static Entry closeForeign(int resultCode, Intent data) {
        Entry f = null;
        for (Entry e : stack) if (e.activity == null) f = e;
        if (f == null) return null;
        stack.remove(f);
        if (f.requestCode >= 0 && f.requester != null) {
            ShadowActivity sa = shadowOf(f.requester);
            sa.receiveResult(f.intent, resultCode, data);
        }
        resume(top(f.display));
        return f;
    }

    /** Back: another app's screen closes, otherwise the front window gets the back key. */
    public static boolean backForeign() throws Exception {
        Entry t = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (t == null || t.activity != null) return false;
        if (t.session != 0) install(false);
        else closeForeign(Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * Lets what the app did take effect: the main looper runs, started activities open, finished
     * ones end, a killed game process ends, an install commit is answered, surfaces are made.
     */
    public static void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.shadowMainLooper().idle();
            boolean changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult r;
                    (r = shadowOf(app()).getNextStartedActivityForResult()) != null; )
                started.add(0, r);
            while (shadowOf(app()).getNextStartedActivity() != null) { }
            for (ShadowActivity.IntentForResult r : started) {
                start(r.intent, r.options, r.requestCode);
                changed = true;
            }
            for (Entry e : new ArrayList<>(stack)) {
                if (e.activity != null && e.activity.isFinishing()) { end(e); changed = true; }
            }
            if (gamePid != 0 && ShadowProcess.wasKilled(gamePid)) { gameProcess(false); changed = true; }
            Object[] c = committed;
            if (c != null) {
                committed = null;
                // As the system does: the confirmation is pending the user's answer.
                answer((IntentSender) c[1], (Integer) c[0], PackageInstaller.STATUS_PENDING_USER_ACTION,
                        new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                                .putExtra(PackageInstaller.EXTRA_SESSION_ID, (Integer) c[0]));
                pending = c;
                changed = true;
            }
            changed |= surfaces();
            if (!changed) return;
        }
    }

    /** Lets time pass: the main looper's clock follows real time, background threads run. */
    public static void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    // ---- Windows and surfaces ----

    /** Every window's root view, in the order they were added. */
    public static List<View> windows() {
        return new ArrayList<>((List<View>) ReflectionHelpers.getField(
                WindowManagerGlobal.getInstance(), "mViews"));
    }

    /** Gives each shown SurfaceView its surface, and takes it away when it is no longer shown. */
    public static boolean surfaces() {
        boolean any = false;
        List<SurfaceView> shown = new ArrayList<>();
        for (View root : windows()) collect(root, SurfaceView.class, shown);
        for (SurfaceView sv : new ArrayList<>(surfaces)) {
            if (sv.isShown() && sv.isAttachedToWindow()) continue;
            surfaces.remove(sv);
            SurfaceHolder h = sv.getHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
                cb.surfaceDestroyed(h);
            any = true;
        }
        for (SurfaceView sv : shown) {
            if (!sv.isShown() || !sv.isAttachedToWindow() || !surfaces.add(sv)) continue;
            SurfaceHolder h = sv.getHolder();
            int w = sv.getWidth() > 0 ? sv.getWidth() : sv.getResources().getDisplayMetrics().widthPixels;
            int ht = sv.getHeight() > 0 ? sv.getHeight() : sv.getResources().getDisplayMetrics().heightPixels;
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, PixelFormat.RGBA_8888, w, ht);
            }
            any = true;
        }
        return any;
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, into);
    }

    /** The activity or dialog a window belongs to, or null. */
    static Object owner(View root) {
        for (Entry e : stack)
            if (e.activity != null && e.activity.getWindow().peekDecorView() == root) return e.activity;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return d;
        return null;
    }

    // ---- The ':game' process ----

    /**
     * Starts or ends the app's ':game' process in the process list. While it runs, myPid() is its
     * pid, since only the game's code asks for it; ending it ends its activities, their windows
     * and the static state of its classes, as a process death does.
     */
    public static void gameProcess(boolean running) throws Exception {
        Application app = app();
        String pkg = app.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(new ActivityManager.RunningAppProcessInfo(pkg, mainPid, new String[] {pkg}));
        if (running) {
            gamePid = nextPid++;
            list.add(new ActivityManager.RunningAppProcessInfo(pkg + ":game", gamePid, new String[] {pkg}));
            ShadowProcess.setPid(gamePid);
        } else {
            // A killed process gets no more calls: its activities, windows, surfaces and
            // receivers are simply gone.
            for (Entry e : new ArrayList<>(stack)) {
                if (!e.game) continue;
                stack.remove(e);
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
                    if (w.context == e.activity.getBaseContext()) app.unregisterReceiver(w.broadcastReceiver);
            }
            for (View root : windows()) {
                Object o = owner(root);
                Context c = o instanceof Dialog ? ((Dialog) o).getContext() : null;
                while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
                Context owner = c;
                if (o instanceof Activity || stack.stream().anyMatch(e -> e.activity != null && e.activity == owner))
                    continue;
                List<SurfaceView> gone = new ArrayList<>();
                collect(root, SurfaceView.class, gone);
                surfaces.removeAll(gone);
                if (root.isAttachedToWindow()) WindowManagerGlobal.getInstance().removeView(root, true);
            }
            PackageInfo pi = app.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
            List<ComponentInfo> parts = new ArrayList<>();
            if (pi.activities != null) Collections.addAll(parts, pi.activities);
            if (pi.receivers != null) Collections.addAll(parts, pi.receivers);
            for (ComponentInfo ci : parts) {
                if (ci.processName == null || !ci.processName.endsWith(":game")) continue;
                for (Field f : Class.forName(ci.name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                    f.setAccessible(true);
                    f.set(null, !f.getType().isPrimitive() ? null : f.getType() == boolean.class ? (Object) false
                            : ReflectionHelpers.defaultValueForType(f.getType().getName()));
                }
            }
            if (gamePid != 0) out.println("process ended: " + pkg + ":game");
            gamePid = 0;
            ShadowProcess.setPid(mainPid);
            ShadowProcess.clearKilledProcesses();
            for (int d : new int[] {Display.DEFAULT_DISPLAY}) resume(top(d));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    // ---- Storage ----

    /** The tree URI the folder picker answers for a local folder, served by DocumentsTree. */
    public static Uri documentsTree(File folder) {
        if (!registered(DocumentsTree.AUTHORITY))
            Robolectric.setupContentProvider(DocumentsTree.class, DocumentsTree.AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(DocumentsTree.AUTHORITY, folder.getAbsolutePath());
    }

    /** MediaStore's Downloads kept as files in a folder. */
    public static void downloadsFolder(File folder) {
        folder.mkdirs();
        Downloads.folder = folder;
        // in place of Robolectric's in-memory media provider
        if (!(ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI) instanceof Downloads))
            Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
    }

    /** The SD cards in the phone, each as its app folder (Android/data/PACKAGE/files). */
    static final List<File> cards = new ArrayList<>();

    /** Inserts a removable SD card backed by the folder, or takes the card out (null). */
    public static void sdCard(File folder) {
        for (File dir : cards) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_REMOVED);
        cards.clear();
        if (folder == null) return;
        File dir = new File(folder, "Android/data/" + app().getPackageName() + "/files");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        cards.add(dir);
    }

    /**
     * Lists the inserted cards after the shared storage in getExternalFilesDirs, as the phone
     * does; Robolectric's own lists the shared storage only. Used through @Config(shadows) or
     * robolectric.properties' shadows=.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Storage extends ShadowContextImpl {
        @Implementation
        @Override protected File[] getExternalFilesDirs(String type) {
            List<File> all = new ArrayList<>(java.util.Arrays.asList(super.getExternalFilesDirs(type)));
            for (File card : cards) all.add(type == null ? card : new File(card, type));
            return all.toArray(new File[0]);
        }
    }

    // ---- Screens and input devices ----

    /** Attaches a second screen that takes presentations; returns its display id. */
    public static int secondScreen(int w, int h) {
        return ShadowDisplayManager.addDisplay("w" + w + "dp-h" + h + "dp-mdpi", Display.TYPE_EXTERNAL);
    }

    /** Connects a gamepad (with rumble); returns its device id. */
    public static int gamepad() {
        if (gamepadId == 0) gamepadId = connect(InputDeviceBuilder.newBuilder().setId(7).setName("Gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).setHasVibrator(true)
                .setControllerNumber(1).setExternal(true).setDescriptor("gamepad7").build());
        return gamepadId;
    }

    /** Connects a physical keyboard; returns its device id. */
    public static int keyboard() {
        if (keyboardId == 0) keyboardId = connect(InputDeviceBuilder.newBuilder().setId(8).setName("Keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                .setExternal(true).setDescriptor("keyboard8").build());
        return keyboardId;
    }

    private static int connect(InputDevice d) {
        shadowOf((InputManager) app().getSystemService(Context.INPUT_SERVICE)).addInputDevice(d);
        // The input manager tells its device listeners, as it does when a device is plugged in.
        Object global = InputManagerGlobal.getInstance();
        synchronized (ReflectionHelpers.getField(global, "mInputDeviceListeners")) {
            ReflectionHelpers.callInstanceMethod(global, "sendMessageToInputDeviceListenersLocked",
                    ClassParameter.from(int.class, 1 /* MSG_DEVICE_ADDED */), ClassParameter.from(int.class, d.getId()));
        }
        return d.getId();
    }

    // ---- Package installer ----

    private static Object[] pending;

    /**
     * Watches install sessions: a commit is answered as the system does, first with the
     * confirmation pending, then with the user's answer (install(boolean)).
     */
    public static void packageInstaller() {
        if (installerWatched) return;
        installerWatched = true;
        PackageInstaller pi = app().getPackageManager().getPackageInstaller();
        // Runs on the committing thread, before the installer would report on its own.
        Handler now = new Handler(Looper.getMainLooper()) {
            @Override public boolean sendMessageAtTime(Message m, long at) {
                m.getCallback().run();
                return true;
            }
        };
        pi.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) {
                if (!success) return;
                Object session = ReflectionHelpers.getField(
                        shadowOf(pi), "sessions") instanceof java.util.Map
                        ? ((java.util.Map<?, ?>) ReflectionHelpers.getField(shadowOf(pi), "sessions")).get(id) : null;
                ShadowPackageInstaller.ShadowSession ss = org.robolectric.shadow.api.Shadow.extract(session);
                IntentSender app = ReflectionHelpers.getField(ss, "statusReceiver");
                // The app's receiver hears from the phone instead of the shadow's bare "done".
                ReflectionHelpers.setField(ss, "statusReceiver", PendingIntent.getBroadcast(app(), id,
                        new Intent("com.nortevia.phone.COMMITTED"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                committed = new Object[] {id, app};
            }
        }, now);
    }

    /** The user's answer on the install confirmation. */
    public static void install(boolean ok) throws Exception {
        Object[] p = pending;
        if (p == null) throw new IllegalStateException("no install is waiting for confirmation");
        pending = null;
        for (Entry e : new ArrayList<>(stack)) if (e.activity == null && e.session == (Integer) p[0]) stack.remove(e);
        for (int d = 0; d < 8; d++) resume(top(d));
        PackageInstaller.SessionInfo info = app().getPackageManager().getPackageInstaller().getSessionInfo((Integer) p[0]);
        if (ok && info != null && info.getAppPackageName() != null) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = info.getAppPackageName();
            pi.applicationInfo = new android.content.pm.ApplicationInfo();
            pi.applicationInfo.packageName = pi.packageName;
            shadowOf(app().getPackageManager()).installPackage(pi);
        }
        answer((IntentSender) p[1], (Integer) p[0],
                ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
    }

    private static void answer(IntentSender to, int session, int status, Intent confirm) throws Exception {
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
        to.sendIntent(app(), 0, fill, null, null);
    }

    private static boolean registered(String authority) {
        return ShadowContentResolver.getProvider(Uri.parse("content://" + authority)) != null;
    }
}
