/*
 * Takes a pasted post address, loads its page off the main thread, pulls one video address out of
 * it, and then either plays it in the embedded video view or hands it to a download helper. The
 * paste button fills the field from the clipboard and shows an interstitial ad. Once the ad closes
 * or fails to load, it starts a timed progress bar and a RetrieveFeedTask in mode "1" (play). The
 * options button works once that bar reaches 50; it shows another ad, then a menu whose save entry
 * runs the same task in mode "2" (download), going through a storage permission request on newer
 * devices. The click handlers, ad callbacks, permission callback and progress thread all share
 * urlstr, progressStatus and progressThread.
 */
package com.midavia.downloadvideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Handles clicks for the guide, paste and options buttons itself, dispatching on the view id in
 * onClick.
 */
public class DirectFragment extends Fragment implements View.OnClickListener {
    final Context context = getActivity();
    private EditText et_url;
    InterstitialAd mInterstitialAd1;
    /**
     * Progress bar value from 0 to 100, raised by 2 every half second by progressThread and reset
     * to 0 on each paste click; the options button stays locked while it is below 50.
     */
    private volatile int progressStatus = 0;
    // The one thread that may advance progressStatus; the next fetch flow's thread replaces it.
    private volatile Thread progressThread;
    /**
     * Created when the fragment is built on the main thread, so runnables posted to it from the
     * progress thread update the bar on the UI thread.
     */
    private Handler handler = new Handler();
    ProgressBar pb;
    View v;
    LinearLayout ll1, ll2, ll_guide;
    private static WebView webView;
    private static final String target_url = "https://m.facebook.com/";
    VideoView videoView;
    String path;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in v because onPostExecute later finds the video view through it.
        v = inflater.inflate(R.layout.url_main, container, false);
        pb = (ProgressBar) v.findViewById(R.id.pb);
        ll1 = (LinearLayout) v.findViewById(R.id.ll1);
        ll2 = (LinearLayout) v.findViewById(R.id.ll2);
        ll_guide = (LinearLayout) v.findViewById(R.id.ll_guide);
        et_url = (EditText) v.findViewById(R.id.et_url);
        ll1.setOnClickListener(this);
        ll2.setOnClickListener(this);
        ll_guide.setOnClickListener(this);
        return v;
    }


    /**
     * Called from onAdLoaded, so the ad appears as soon as it has loaded; the isLoaded guard
     * avoids showing an ad that is not ready.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd1.isLoaded()) {
            mInterstitialAd1.show();
        }
    }

    /**
     * Shows the options menu for the address in the url field; Copy puts it on the clipboard,
     * Share opens a chooser with it as plain text, and Archive(Save) fetches the page in download
     * mode.
     */
    private void Selection() {
        final CharSequence[] options = {"Copy", "Share", "Archive(Save)", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Option");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                } else if (options[item].equals("Copy")) {
                    dialog.dismiss();
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("textcopies", et_url.getText().toString());
                    clipboard.setPrimaryClip(clip);
                } else if (options[item].equals("Share")) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            et_url.getText().toString());
                    getActivity().startActivity(Intent.createChooser(sharingIntent, "Share Video"));
                } else if (options[item].equals("Archive(Save)")) {
                    // On API levels above 21 the storage permission is checked first; if it has to
                    // be requested, this click does nothing more and onRequestPermissionsResult
                    // starts the fetch once the user answers.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                        boolean check = checkPermissions();
                        if (check) {
                            try {
                                if (et_url.getText().toString().length() > 0) {
                                    urlstr = et_url.getText().toString();
                                    if (urlstr.contains("https://m.facebook.com")) {
                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "2");
                                    } else {
                                        new RetrieveFeedTask().execute(et_url.getText().toString(), "2");
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Please enter url", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    } else {
                        // Older API levels skip the permission check and fetch straight away, with
                        // the same host swap and the same empty-field message.
                        try {
                            if (et_url.getText().toString().length() > 0) {
                                urlstr = et_url.getText().toString();
                                if (urlstr.contains("https://m.facebook.com")) {
                                    new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "2");
                                } else {
                                    new RetrieveFeedTask().execute(et_url.getText().toString(), "2");
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please enter url", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ignored) {

                        }
                    }

                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_guide:
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                startActivity(intent);
                break;
            case R.id.ll1:
                // Each paste click restarts the progress count, so the options button is locked
                // again until the new flow reaches 50.
                progressStatus = 0;
                ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) {
                    // Only plain text can be pasted into the url field.
                    if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // This break leaves the whole paste case, so when the clipboard holds
                        // non-text data no ad is loaded and no fetch starts.
                        break;
                    }
                    // Only the first clip item is pasted, replacing whatever the field held.
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    String pasteData = item.getText().toString();
                    et_url.setText(pasteData);
                }
                // A new ad object is made on every click; the fetch is started from its listener
                // callbacks, not directly from here.
                mInterstitialAd1 = new InterstitialAd(getActivity());
                mInterstitialAd1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd1.loadAd(adRequest);
                mInterstitialAd1.setAdListener(new AdListener() {
                    // Runs the fetch after the user dismisses the ad; onAdFailedToLoad repeats the
                    // same steps, so the fetch still happens when no ad can be shown.
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (et_url.getText().toString().length() > 0) {
                            (progressThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The loop stops when a newer flow has replaced progressThread
                                    // or the count reaches 100; at 2 per 500 ms sleep that is 50
                                    // ticks, about 25 seconds.
                                    while (progressThread == Thread.currentThread() && progressStatus < 100) {
                                        progressStatus += 2;

                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // The posted runnable reads progressStatus when it runs on
                                        // the UI thread, so it may show a value a step later than
                                        // the one just written.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pb.setProgress(progressStatus);
                                            }
                                        });

                                    }

                                }
                            })).start();
                            try {
                                urlstr = et_url.getText().toString();
                                // An address without "posts" gets a guide message first; the
                                // dialog cannot be cancelled, so the fetch starts only when OK is
                                // pressed, reading urlstr at that moment.
                                if (!urlstr.contains("posts")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("Please check on guide how to copy link from facebook!")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (urlstr.contains("https://m.facebook.com")) {
                                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "1");
                                                    } else {
                                                        new RetrieveFeedTask().execute(urlstr, "1");
                                                    }

                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // In this branch a mobile address is fetched with the www
                                    // host, while a www address is rewritten the other way to the
                                    // mobile host before fetching; other addresses are fetched as
                                    // typed.
                                    if (urlstr.contains("https://m.facebook.com")) {
                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "1");
                                    } else {
                                        if (urlstr.contains("https://www.facebook.com")) {
                                            urlstr = urlstr.replace("https://www.facebook.com", "https://m.facebook.com");
                                        }
                                        new RetrieveFeedTask().execute(urlstr, "1");
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        } else {
                            Toast.makeText(getActivity(), "Please enter url", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        showInterstitial();
                    }

                    // Mirrors onAdClosed step for step, so a failed ad load still leads to the
                    // progress bar and the fetch in play mode.
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (et_url.getText().toString().length() > 0) {
                            (progressThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (progressThread == Thread.currentThread() && progressStatus < 100) {
                                        progressStatus += 2;

                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pb.setProgress(progressStatus);
                                            }
                                        });

                                    }

                                }
                            })).start();
                            try {
                                urlstr = et_url.getText().toString();
                                if (!urlstr.contains("posts")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("Please check on guide how to copy link from facebook!")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (urlstr.contains("https://m.facebook.com")) {
                                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "1");
                                                    } else {
                                                        new RetrieveFeedTask().execute(urlstr, "1");
                                                    }

                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    if (urlstr.contains("https://m.facebook.com")) {
                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "1");
                                    } else {
                                        if (urlstr.contains("https://www.facebook.com")) {
                                            urlstr = urlstr.replace("https://www.facebook.com", "https://m.facebook.com");
                                        }
                                        new RetrieveFeedTask().execute(urlstr, "1");
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        } else {
                            Toast.makeText(getActivity(), "Please enter url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.ll2:
                // Before any paste flow, or during its first 25 ticks (about 12.5 seconds), the
                // count is below 50 and only this message is shown.
                if (progressStatus < 50) {
                    Toast.makeText(getActivity(), "Initialization...Please wait...", Toast.LENGTH_SHORT).show();
                } else {
                    mInterstitialAd1 = new InterstitialAd(getActivity());
                    mInterstitialAd1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    AdRequest adRequest1 = new AdRequest.Builder().build();
                    mInterstitialAd1.loadAd(adRequest1);
                    // The options menu appears after the ad is closed, or right away if the ad
                    // fails to load.
                    mInterstitialAd1.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            Selection();
                        }

                        @Override
                        public void onAdLoaded() {
                            showInterstitial();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            Selection();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to resume the save flow.
     */
    public final static int MULTIPLE_PERMISSIONS = 10;
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Collects every listed permission not yet granted; if any remain, it requests them and
     * returns false, and the answer arrives later in onRequestPermissionsResult instead of as a
     * return value here.
     */
    private boolean checkPermissions() {

        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // An empty result array ends the request with nothing done, so the user has to
                // choose Archive(Save) again.
                if (grantResults.length > 0) {
                    String permissionsDenied = "";
                    for (String per : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            permissionsDenied += "\n" + per;

                        }

                    }
                    // With no denied permission the save flow resumes in mode "2"; unlike the menu
                    // path, an address without "posts" first gets the guide message and the fetch
                    // waits for OK.
                    if (permissionsDenied.equals("")) {
                        try {
                            if (et_url.getText().toString().length() > 0) {
                                urlstr = et_url.getText().toString();
                                if (!urlstr.contains("posts")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("Please check on guide how to copy link from facebook!")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (urlstr.contains("https://m.facebook.com")) {
                                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "2");
                                                    } else {
                                                        new RetrieveFeedTask().execute(urlstr, "2");
                                                    }
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    if (urlstr.contains("https://m.facebook.com")) {
                                        new RetrieveFeedTask().execute(urlstr.substring(0, 8) + "www" + urlstr.substring(9), "2");
                                    } else {
                                        new RetrieveFeedTask().execute(urlstr, "2");
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please enter url", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ignored) {

                        }
                    } else {
                        // The toast lists the denied permissions, one per line.
                        Toast.makeText(getActivity(), permissionsDenied, Toast.LENGTH_SHORT).show();

                    }

                }
                return;
            }
            default:
                // Results for any other request code are left to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Last address read from the url field; the dialog OK handlers read it when clicked, so they
     * use whatever value it holds at that moment.
     */
    String urlstr;

    /**
     * params[0] is the page address and params[1] is the mode, "1" to play or "2" to download; a
     * progress dialog shows while the page loads, and an empty result means failure.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        Document doc;
        String type;
        private ProgressDialog dialog;
        List<Node> childNodes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built in onPreExecute, which runs on the main thread before
            // doInBackground starts.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading... please wait.");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String videoUrl = "";
            try {
                // The page is requested with a desktop browser user agent string.
                doc = Jsoup.connect(params[0])
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .get();
                Elements htmlElements = doc.select("html");
                Element root = htmlElements.first();
                childNodes = root.childNodes();
                // Reads the content attribute of the node at index 22 under the first child of the
                // root html element; if that node does not exist an exception is thrown and the
                // catch below returns an empty string.
                videoUrl = childNodes.get(0).childNode(22).attr("content");
                // type is set only after the address has been read, and onPostExecute reads it
                // only for a non-empty result, so it is always set there.
                type = params[1];
                // Turns any literal "&amp;" still in the address into "&", so the query parameters
                // are read as separate parameters.
                videoUrl = videoUrl.replace("&amp;", "&");
            } catch (Exception e) {
                // Any failure, whether network, parsing or a missing node, gives an empty result,
                // which onPostExecute reports as a video error.
                this.exception = e;
                videoUrl = "";
            }
            return videoUrl;
        }

        @Override
        protected void onPostExecute(String feed) {
            // The user left the screen while the page loaded: there is nothing to show it on.
            if (getActivity() == null) {
                return;
            }
            // Dismissing only while showing avoids acting on a dialog that is already gone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // An empty string covers both a failed fetch and a node with no content attribute.
            if (feed.equals("")) {
                Toast.makeText(getActivity(), "Video Error...", Toast.LENGTH_SHORT).show();
            } else {
                if (type.equals("1")) {
                    // Play mode finds the video view through the root view kept in onCreateView
                    // and anchors a MediaController to it for playback controls before starting
                    // the stream.
                    VideoView videoView = (VideoView) v.findViewById(R.id.videoView);
                    MediaController mediaController = new MediaController(getActivity());
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(Uri.parse(feed));
                    videoView.start();
                } else {
                    try {
                        // Download mode hands the address to DownloadDialog.downloadFB with the
                        // current time in milliseconds as a string; any exception it throws
                        // becomes a "Download failed" message.
                        DownloadDialog dl = new DownloadDialog();
                        String cVal = String.valueOf(System.currentTimeMillis());
                        dl.downloadFB(feed, cVal, getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }


}
