package com.zennolor.ap.hebd.ford;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The start: runs the app in Robolectric, its host here. Robolectric creates the manifest's application and
 * this launches the manifest's launcher activity, then each activity that the app itself starts, printing
 * the visible text of every screen (with the stand-ins of stubs/ up: the cloud server and the recorder's
 * native library) and writing the last one as a PNG (-Dstart.screenshot, default
 * target/start.png). Run it with the README's start command; it is no test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        cloud.CloudServer.start();
        // Frames come as the app's clock runs, so endless animations let the clock stop.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        for (int screen = 0; intent != null && screen < 8; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // The app's own timers and background work run on: up to 30 s of its time a screen.
            intent = null;
            for (int second = 0; intent == null && second < 30; second++) {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                if (second == 3) {
                    endVideos(activity.getWindow().getDecorView());
                }
                Thread.sleep(100);
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
            System.out.println("== " + type.getSimpleName());
            printText(activity.getWindow().getDecorView(), "");
        }
        if (activity != null) {
            File png = new File(System.getProperty("start.screenshot", "target/start.png"));
            ImageIO.write(draw(activity.getWindow().getDecorView()), "png", png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** The host plays each started video for three seconds of the app's time; then it ends. */
    private static void endVideos(View view) {
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            if (video.getCurrentVideoState() == ShadowVideoView.START && video.getOnCompletionListener() != null) {
                video.getOnCompletionListener().onCompletion(null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                endVideos(group.getChildAt(i));
            }
        }
    }

    private static void printText(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** The host's rendering of the view tree: each shown view's background colour, image box and text. */
    private static BufferedImage draw(View root) {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        drawView(g, root);
        g.dispose();
        return image;
    }

    private static void drawView(Graphics2D g, View view) {
        if (!view.isShown()) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) background).getColor(), true));
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            g.setColor(new Color(text.getCurrentTextColor(), true));
            g.setFont(g.getFont().deriveFont(Math.max(text.getTextSize(), 10f)));
            g.drawString(text.getText().toString(), at[0] + text.getPaddingLeft(), at[1] + (int) text.getTextSize() + text.getPaddingTop());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawView(g, group.getChildAt(i));
            }
        }
    }
}
