/*
 * Boots the app in a Robolectric sandbox and captures its first screen. The test sets the board,
 * registers a mounted primary storage volume with free space and the media content provider, and
 * starts the player device, web services and radio directory server. It also maps the binding
 * intents for the CD ripper and FileManagerService to binders of services built here. Only then is
 * the activity built, so all of this is in place when it starts. After the main looper idles, the
 * decor view is drawn into a bitmap and its visible view tree is written as indented text.
 */
package com.torlemex.musicbox.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.torlemex.cdripper.CdRipperService;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import devicestubs.PlayerDevice;
import webstubs.RadioDirectoryServer;
import webstubs.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: runs the app under Robolectric with the stand-ins it talks to (the media files of
 * stubs/data/media with the media scanner, the box's player, the web services, the radio directory,
 * the CD ripper and the app's FileManagerService for binding),
 * launches MainActivity (or the activity named by
 * -Dstart.activity) on the board named by -Dstart.board (PLATO starts it as the box), lets it
 * settle and saves what the screen shows as target/start/screen.png
 * and the view tree as target/start/views.txt. Run it with
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp", shadows = {ShadowAudioParameters.class, ShadowMediaScanner.class, ShadowWavExtractor.class,
        ShadowWavRetriever.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        // The class is looked up by name so that any activity on the test classpath can be
        // started; an unknown name ends the test with ClassNotFoundException.
        String name = System.getProperty("start.activity", "com.torlemex.musicbox.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Application app = RuntimeEnvironment.getApplication();
        // Without the property, the board is set to its current value and stays unchanged.
        ShadowBuild.setBoard(System.getProperty("start.board", Build.BOARD));
        // the device's storage: a mounted primary volume with free space, as on a device
        File storage = Environment.getExternalStorageDirectory();
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("internal",
                storage, "Internal", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Registers 1<<20 (1048576) blocks in all, with 1<<19 (524288) free and available, so the
        // volume reads as half free.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        // Registers MediaFolderProvider under the authority "media", so resolver calls to that
        // authority reach it.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        PlayerDevice.start(app);
        WebServices.start();
        // Whatever start(0) returns becomes the musicbox.radio.url property, which is set before
        // the activity is built.
        System.setProperty("musicbox.radio.url", new RadioDirectoryServer(new File("stubs/data/radio")).start(0));
        ComponentName ripper = new ComponentName("com.torlemex.cdripper", "com.torlemex.cdripper.CdRipperService");
        // Binding with the action com.torlemex.cdripper.service and the ripper's component now
        // yields the binder of the CdRipperService created on this line.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.torlemex.cdripper.service").setComponent(ripper),
                ripper, Robolectric.setupService(CdRipperService.class).onBind(new Intent()));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible; the idle then runs whatever was posted to the main looper, so the screen has
        // settled before drawing.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView().getRootView();
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        // createBitmap refuses a zero width or height, which a root that was never laid out would
        // report; Math.max keeps the bitmap at least 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(out, "views.txt"), "UTF-8")) {
            dump(root, "", text);
        }
    }

    // Writes one line per visible view, depth first, adding two spaces of indent per level; a view
    // that is not VISIBLE is left out together with all its children. A line reads like: TextView
    // #title "Play" [411x48].
    private static void dump(View view, String indent, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id not defined as a resource makes getResourceEntryName throw, and then the
                // number itself is written.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof android.widget.TextView)
            line.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
