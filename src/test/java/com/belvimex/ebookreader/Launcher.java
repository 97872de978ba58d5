package com.belvimex.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the app's start (./start.sh). Runs MainActivity under Robolectric as a device would,
 * then reads standard input a line at a time: a JSON message goes to the page's bridge; "back",
 * "yes", "no", "online", "offline" and "open URL" act as the user and the device. It prints what
 * the web views load, each dialog's message, each activity started and whether the app finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private PageDriver app;
    private int printedLoads;
    private Dialog printedDialog;
    private boolean printedFinish;

    @Test
    public void run() throws Exception {
        File disk = new File(".");
        app = PageDriver.start(disk.getTotalSpace(), disk.getUsableSpace());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("back")) {
                app.back();
            } else if (line.equals("yes") || line.equals("no")) {
                app.press(line.equals("yes"));
            } else if (line.equals("online") || line.equals("offline")) {
                app.setOnline(line.equals("online"));
            } else if (line.startsWith("open ")) {
                app.open(line.substring(5).trim());
            } else {
                app.send(line);
            }
            settle();
        }
    }

    /** Runs the main looper until nothing new has shown for a second, or for 60 s at most. */
    private void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            app.idle();
            if (print()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private boolean print() {
        boolean printed = false;
        while (printedLoads < RecordingWebView.LOADS.size()) {
            System.out.println("load: " + RecordingWebView.LOADS.get(printedLoads++));
            printed = true;
        }
        Dialog dialog = PageDriver.showingDialog();
        if (dialog != null && dialog != printedDialog) {
            System.out.println("dialog: " + PageDriver.dialogMessage());
            printedDialog = dialog;
            printed = true;
        }
        for (Intent intent; (intent = shadowOf(app.activity).getNextStartedActivity()) != null; printed = true) {
            System.out.println("started: " + intent.getAction() + " " + intent.getData());
        }
        if (app.activity.isFinishing() && !printedFinish) {
            System.out.println("finished");
            printedFinish = printed = true;
        }
        return printed;
    }
}
