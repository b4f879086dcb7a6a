/*
 * Shows the settings screen and holds play-mode logic that the rest of the app shares through
 * static state. The loop and continue check boxes store flags in the "appSettings" preferences and
 * put one of two completion listeners into the static completionListener. The boxes attach that
 * listener to the current Main.mp at once, and playSong attaches it to each new player. Those
 * listeners call playSong, which reads and writes Main.listSong, Main.mp, Main.nowPlaying and
 * Main.nowPlayingPosition, so every player started here keeps the chosen mode. The screen also
 * picks, restores and saves a background image, shows the size of the download folder and opens
 * store or page links.
 */
package com.rendabex.ahla.shealat2015;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendabex.ahla.shealat2015.direct.SongInfo;
import com.rendabex.ahla.shealat2015.start.JSONUtil;
import com.rendabex.ahla.shealat2015.start.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

public class SettingsActivity extends Activity {

    /**
     * Request code for the image picker; onActivityResult acts only on results that carry it.
     */
    private static final int IMAGE_INTENT = 1028;
    private CheckBox chk_loop, chk_continue;
    /**
     * Current play mode: the loop listener, the continue listener, or null so playback stops at
     * the end of a song. The static block sets it from stored prefs and the check boxes change it;
     * playSong attaches it to each new player.
     */
    public static MediaPlayer.OnCompletionListener completionListener = null;
    /**
     * Loop mode replays the song at Main.nowPlayingPosition, but only while that song is still
     * marked downloaded.
     */
    private static MediaPlayer.OnCompletionListener playCompletionListenerLoop = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            Log.e("HIJANE", "onCompletion Loop executed");

