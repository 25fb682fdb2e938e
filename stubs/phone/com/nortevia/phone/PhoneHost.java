/*
 * Stands in for the phone's system around the app under Robolectric: the activity manager (starts,
 * pauses, stops and ends activities on their screens; the app's ':game' process), the surfaces of
 * SurfaceViews, the folder picker, MediaStore Downloads, a removable SD card, a second screen, a
 * gamepad and keyboard, the package installer's confirmation, the app's data kept between runs
 * and the speaker. Other apps' screens are only printed ("opened: ..."), and so are the sounds
 * played ("sound: ..."), vibrations and the display modes windows ask for. Everything runs on the
 * test's main looper thread.
 */
package com.nortevia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Toast;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The phone's own behaviours, callable from the start command and from tests. */
public final class PhoneHost {
    private PhoneHost() {}

    /** Where the phone prints what happens by itself ("opened: ..."). */
    public static PrintStream out = System.out;

    static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

    /** An activity on the phone: one of the app's, or another app's screen (activity null). */
    static final class Entry {
        ActivityController<? extends Activity> ctl;
        Activity activity, requester;
        Intent intent;
        int display, state, requestCode = -1, session;
        boolean game;
    }

    /** Bottom to top; each screen's front activity is its last entry. */
    static final List<Entry> stack = new ArrayList<>();
    static int mainPid = 4100, gamePid, nextPid = 4101;
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private static volatile Object[] committed;
    private static Object[] pending;
    private static boolean installerWatched;
    /** Why the running ':game' process ends, an ApplicationExitInfo reason (0: not known yet). */
    static int exit;
    /** The threads there were when ':game' started; threads of ended ones, which do nothing more. */
    private static Set<Thread> before = Collections.emptySet();
    private static final Set<Thread> ended = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /** The screens there were when ':game' started; the virtual ones it made go when it dies. */
    private static Set<Integer> screens = Collections.emptySet();
    /** The display mode each window asked for, and when each toast was first seen. */
    private static final Map<View, Integer> modes = new WeakHashMap<>();
    private static final Map<Toast, Long> toasts = new WeakHashMap<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the last test's phone: each Robolectric test starts a fresh application. */
    public static void reset() {
        stack.clear();
        surfaces.clear();
        cards.clear();
        committed = pending = null;
        installerWatched = false;
        gamePid = exit = 0;
        modes.clear();
        toasts.clear();
        ShadowProcess.setPid(mainPid);
    }

    // ---- Activities ----

