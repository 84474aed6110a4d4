package com.example.mysrv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * The app's start (mvn test-compile exec:exec): runs MainActivity in its host, Robolectric, with
 * external storage in ./storage, keeps its main looper turning and prints what the log field gains,
 * until the process is stopped. Not a test: surefire does not pick this name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }

    @Test
    public void run() throws InterruptedException {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("storage").toAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String log = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = activity.editText5.getText().toString();
            if (!now.equals(log)) {
                System.out.print(now.endsWith(log) ? now.substring(0, now.length() - log.length()) : now);
                log = now;
            }
            Thread.sleep(100);
        }
    }
}