            if (Main.listSong.get(Main.nowPlayingPosition).isDownloaded()){
                playSong(Main.listSong.get(Main.nowPlayingPosition));
            }
        }
    };
    /**
     * Continue mode plays the next downloaded song after the current one and wraps to the start of
     * the list.
     */
    private static MediaPlayer.OnCompletionListener playCompletionListenerContinue = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            boolean found = false;
            int next = Main.nowPlayingPosition;

            // When the current song is not the last, the search goes forward first, then wraps
            // from index 0 up to and including the current one. Example: with 5 songs, current 2
            // and downloaded songs at 0 and 2, indexes 3 and 4 fail and the wrap finds 0.
            if (Main.nowPlayingPosition!= Main.listSong.size() -1) {
                for (int i = Main.nowPlayingPosition + 1; i < Main.listSong.size(); i++) {
                    if (Main.listSong.get(i).isDownloaded()) {
                        next = i;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int i = 0; i <= Main.nowPlayingPosition; i++) {
                        if (Main.listSong.get(i).isDownloaded()) {
                            next = i;
                            found = true;
                            break;
                        }
                    }
                }
            }else{
                // At the last index the search starts again at 0. Because it includes the current
                // index, a list whose only downloaded song is the current one replays that song.
                for (int i = 0; i <= Main.nowPlayingPosition; i++) {
                    if (Main.listSong.get(i).isDownloaded()) {
                        next = i;
                        found = true;
                        break;
                    }
                }
            }

            Log.e("HIJANE", "onCompletion Continue executed : nowPlayingPosition = "+Main.nowPlayingPosition+", next : "+next);

            // If no song anywhere is downloaded, found stays false and playback just stops.
            if (found){
                playSong(Main.listSong.get(next));

                // REFRESH_LIST is broadcast so receivers registered for it can redraw the list
                // with the new playing song.
                Intent myIntent = new Intent();
                myIntent.setAction("REFRESH_LIST");
                MyApp.getAppContext().sendBroadcast(myIntent);
            }

        }
    };
    /**
     * Built when the class loads, so MyApp.getAppContext() must already return a context by then.
     * It sits above the static block because static initializers run in order; placed below the
     * block, prefs would still be null there.
     */
    private static SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("appSettings", Context.MODE_PRIVATE);

    static{
        // Restores the mode at class load, so playSong uses it even before this screen is opened.
        // If both flags were stored as true, loop wins.
        boolean loopMode = prefs.getBoolean("chk_loop", false);
        boolean continueMode = prefs.getBoolean("chk_continue", false);
        if (loopMode){
            completionListener = playCompletionListenerLoop;
        }else if (continueMode){
            completionListener = playCompletionListenerContinue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingsactivity);

        // Opening the screen throws RuntimeException unless JSONUtil.encdes, given the package
        // name as both arguments, returns exactly the airpush_id string resource.
        String fuzzy = null;
        try {
            fuzzy = JSONUtil.encdes(getApplicationContext().getPackageName(), getApplicationContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!fuzzy.equals(getString(R.string.airpush_id))) {
            throw new RuntimeException();
        }

        TextView txtDownloadSize = (TextView)findViewById(R.id.txtDownloadSize);
        // Shows the total from getDownloadsSize as formatted by readableFileSize; for example,
        // 1536 bytes shows as "1.5 kB".
        txtDownloadSize.setText(readableFileSize(getDownloadsSize()));

        Button buttonChangeBackground = (Button) findViewById(R.id.buttonChangeBackground);
        buttonChangeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external image store; the URI of the chosen image comes back
                // in onActivityResult under IMAGE_INTENT.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, IMAGE_INTENT);
            }
        });

        final ImageButton back_button = (ImageButton)findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the 700 ms before onBackPressed runs, so more taps
                // in that window queue no second back press.
                back_button.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                        back_button.setEnabled(true);
                    }
                }, 700L);
            }
        });

        Button restoreBackground = (Button) findViewById(R.id.restoreBackground);
        restoreBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // A null value removes the key, so onCreate later finds no backgroundUri and falls
                // back to splash2.
                editor.putString("backgroundUri", null);
                editor.commit();

                RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayoutParent);

                // setBackground exists only from API 16 (JELLY_BEAN), so older versions need
                // setBackgroundDrawable. The same split recurs wherever a background is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash2));
                }else{
                    rl.setBackground(getResources().getDrawable(R.drawable.splash2));
                }

                Intent intent = new Intent();
                intent.setAction("REFRESH_BACKGROUND_IMAGE");
                // Broadcast so that other screens registered for REFRESH_BACKGROUND_IMAGE can
                // reload their background.
                sendBroadcast(intent);
            }
        });

        Button moreApps = (Button) findViewById(R.id.more_apps);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, a tap only shows a toast and opens nothing.
                if (isOnline()) {
                    String dev_id = getResources().getString(R.string.developer_id);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://play.google.com/store/apps/developer?id=" + dev_id)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=" + dev_id)));

                    }
                } else {

                    Toast.makeText(SettingsActivity.this, getString(R.string.ckeck_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button more_apps_rev = (Button) findViewById(R.id.more_apps_rev);
        more_apps_rev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isOnline()) {
                    String dev_id = getResources().getString(R.string.developer_id);
                    try {
                        // Opens the URI in the facebook_page resource; if nothing can handle it,
                        // the developer's store page opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(R.string.facebook_page))));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=" + dev_id)));

                    }
                } else {
                    Toast.makeText(SettingsActivity.this, getString(R.string.ckeck_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Reads from the static prefs, the same "appSettings" file that the button handlers write
        // through the application context.
        String uriString = prefs.getString("backgroundUri", null);

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayoutParent);

        // splash2 is the fallback in three cases: no stored URI, a stored URI that checkUriExists
        // rejects, and a decode that throws.
        if (uriString != null){
            Uri uri = Uri.parse(uriString);
            if (Util.checkUriExists(SettingsActivity.this,uri)){

                try{
                    Bitmap bitmap = Util.decodeUri(SettingsActivity.this,uri);
                    Drawable d = new BitmapDrawable(getResources(), bitmap);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        rl.setBackgroundDrawable(d);
                    }else{
                        rl.setBackground(d);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash2));
                    }else{
                        rl.setBackground(getResources().getDrawable(R.drawable.splash2));
                    }
                }

            }else{
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash2));
                }else{
                    rl.setBackground(getResources().getDrawable(R.drawable.splash2));
                }
            }
        }else{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash2));
            }else{
                rl.setBackground(getResources().getDrawable(R.drawable.splash2));
            }
        }

        chk_loop = (CheckBox)findViewById(R.id.chk_loop);
        chk_loop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();

                // The box has already toggled when onClick runs, so isChecked gives the new state.
                // Checking loop unchecks continue and stores both flags, so at most one mode is
                // on; unchecking turns both modes off.
                if (((CheckBox) v).isChecked()) {
                    chk_continue.setChecked(false);
                    editor.putBoolean("chk_loop", true);
                    editor.putBoolean("chk_continue", false);
                    completionListener = playCompletionListenerLoop;
                }else{
                    completionListener = null;
                    editor.putBoolean("chk_loop", false);
                    editor.putBoolean("chk_continue", false);
                }

                editor.commit();

                // Applies the change to the player that is already running; players started later
                // get completionListener from playSong.
                if (Main.mp != null){
                    Main.mp.setOnCompletionListener(completionListener);
                }
            }
        });
        // Restoring the saved state with setChecked does not run the click listener, so nothing is
        // written here. chk_continue is assigned below, but the listener above uses it only on a
        // click, after onCreate has finished.
        chk_loop.setChecked(prefs.getBoolean("chk_loop", false));

        chk_continue = (CheckBox)findViewById(R.id.chk_continue);
        chk_continue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = prefs.edit();

                // Mirrors the loop box: checking continue clears loop, and unchecking turns both
                // modes off.
                if (((CheckBox) v).isChecked()) {
                    chk_loop.setChecked(false);
                    editor.putBoolean("chk_loop", false);
                    editor.putBoolean("chk_continue", true);
                    completionListener = playCompletionListenerContinue;
                }else{
                    completionListener = null;
                    editor.putBoolean("chk_loop", false);
                    editor.putBoolean("chk_continue", false);
                }

                editor.commit();

                if (Main.mp != null){
                    Main.mp.setOnCompletionListener(completionListener);
                }



            }
        });
        chk_continue.setChecked(prefs.getBoolean("chk_continue", false));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result from the picker started with IMAGE_INTENT; every result
        // still goes to super at the end.
        if (requestCode == IMAGE_INTENT && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {
                Bitmap bitmap = Util.decodeUri(SettingsActivity.this,uri);

                Drawable d = new BitmapDrawable(getResources(), bitmap);

                RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayoutParent);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    rl.setBackgroundDrawable(d);
                }else{
                    rl.setBackground(d);
                }

                // The URI is stored only after decoding succeeds, so an unreadable file never
                // becomes the saved background.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("backgroundUri", uri.toString());
                editor.commit();

                Intent intent = new Intent();
                intent.setAction("REFRESH_BACKGROUND_IMAGE");
                sendBroadcast(intent);

            } catch (FileNotFoundException e1) {
                // On FileNotFoundException the background and the stored URI stay as they were.
                Toast.makeText(this, "File not found", Toast.LENGTH_LONG).show();
                e1.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sums the bytes of the plain files directly inside the folder named by app_name at the root
     * of external storage; files in subfolders are not counted. Returns 0 when storage is not
     * mounted or the folder does not exist.
     */
    private long getDownloadsSize() {
        String state = Environment.getExternalStorageState();

        if(state.equals(Environment.MEDIA_MOUNTED)) {
            File storageDir = new File(Environment.getExternalStorageDirectory(), getResources()
                    .getString(R.string.app_name));

            long size = 0;

            if(storageDir.exists())
                for (final File file : storageDir.listFiles())
                    if (file.isFile()) size += file.length();

            return size;
        }

        return 0;
    }

    /**
     * Picks the power of 1024 from the base-1024 logarithm and prints at most one decimal.
     * Example: for 1536, log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1 and 1536/1024 gives
     * "1.5 kB"; for 500, digitGroups is 0 and the result is "500 B".
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes print "0", since the logarithm below needs a positive value.
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Stops the current player and plays item from the app_name folder on external storage,
     * updating Main's shared state; both completion listeners call it. If any of the first three
     * checks fails, it shows a toast and returns before any state changes.
     */
    private static void playSong(SongInfo item){
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(MyApp.getAppContext(),
                    MyApp.getAppContext().getString(R.string.no_sdcard_message),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final File dir = new File(Environment.getExternalStorageDirectory() + "/"
                + MyApp.getAppContext().getString(R.string.app_name) + "/");
        if (!dir.exists()) {
            Toast.makeText(
                    MyApp.getAppContext(),
                    MyApp.getAppContext().getString(R.string.cant_play_file_not_exist),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Existence is checked under getFileName, while the player below opens the identifier plus
        // the extension from the URL.
        final File file = new File(dir, item.getFileName());

        if (!file.exists()) {
            Toast.makeText(
                    MyApp.getAppContext(),
                    MyApp.getAppContext().getString(R.string.cant_play_file_not_exist),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only one song ends up flagged as playing: every flag is cleared, then the song at item's
        // position is set.
        for (int i=0;i<Main.listSong.size();i++)
            Main.listSong.get(i).setPlaying(false);

        Main.listSong.get(item.getPosition()).setPlaying(true);

        Main.nowPlaying = item.getAlias();

        // The old player is reset and released before a new one is created, so two players never
        // exist at once.
        if (Main.mp != null){
            Main.mp.reset();
            Main.mp.release();
        }
        Main.mp = null;

        // Takes the text after the last '.' of the URL and lowercases it for the path, so ".MP3"
        // becomes ".mp3". If the URL has no '.', the whole URL is used.
        final String fileExtension = item.getUrl().substring(
                item.getUrl().lastIndexOf('.') + 1);
        Main.mp = MediaPlayer.create(
                MyApp.getAppContext(),
                Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/"
                        + MyApp.getAppContext().getString(R.string.app_name) + "/" + item.getIdentifier()
                        + "." + fileExtension.toLowerCase()));
        // create gives null for a file that cannot be played: nothing plays then.
        if (Main.mp == null) {
            Main.listSong.get(item.getPosition()).setPlaying(false);
            Main.nowPlaying = null;
            Toast.makeText(MyApp.getAppContext(),
                    MyApp.getAppContext().getString(R.string.cant_play_file_not_exist),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Returning false marks the error as unhandled, so MediaPlayer then calls the completion
        // listener and loop or continue mode moves on.
        Main.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        // Looping stays off so that the end of every song reaches completionListener, which
        // performs loop mode itself.
        Main.mp.setLooping(false);
        // Failures from prepare are only logged; start runs either way.
        try {
            Main.mp.prepare();
        } catch (IllegalStateException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        Main.mp.start();

        // nowPlayingPosition is updated before the listener is attached, because the listeners
        // read it to choose what plays next.
        Main.nowPlayingPosition = item.getPosition();
        Main.mp.setOnCompletionListener(completionListener);

        // Shows the shared media controller and updates the notification with the song's alias.
        RingtonesActivity.mediaController.show(0);
        RingtonesActivity.mediaController.setSongTitle(item.getAlias());
        Main.updateNotificationIfExist(item.getAlias());

    }

    /**
     * True only when an active network exists and is connected or connecting.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

}
