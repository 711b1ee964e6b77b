/*
 * Test helpers that give each Robolectric test a fresh app state and wait for asynchronous
 * replies. reset walks the compiled classes directory, loads every class under the listed package
 * prefixes without initializing it, and has forget clear its singleton fields, stopping any
 * RequestQueue a cleared singleton holds. It then empties UnityPlayer's received messages and
 * registers two dangerous permissions so permission requests behave as on a device. waitFor serves
 * tests that have started work replying through the main looper.
 */
package com.garlavel;

import android.Manifest;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps one class loader for all tests, so the project's singletons would carry one
 * test's state into the next: forget them before each test.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        // The classes.dir property names the root, falling back to target/classes; the empty
        // prefix makes its top-level directories the first package segment.
        reset(new File(System.getProperty("classes.dir", "target/classes")), "");
        UnityPlayer.clearReceivedMessages();
        // Robolectric knows no framework permission: declare the manifest's dangerous ones as Android does.
        for (String name : new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.packageName = "android";
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
    }

    /**
     * Runs the main looper until the condition holds: Volley answers on its own threads and posts the
     * reply to the main looper. Fails after five seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep make the five seconds; idling before each check lets
        // replies already posted run.
        for (int i = 0; i < 250; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    private static void reset(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, so a wrong classes.dir
        // resets nothing instead of failing.
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Each directory extends the prefix: for target/classes/com/garlavel/IFUtil.class
                // the prefix grows to "com.garlavel." and the class loaded is com.garlavel.IFUtil.
                reset(file, pkg + name + ".");
            } else if (name.endsWith(".class") && isProjectPackage(pkg)) {
                // Passing false keeps static initializers from running; the 6 characters cut off
                // are ".class".
                forget(Class.forName(pkg + name.substring(0, name.length() - 6), false, AppState.class.getClassLoader()));
            }
        }
    }

    /** A reply to the last test's request must not reach the next test: its queue delivers nothing more. */
    private static void stopRequests(Object singleton) throws IllegalAccessException {
        // A singleton field that was never filled has nothing to stop.
        if (singleton == null) return;
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (field.getType() == RequestQueue.class) {
                field.setAccessible(true);
                RequestQueue queue = (RequestQueue) field.get(singleton);
                // Cancelling every request and stopping the queue keeps a late reply from being
                // delivered into the next test after the field is nulled.
                queue.cancelAll(request -> true);
                queue.stop();
            }
        }
    }

    private static boolean isProjectPackage(String pkg) {
        return pkg.startsWith("com.garlavel.") || pkg.startsWith("com.zenratra.") || pkg.startsWith("com.unity3d.")
                || pkg.startsWith("com.bytedance.") || pkg.startsWith("com.dalronix.");
    }

    /**
     * Nulls every static field that holds an instance of its own class; a lazy holder class's field
     * gets a fresh instance of its outer class instead.
     */
    private static void forget(Class<?> cls) throws Exception {
        for (Field field : cls.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Final fields cannot be reassigned this way and primitives cannot hold an instance,
            // so both are skipped.
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()) continue;
            // For a nested class the owner is its enclosing class, the type a holder class's
            // instance field has.
            Class<?> owner = cls.getEnclosingClass() != null ? cls.getEnclosingClass() : cls;
            if (field.getType() == cls) {
                field.setAccessible(true);
                stopRequests(field.get(null));
                field.set(null, null);
            } else if (field.getType() == owner) {
                // The owner needs a no-argument constructor; without one getDeclaredConstructor
                // throws and the whole reset fails.
                java.lang.reflect.Constructor<?> constructor = owner.getDeclaredConstructor();
                constructor.setAccessible(true);
                field.setAccessible(true);
                field.set(null, constructor.newInstance());
            }
        }
    }
}