    /** Starts an activity as the system would: the app's own are created, others printed. */
    public static void start(Intent intent, Bundle options, int requestCode) throws Exception {
        String pkg = app().getPackageName();
        ComponentName cn = intent.getComponent();
        ResolveInfo ri = cn == null ? app().getPackageManager().resolveActivity(intent, 0) : null;
        if (ri != null && pkg.equals(ri.activityInfo.packageName)) cn = new ComponentName(pkg, ri.activityInfo.name);
        // Without a screen asked for, the activity opens where the newest one is.
        int display = options == null ? -1 : ActivityOptions.fromBundle(options).getLaunchDisplayId();
        if (display < 0) display = stack.isEmpty() ? Display.DEFAULT_DISPLAY : stack.get(stack.size() - 1).display;
        Entry top = top(display), e = new Entry();
        e.intent = intent; e.display = display;
        if (cn == null || !pkg.equals(cn.getPackageName())) {
            e.requestCode = requestCode;
            e.requester = top != null ? top.activity : null;
            e.session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
            out.println("opened: " + (e.session != 0 ? "install confirmation (answer: install ok|cancel)"
                    : Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())
                    ? "folder picker (answer: pick FOLDER, or back)" : intent.toUri(0) + " (back returns)"));
            cover(top, true);
            stack.add(e);
            return;
        }
        int flags = intent.getFlags();
        for (Entry old : new ArrayList<>(stack)) {
            // An existing instance comes to the front for a new task or a reorder.
            if (old.activity == null || !old.activity.getClass().getName().equals(cn.getClassName())
                    || old.activity.isFinishing()
                    || (flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) == 0)
                continue;
            if (old != top) cover(top, true);
            stack.remove(old);
            stack.add(old);
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                cover(old, false);
                old.ctl.newIntent(intent);
            }
            resume(old);
            return;
        }
        String process = app().getPackageManager().getActivityInfo(cn, 0).processName;
        e.game = process != null && process.endsWith(":game");
        if (e.game && gamePid == 0) gameProcess(true);
        cover(top, false);
        e.ctl = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent, options);
        e.activity = e.ctl.get();
        stack.add(e);
        e.ctl.setup();
        if (!e.activity.isFinishing()) e.ctl.windowFocusChanged(true);
        android.content.res.TypedArray ta = e.activity.getTheme()
                .obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (!ta.getBoolean(0, false)) cover(top, true);
        ta.recycle();
    }

    /** An activity that recreate() replaced is followed to its new instance. */
    private static void fresh() {
        for (Entry e : stack) if (e.ctl != null) e.activity = e.ctl.get();
    }

    /** The front entry of a screen. */
    static Entry top(int display) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).display == display) return stack.get(i);
        return null;
    }

    /** Pauses an activity that another covers, and stops it when it can no longer be seen. */
    private static void cover(Entry e, boolean stop) {
        if (e == null || e.activity == null) return;
        if (e.state == RESUMED) {
            e.ctl.windowFocusChanged(false).pause();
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

    /** Ends a finished activity: the rest of its lifecycle, its window; the one below resumes. */
    private static void end(Entry e) throws Exception {
        boolean front = top(e.display) == e;
        cover(e, true);
        e.ctl.destroy();
        View decor = e.activity.getWindow().peekDecorView();
        if (decor != null && decor.isAttachedToWindow()) e.activity.getWindowManager().removeViewImmediate(decor);
        stack.remove(e);
        // The stand-in's ':game' process lives as long as an activity of it does.
        if (e.game && stack.stream().noneMatch(x -> x.game)) gameProcess(false);
        if (front) resume(top(e.display));
    }

    /** Closes the newest other app's screen, handing its result to the activity that asked. */
    static Entry closeForeign(int resultCode, Intent data) {
        Entry f = null;
        for (Entry e : stack) if (e.activity == null) f = e;
        if (f == null) return null;
        stack.remove(f);
        if (f.requestCode >= 0 && f.requester != null) shadowOf(f.requester).receiveResult(f.intent, resultCode, data);
        resume(top(f.display));
        return f;
    }

    /** Answers the open folder picker with a local folder, through DocumentsTree. */
    public static Uri pick(File folder) {
        if (!folder.isDirectory()) throw new IllegalArgumentException("no folder " + folder);
        Intent data = new Intent().setData(documentsTree(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (closeForeign(Activity.RESULT_OK, data) == null) throw new IllegalStateException("no folder picker is open");
        return data.getData();
    }

    /** Back on another app's screen closes it (an install confirmation is cancelled). */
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
            boolean changed = false;
            try {
                ShadowLooper.shadowMainLooper().idle();
                fresh();
                List<IntentForResult> started = new ArrayList<>();
                for (IntentForResult r; (r = shadowOf(app()).getNextStartedActivityForResult()) != null; )
                    started.add(0, r);
                while (shadowOf(app()).getNextStartedActivity() != null) { }
                for (IntentForResult r : started) {
                    start(r.intent, r.options, r.requestCode);
                    changed = true;
                }
                for (Entry e : new ArrayList<>(stack))
                    if (e.activity != null && e.activity.isFinishing()) { end(e); changed = true; }
                if (gamePid != 0 && ShadowProcess.wasKilled(gamePid)) { gameProcess(false); changed = true; }
                Object[] c = committed;
                if (c != null) {
                    committed = null;
                    pending = c;
                    // As the system does: the install waits for the user's confirmation.
                    answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                            .putExtra(PackageInstaller.EXTRA_SESSION_ID, (Integer) c[0]));
                    changed = true;
                }
                changed |= surfaces();
                watch();
            } catch (RuntimeException | Error t) {
                crash(t);
                changed = true;
            }
            if (!changed) return;
        }
    }

    /** Lets time pass: the main looper's clock follows real time, background threads run. */
    public static void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            advance(10);
        }
    }

    /** Moves the main looper's clock on by ms, running what falls due, then settles. */
    public static void advance(long ms) throws Exception {
        try {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        } catch (RuntimeException | Error t) {
            crash(t);
        }
        settle();
    }

    /**
     * The app left an exception uncaught on a main thread: its default handler hears of it, and
     * the process it ran in ends (the ':game' one when a frame is one of its components' code).
     */
    static void crash(Throwable t) throws Exception {
        out.println("crash: " + t);
        if (Thread.getDefaultUncaughtExceptionHandler() != null)
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        for (StackTraceElement f : t.getStackTrace())
            if (gamePid != 0 && code(f.getClassName(), true)) {
                exit = ApplicationExitInfo.REASON_CRASH;
                gameProcess(false);
                return;
            }
        die(false);
        out.println("process ended: " + app().getPackageName());
    }

    // ---- Windows and surfaces ----

    /** Every window's root view, in the order they were added. */
    public static List<View> windows() {
        return new ArrayList<>((List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    /** Gives each shown SurfaceView its surface, and takes it away when it is no longer shown. */
    public static boolean surfaces() {
        boolean any = false;
        for (SurfaceView sv : new ArrayList<>(surfaces)) {
            if (sv.isShown() && sv.isAttachedToWindow()) continue;
            surfaces.remove(sv);
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
                cb.surfaceDestroyed(sv.getHolder());
            ((Holder) sv.getHolder()).frame.setEmpty();
            any = true;
        }
        List<SurfaceView> shown = new ArrayList<>();
        for (View root : windows()) collect(root, SurfaceView.class, shown);
        for (SurfaceView sv : shown) {
            if (!sv.isShown() || !sv.isAttachedToWindow() || !surfaces.add(sv)) continue;
            int w = sv.getWidth() > 0 ? sv.getWidth() : sv.getResources().getDisplayMetrics().widthPixels;
            int h = sv.getHeight() > 0 ? sv.getHeight() : sv.getResources().getDisplayMetrics().heightPixels;
            // The buffer is the size the app fixed, else the view's.
            Holder holder = (Holder) sv.getHolder();
            if (holder.width > 0) { w = holder.width; h = holder.height; }
            holder.frame.set(0, 0, w, h);
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(sv.getHolder());
                cb.surfaceChanged(sv.getHolder(), PixelFormat.RGBA_8888, w, h);
            }
            any = true;
        }
        return any;
    }

    /**
     * SurfaceViews as the phone has them: the holder has a Surface and keeps the buffer size the
     * app fixed; Robolectric's has no Surface and forgets the size.
     */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        private final Holder holder = new Holder();
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface();
        int width, height;   // setFixedSize's; 0: the view's size
        final Rect frame = new Rect();   // the buffer's size while the surface exists
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return frame; }
        @Override public void setFixedSize(int w, int h) { width = w; height = h; }
        @Override public void setSizeFromLayout() { width = height = 0; }
    }

    /** Prints the display mode a window newly asks for, and notes when each toast shows. */
    private static void watch() {
        for (View root : windows()) {
            if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams) || root.getDisplay() == null) continue;
            int id = ((WindowManager.LayoutParams) root.getLayoutParams()).preferredDisplayModeId;
            Integer was = modes.put(root, id);
            if (id == 0 || (was != null && was == id)) continue;
            Object o = owner(root);
            for (Display.Mode m : root.getDisplay().getSupportedModes())
                if (m.getModeId() == id)
                    out.println("screen " + root.getDisplay().getDisplayId() + ": " + (o == null ? "a window" : o.getClass().getSimpleName())
                            + " asks for mode " + id + ", " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight() + " @ "
                            + Math.round(m.getRefreshRate()) + " Hz");
        }
        for (Toast t : shadowOf(app()).getShownToasts()) toasts.putIfAbsent(t, SystemClock.uptimeMillis());
    }

    /** The texts of the toasts showing now (2 s, or 3.5 s for a long one). */
    public static List<String> toasts() {
        List<String> shown = new ArrayList<>();
        for (Map.Entry<Toast, Long> t : toasts.entrySet()) {
            ShadowToast st = Shadow.extract(t.getKey());
            long lasts = t.getKey().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;
            if (!st.isCancelled() && SystemClock.uptimeMillis() - t.getValue() < lasts)
                shown.add(ReflectionHelpers.getField(st, "text"));
        }
        return shown;
    }

    public static <T extends View> void collect(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
    }

    /** The activity or dialog a window belongs to, or null. */
    static Object owner(View root) {
        fresh();
        for (Entry e : stack)
            if (e.activity != null && e.activity.getWindow().peekDecorView() == root) return e.activity;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return d;
        return null;
    }

    // ---- The ':game' process ----

    /**
     * Starts or ends the app's ':game' process in the process list. While it runs, myPid() is its
     * pid, since only the game's code asks. Ending it is a process death: its activities, windows,
     * surfaces, virtual screens and receivers are gone without further calls, what it queued on the main looper is
     * dropped, its classes' statics start afresh and the environment is the app's process's again.
     * The system records the end (exit): killed from outside (signalled), by itself, or a crash.
     */
    public static void gameProcess(boolean running) throws Exception {
        Application app = app();
        String pkg = app.getPackageName();
        List<RunningAppProcessInfo> list = new ArrayList<>();
        list.add(new RunningAppProcessInfo(pkg, mainPid, new String[] {pkg}));
        if (running) {
            gamePid = nextPid++;
            list.add(new RunningAppProcessInfo(pkg + ":game", gamePid, new String[] {pkg}));
            ShadowProcess.setPid(gamePid);
            before = Thread.getAllStackTraces().keySet();
            screens = new HashSet<>();
            for (Display d : app.getSystemService(DisplayManager.class).getDisplays()) screens.add(d.getDisplayId());
        } else {
            die(true);
            ShadowLinuxEnv.restore();
            if (gamePid != 0) {
                System.loadLibrary("ff9");
                engineGone();
                for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) ended.add(t);
                for (Display d : app.getSystemService(DisplayManager.class).getDisplays())
                    if (d.getType() == Display.TYPE_VIRTUAL && !screens.contains(d.getDisplayId()))
                        ShadowDisplayManager.removeDisplay(d.getDisplayId());
                if (exit != 0)
                    shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                            ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg + ":game").setPid(gamePid).setReason(exit)
                                    .setStatus(exit == ApplicationExitInfo.REASON_SIGNALED ? 9 : 0)
                                    .setTimestamp(System.currentTimeMillis()).build());
            }
            exit = 0;
            for (ComponentInfo ci : components()) {
                if (ci.processName == null || !ci.processName.endsWith(":game")) continue;
                for (Field f : Class.forName(ci.name).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? ReflectionHelpers.defaultValueForType(f.getType().getName()) : null);
                }
            }
            if (gamePid != 0) out.println("process ended: " + pkg + ":game");
            gamePid = 0;
            ShadowProcess.setPid(mainPid);
            ShadowProcess.clearKilledProcesses();
            resume(top(Display.DEFAULT_DISPLAY));
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    /** A process's death: its activities, windows, surfaces and receivers go without further calls. */
    private static void die(boolean game) throws Exception {
        List<Handler> dead = new ArrayList<>();
        for (Entry e : new ArrayList<>(stack)) {
            if (e.activity == null || e.game != game) continue;
            stack.remove(e);
            for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
                if (w.context == e.activity.getBaseContext()) app().unregisterReceiver(w.broadcastReceiver);
        }
        for (View root : windows()) {
            Object o = owner(root);
            Context c = o instanceof Dialog ? ((Dialog) o).getContext() : null;
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            Context of = c;
            if (o instanceof Activity || stack.stream().anyMatch(e -> e.activity != null && e.activity == of)) continue;
            List<SurfaceView> gone = new ArrayList<>();
            collect(root, SurfaceView.class, gone);
            surfaces.removeAll(gone);
            if (root.getHandler() != null) dead.add(root.getHandler());
            // A dead presentation hears nothing more of its screen.
            if (o instanceof android.app.Presentation) ReflectionHelpers.<DisplayManager>getField(o, "mDisplayManager")
                    .unregisterDisplayListener(ReflectionHelpers.getField(o, "mDisplayListener"));
            if (root.isAttachedToWindow()) WindowManagerGlobal.getInstance().removeView(root, true);
        }
        surfaces.removeIf(sv -> !sv.isAttachedToWindow());
        // What the dead windows and the process's components queued on the main looper never runs.
        MessageQueue q = Looper.getMainLooper().getQueue();
        List<Message> queued = new ArrayList<>();
        synchronized (q) {
            for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
                queued.add(m);
        }
        for (Message m : queued)
            if (dead.contains(m.getTarget())) m.getTarget().removeCallbacksAndMessages(null);
            else if (m.getCallback() != null && code(m.getCallback().getClass().getName(), game))
                m.getTarget().removeCallbacks(m.getCallback());
        Choreographer ch = Choreographer.getInstance();
        Object[] frames = ReflectionHelpers.getField(ch, "mCallbackQueues");
        for (int type = 0; type < frames.length; type++) {
            List<Object> actions = new ArrayList<>();
            for (Object r = ReflectionHelpers.getField(frames[type], "mHead"); r != null; r = ReflectionHelpers.getField(r, "next"))
                actions.add(ReflectionHelpers.getField(r, "action"));
            for (Object action : actions)
                if (code(action.getClass().getName(), game)) ReflectionHelpers.callInstanceMethod(ch, "removeCallbacksInternal",
                        ClassParameter.from(int.class, type), ClassParameter.from(Object.class, action), ClassParameter.from(Object.class, null));
        }
    }

    /** Whether a class is code of one of the app's components (or inside one) in the ':game' process, or else in the main one. */
    private static boolean code(String className, boolean game) throws Exception {
        String outer = className.replaceFirst("\\$.*", "");
        for (ComponentInfo ci : components())
            if (ci.name.equals(outer)) return game == (ci.processName != null && ci.processName.endsWith(":game"));
        return false;
    }

    /** The engine stand-in (stubs/native/ff9.c) forgets what the ended process's engine held. */
    private static native void engineGone();

    /** The app's activities and receivers as its manifest declares them. */
    private static List<ComponentInfo> components() throws Exception {
        PackageInfo pi = app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        List<ComponentInfo> parts = new ArrayList<>(Arrays.asList(pi.activities));
        if (pi.receivers != null) parts.addAll(Arrays.asList(pi.receivers));
        return parts;
    }

    /** The app's native library folder, as the phone unpacks the APK's libraries into one. */
    public static void nativeLibraries(File dir) throws Exception {
        app().getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        app().getPackageManager().getPackageInfo(app().getPackageName(), 0).applicationInfo.nativeLibraryDir =
                dir.getAbsolutePath();
    }

    // ---- Storage ----

    /** The tree URI the folder picker answers for a local folder, served by DocumentsTree. */
    public static Uri documentsTree(File folder) {
        if (ShadowContentResolver.getProvider(Uri.parse("content://" + DocumentsTree.AUTHORITY)) == null)
            Robolectric.setupContentProvider(DocumentsTree.class, DocumentsTree.AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(DocumentsTree.AUTHORITY, folder.getAbsolutePath());
    }

    /** Keeps MediaStore's Downloads as files in a folder, in place of Robolectric's in-memory one. */
    public static void downloadsFolder(File folder) {
        folder.mkdirs();
        Downloads.folder = folder;
        if (!(ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI) instanceof Downloads))
            Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
    }

    /** The inserted SD cards, each as the app's folder on it (Android/data/PACKAGE/files). */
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
     * Lists the inserted cards after the shared storage in getExternalFilesDirs, as a phone does;
     * Robolectric's lists the shared storage only. Used through @Config(shadows) or
     * robolectric.properties' shadows=.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Storage extends ShadowContextImpl {
        @RealObject Context real;

        @Implementation
        @Override protected File[] getExternalFilesDirs(String type) {
            List<File> all = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
            for (File card : cards) all.add(type == null ? card : new File(card, type));
            return all.toArray(new File[0]);
        }

        /**
         * The app's data folder (its files, settings, cache) kept in FOLDER/data when the system
         * property phone.storage names a FOLDER, as a phone keeps it until the app is uninstalled;
         * else Robolectric's, for one run.
         */
        @Implementation
        public File getDataDir() {
            String kept = System.getProperty("phone.storage");
            return kept != null ? new File(kept, "data").getAbsoluteFile()
                    : Reflector.reflector(RealContext.class, real).getDataDir();
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface RealContext {
        @Direct File getDataDir();
    }

    /** Prints each sound a SoundPool plays ("sound: 103.ogg"): what the phone's speaker lets be heard. */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        private final Map<Integer, String> names = new HashMap<>();

        @Implementation
        @Override protected int load(String path, int priority) {
            int id = super.load(path, priority);
            names.put(id, new File(path).getName());
            return id;
        }

        @Implementation
        @Override protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
            out.println("sound: " + names.get(id));
            return super._play(id, left, right, priority, loop, rate, player);
        }
    }

    // ---- Screens and input devices ----

    /** Attaches a second screen that takes presentations; returns its display id. */
    public static int secondScreen(int w, int h) {
        return ShadowDisplayManager.addDisplay("w" + w + "dp-h" + h + "dp-mdpi", Display.TYPE_EXTERNAL);
    }

    /** The main screen's modes: 60 Hz and 120 Hz at its resolution; it draws at the 60 Hz one's rate. */
    public static void screenModes() {
        Display.Mode m = app().getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, m,
                new Display.Mode(m.getModeId() + 1, m.getPhysicalWidth(), m.getPhysicalHeight(), 120));
        ShadowChoreographer.setFrameDelay(Duration.ofNanos(Math.round(1e9 / m.getRefreshRate())));
    }

    /** Connects a gamepad (with rumble); returns its device id. */
    public static int gamepad() {
        return device(7, "Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
    }

    /** Connects a physical keyboard; returns its device id. */
    public static int keyboard() {
        return device(8, "Keyboard", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    }

    private static Object vibrators;

    private static int device(int id, String name, int sources, int keyboard) {
        if (InputDevice.getDevice(id) != null) return id;
        InputDevice d = InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(sources)
                .setKeyboardType(keyboard).setHasVibrator(id == 7).setExternal(true).setDescriptor(name + id).build();
        shadowOf(app().getSystemService(android.hardware.input.InputManager.class)).addInputDevice(d);
        // The input service: a device with a vibrator has one (id 0), and what it plays is printed.
        Object global = InputManagerGlobal.getInstance(), service = ReflectionHelpers.getField(global, "mIm");
        if (service != vibrators)
            ReflectionHelpers.setField(global, "mIm", vibrators = Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                    new Class<?>[] {IInputManager.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getVibratorIds":
                        InputDevice pad = InputDevice.getDevice((Integer) a[0]);
                        return pad != null && ReflectionHelpers.<Boolean>getField(pad, "mHasVibrator") ? new int[] {0} : new int[0];
                    case "vibrate": rumble("gamepad", (VibrationEffect) a[1]); return null;
                    case "cancelVibrate": return null;
                    case "isVibrating": return false;
                    default:
                        try { return m.invoke(service, a); } catch (InvocationTargetException x) { throw x.getCause(); }
                }
            }));
        // The input manager tells its device listeners, as when a device is plugged in.
        synchronized (ReflectionHelpers.getField(global, "mInputDeviceListeners")) {
            ReflectionHelpers.callInstanceMethod(global, "sendMessageToInputDeviceListenersLocked",
                    ClassParameter.from(int.class, 1 /* MSG_DEVICE_ADDED */), ClassParameter.from(int.class, id));
        }
        return id;
    }

    /** Prints a vibration: where it plays, its length and strength (0-255). */
    static void rumble(String where, VibrationEffect e) {
        float a = ReflectionHelpers.callInstanceMethod(((List<?>) ReflectionHelpers.callInstanceMethod(e, "getSegments")).get(0), "getAmplitude");
        out.println("rumble: " + where + " " + e.getDuration() + " ms, amplitude " + (a < 0 ? "default" : String.valueOf(Math.round(a * 255))));
    }

    /** The phone's own vibrator: it has amplitude control, and each vibration is printed. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class Rumble extends ShadowSystemVibrator {
        @Implementation @Override protected boolean hasAmplitudeControl() { return true; }

        @Implementation(minSdk = 31)
        @Override protected void vibrate(int uid, String opPkg, @ClassName("android.os.VibrationEffect") Object effect,
                String reason, @ClassName("android.os.VibrationAttributes") Object attributes) {
            super.vibrate(uid, opPkg, effect, reason, attributes);
            rumble("phone", (VibrationEffect) effect);
        }
    }

    /** Process.killProcess: the phone notes whether ':game' was ended by its own code or from outside. */
    @Implements(android.os.Process.class)
    public static class Kills extends ShadowProcess {
        @Implementation protected static void killProcess(int pid) {
            if (ended.contains(Thread.currentThread())) return;   // a thread of an ended process
            if (pid != 0 && pid == gamePid) {
                exit = ApplicationExitInfo.REASON_SIGNALED;
                try {
                    for (StackTraceElement f : new Throwable().getStackTrace())
                        if (code(f.getClassName(), true)) exit = ApplicationExitInfo.REASON_EXIT_SELF;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            ShadowProcess.killProcess(pid);
        }
    }

    // ---- Package installer ----

    /**
     * Answers install sessions as the system does: on commit the confirmation is pending, then
     * the user's answer (install) gives success or abort. Robolectric's installer would report a
     * bare "done" at once; the session's receiver is taken over on the committing thread first.
     */
    public static void packageInstaller() {
        if (installerWatched) return;
        installerWatched = true;
        PackageInstaller pi = app().getPackageManager().getPackageInstaller();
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
                Object session = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(pi), "sessions")).get(id);
                Object shadow = Shadow.extract(session);
                IntentSender appReceiver = ReflectionHelpers.getField(shadow, "statusReceiver");
                ReflectionHelpers.setField(shadow, "statusReceiver", PendingIntent.getBroadcast(app(), id,
                        new Intent("com.nortevia.phone.COMMITTED"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                committed = new Object[] {id, appReceiver};
            }
        }, now);
    }

    /** The user's answer on the install confirmation. */
    public static void install(boolean ok) throws Exception {
        if (pending == null) throw new IllegalStateException("no install is waiting for confirmation");
        for (Entry e : new ArrayList<>(stack)) if (e.activity == null && e.session == (Integer) pending[0]) stack.remove(e);
        for (Entry e : new ArrayList<>(stack)) if (e == top(e.display)) resume(e);
        PackageInstaller.SessionInfo info = app().getPackageManager().getPackageInstaller().getSessionInfo((Integer) pending[0]);
        if (ok && info != null && info.getAppPackageName() != null) {
            PackageInfo p = new PackageInfo();
            p.packageName = info.getAppPackageName();
            p.applicationInfo = new android.content.pm.ApplicationInfo();
            p.applicationInfo.packageName = p.packageName;
            shadowOf(app().getPackageManager()).installPackage(p);
            // Its launcher activity: starting it opens another app's screen.
            ComponentName main = new ComponentName(p.packageName, p.packageName + ".MainActivity");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
            android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        answer(ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
        pending = null;
    }

    private static void answer(int status, Intent confirm) throws Exception {
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, (Integer) pending[0])
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
        ((IntentSender) pending[1]).sendIntent(app(), 0, fill, null, null);
    }
}
