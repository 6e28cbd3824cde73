package com.ralvenix.EnvisionPayment;

import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TestSupport {
    /** Runs the main looper until done holds, or fails after ms. */
    public static void waitFor(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** "title: message" of the newest alert, or "" when none. */
    public static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** The app's profile file, copied where the reader reads it. */
    public static String defaultProfileFile() throws java.io.IOException {
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "profiles.xml");
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/raw/idt_unimagcfg_default.xml"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }

    /** A uniMagReaderMsg that records each call as "name args" and grants what it is asked. */
    public static uniMagReaderMsg recorder(List<String> calls) {
        return recorder(calls, new java.util.HashMap<>());
    }

    /** The same, keeping each method's latest arguments too. */
    public static uniMagReaderMsg recorder(List<String> calls, java.util.Map<String, Object[]> latest) {
        return (uniMagReaderMsg) Proxy.newProxyInstance(uniMagReaderMsg.class.getClassLoader(), new Class<?>[] {uniMagReaderMsg.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(calls, args);
                    }
                    latest.put(method.getName(), args);
                    calls.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }
}
