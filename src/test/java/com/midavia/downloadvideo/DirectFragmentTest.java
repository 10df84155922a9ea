/*
 * Drives the app's screen under Robolectric against a local post page server that serves a
 * temporary folder holding only 1.mp4, so post 1 resolves to a playable video and post 2 to a 404.
 * Each test gets a fresh MainActivity and server. Downloads and page fetches finish on real
 * threads, so the helpers poll and idle the main looper until toasts, dialogs or video starts
 * appear. Input goes through the clipboard: a tap on ll1 pastes its text into the url field and
 * fetches that post.
 */
package com.midavia.downloadvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import postserver.PostPageServer;

@RunWith(RobolectricTestRunner.class)
public class DirectFragmentTest {
    /**
     * The content of 1.mp4 in the served folder; saved downloads are checked byte for byte against
     * it.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 7};

    /**
     * A new folder for each test, deleted after it, so saved state doesn't carry between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PostPageServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("1.mp4"), VIDEO);
        // Port 0 lets the system pick a free port; site() reads back the bound one.
        server = new PostPageServer(0, folder.getRoot());
        // setup() runs create, start and resume, so the fragment's views exist before any test
        // looks them up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String site() {
        return "http://127.0.0.1:" + server.port();
    }

    private void clip(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    private String clipboardText() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Idles after the click so work the click posted to the main thread runs before the caller
     * asserts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 40 seconds, sleeping 50 ms and idling the main looper each round so results
     * posted from background threads get delivered; on timeout the failure message carries the
     * latest toast, which usually says what went wrong.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(),
                    System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForToast(String prefix) throws InterruptedException {
        // The null check covers the state before any toast has been shown.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    private void assertPlays(String address) throws InterruptedException {
        // Waits until some address is set, then requires the exact one the post page gave and a
        // started player.
        waitFor(() -> video().getVideoURIString() != null);
        assertEquals(address, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startShowsTheScreen() {
        // Each of the six views must be visible right after start.
        for (int id : new int[]{R.id.et_url, R.id.pb, R.id.videoView, R.id.ll1, R.id.ll2, R.id.ll_guide}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void pastedPostLinkPlaysItsVideo() throws Exception {
        String link = site() + "/story/posts/1";
        clip(link);
        tap(R.id.ll1);
        assertEquals(link, ((EditText) activity.findViewById(R.id.et_url)).getText().toString());
        assertPlays(site() + "/video/1.mp4");
    }

    @Test
    public void linkWithoutPostsPromptsThenPlays() throws Exception {
        // A link lacking the posts segment gets the guide prompt first; pressing its positive
        // button still fetches and plays the same post.
        clip(site() + "/watch/1");
        tap(R.id.ll1);
        AlertDialog prompt = latestDialog();
        assertEquals("Please check on guide how to copy link from facebook!",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPlays(site() + "/video/1.mp4");
    }

    @Test
    public void emptyFieldAndMissingVideoGiveToasts() throws Exception {
        // With an empty clipboard the field stays empty and the fetch is refused by toast.
        tap(R.id.ll1);
        assertEquals("Please enter url", ShadowToast.getTextOfLatestToast());
        clip(site() + "/story/posts/2");
        // A screen left while its page loads takes no result; fetches run in turn, so this one
        // ends before the next.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.ll1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Post 2 has no video in the folder, so the server answers 404 and the destroyed screen's
        // fetch must end without touching this one.
        left.pause().stop().destroy();
        tap(R.id.ll1);
        // The live screen's fetch of post 2 ends in an error toast and no video set.
        waitForToast("Video Error...");
        assertNull(video().getVideoURIString());
    }

    @Test
    public void optionsCopyShareAndSave() throws Exception {
        // Options before any video is loaded give only a toast, no dialog.
        tap(R.id.ll2);
        assertEquals("Initialization...Please wait...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        String link = site() + "/story/posts/1";
        clip(link);
        tap(R.id.ll1);
        ProgressBar pb = activity.findViewById(R.id.pb);
        // Progress of at least 50 is taken as the point where the options dialog has a video to
        // act on.
        waitFor(() -> pb.getProgress() >= 50);

        // The clipboard is overwritten so that copying, item 0, must put the post link back.
        clip("something else");
        tap(R.id.ll2);
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals(link, clipboardText());

        tap(R.id.ll2);
        // Item 1 shares through a chooser wrapping an intent whose text is the post link.
        shadowOf(latestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = null;
        // Item 2 asks for storage permission twice, first answered with a denial, then with a
        // grant.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            tap(R.id.ll2);
            shadowOf(latestDialog()).clickOnItem(2);
            request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(storage, request.requestedPermissions);
            // The system answers through the activity's result dispatch.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            shadowOf(Looper.getMainLooper()).idle();
            if (answer == PackageManager.PERMISSION_DENIED) {
                // A denial shows a newline followed by the permission's name.
                assertEquals("\n" + storage[0], ShadowToast.getTextOfLatestToast());
            }
        }
        // Only the granted round starts a download; its saved file is kept to compare with the
        // next save.
        File first = savedFile();

        // Once the permission is already held, item 2 must not ask again, so the last request
        // stays the same object, and it must save under a new name rather than overwrite the first
        // file.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        tap(R.id.ll2);
        shadowOf(latestDialog()).clickOnItem(2);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNotEquals(first, savedFile());
    }

    /**
     * Reads the saved path from the latest toast, then resets toasts so a later wait can't match
     * this same toast again. It checks the file landed directly in Downloads and holds exactly the
     * served bytes.
     */
    private File savedFile() throws Exception {
        waitForToast("Saved to ");
        File file = new File(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
        ShadowToast.reset();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                file.getParentFile());
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // Calls the downloader directly for post 2, which the server answers with 404, so it must
        // fail and leave no file.
        new DownloadDialog().downloadFB(site() + "/video/2.mp4", "2", activity);
        waitForToast("Download failed");
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "2.mp4").exists());
    }

    @Test
    public void guideOpensGuideActivity() {
        // Tapping the guide row must start GuideActivity; building that activity from the started
        // intent shows the guide text string.
        tap(R.id.ll_guide);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        TextView text = guide.findViewById(R.id.guide_text);
        assertTrue(text.isShown());
        assertEquals(guide.getString(R.string.guide_text), text.getText().toString());
    }
}
