/*
 * Robolectric tests for the box's user log reports. sendLogForm starts MainActivity, writes a
 * known line into the active log file under the app's private PlatoLogs folder, waits for the
 * box's own server, then picks a choice in the debug menu and confirms the filled-in form. Choice
 * 0 is checked by reading the collected file from the logs folder. Choice 1 is checked by catching
 * the posted report on a local HttpServer. The reset test calls InfoProvider directly and never
 * starts the activity. The app field is shared between sendLogForm and exitApp, which tears the
 * activity down after each test.
 */
package com.torlemex.musicbox.LogHandler;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.info.InfoProvider;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class LogManagerTest
{
    /**
     * Set only by sendLogForm, so it stays null in the reset test; exitApp relies on that null
     * check.
     */
    private ActivityController<MainActivity> app;

    /** Closes the app as the user does, so the next test's app finds a fresh device stack. */
    @After
    public void exitApp()
    {
        if (app != null)
        {
            app.get().finish();
            // Drives the lifecycle through to destroy after finish, so the activity releases what
            // it acquired during setup.
            app.pause().stop().destroy();
        }
    }

    /**
     * getDir creates the folder when it is missing, so each test can build paths under it before
     * the app has run.
     */
    private static File root()
    {
        return RuntimeEnvironment.getApplication().getDir("PlatoLogs", Context.MODE_PRIVATE);
    }

    /**
     * The box's debug menu: picks the log choice, then fills in and confirms the user's form. The
     * active log of this run holds one known line.
     */
    private void sendLogForm(int aChoice) throws Exception
    {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        // Defaults to 0 when the preference is unset, so on a fresh install the line below goes to
        // active/plato_0.log.
        int logNumber = PreferenceManager.getDefaultSharedPreferences(activity).getInt("logNumber", 0);
        // the form asks the box for the remembered name as it opens, and the answer fills the name
        // field whenever it comes: the box remembers the name typed below
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("userName", "Ann").commit();
        // Files.write does not create parent folders, so this step depends on setup having already
        // created the active folder.
        Files.write(new File(root(), "active/plato_" + logNumber + ".log").toPath(), "box log line\n".getBytes(StandardCharsets.UTF_8));
        UpnpControlPoint cp = activity.getUpnpMediaManager();
        // The server is looked up twice on each poll, and the lambda yields false until it is
        // listed with a remote-action version above zero, so waitFor keeps polling until then.
        waitFor(() -> cp.getServer(cp.getServerUdn()) != null && cp.getServer(cp.getServerUdn()).getRemoteActionVersion() > 0);

        // Idling the main looper after the click lets the menu's DialogFragment attach; without
        // it, findFragmentByTag returns null.
        shadowOf(activity).clickMenuItem(R.id.debug);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("debugDialog");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, aChoice, aChoice);
        shadowOf(Looper.getMainLooper()).idle();

        // The form is a separate DialogFragment that the menu choice opens, so it is looked up by
        // its own tag only after the idle above.
        AlertDialog form = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("debugInfoDialog")).getDialog();
        ((EditText) form.findViewById(R.id.dbgInfo_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.dbgInfo_description)).setText("no sound");
        // The idle runs the work posted by the positive button, which collects the log or sends
        // the report.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void collectedLogHoldsTheFormAndTheActiveLog() throws Exception
    {
        // Choice 0 collects the log into a file rather than posting it.
        sendLogForm(0);

        // Poll until a file whose name contains " user" and ends in .log appears; listFiles
        // returns null while the folder is missing, and the null result keeps waitFor polling.
        File log = waitFor(() -> {
            File[] logs = new File(root(), "logs").listFiles((dir, name) -> name.contains(" user") && name.endsWith(".log"));
            return logs != null && logs.length > 0 ? logs[0] : null;
        });
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The collected file holds the form's header, both typed fields and the line written into
        // the active log.
        assertTrue(text.startsWith("User Generated Log"));
        assertTrue(text.contains("User's name: Ann"));
        assertTrue(text.contains("Description of the problem: no sound"));
        assertTrue(text.contains("box log line"));
    }

    @Test
    public void sentLogIsPostedAsAUserReport() throws Exception
    {
        // A capacity of 4 makes add throw on a fifth body, so the handler tolerates at most four
        // posts.
        BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Set before sendLogForm starts the app and cleared in the finally block, so later tests
        // do not inherit the local address.
        System.setProperty("musicbox.reports.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mail/");
        try
        {
            // Choice 1 sends the log rather than only collecting it.
            sendLogForm(1);
            // poll returns null while nothing has arrived, which keeps waitFor retrying.
            String body = waitFor(posted::poll);
            // The body must be one JSON object; the four fields checked are the mail title, the
            // log's file name and its non-empty contents.
            JSONObject report = new JSONObject(body);
            assertTrue(report.getString("mailTitle").contains("User Generated Log"));
            assertTrue(report.getString("mailTitle").contains("Ann"));
            assertTrue(report.getString("logName").endsWith(".log"));
            assertTrue(report.getString("log").length() > 0);
        }
        finally
        {
            System.clearProperty("musicbox.reports.url");
            server.stop(0);
        }
    }

    /** The info page's reset operation empties the stored logs and keeps their folder. */
    @Test
    public void resetFromInfoPageTidiesTheStoredLogs() throws Exception
    {
        // Seeds both a file and a subfolder, so the reset must remove entries of each kind.
        File logsDir = new File(root(), "logs");
        logsDir.mkdirs();
        new File(logsDir, "old.log").createNewFile();
        new File(logsDir, "tmp1").mkdir();

        // The reset runs through InfoProvider with no activity, so app stays null and exitApp does
        // nothing.
        InfoRemoteAction reset = new InfoRemoteAction(InfoProvider.TYPE_USER);
        reset.setOperation(InfoProvider.OP_RESET);
        new InfoProvider().getInfo(reset);

        // Waits for the folder to be empty; the next assertion checks that the folder itself still
        // exists.
        waitFor(() -> logsDir.list().length == 0);
        assertEquals(true, logsDir.isDirectory());
    }
}
