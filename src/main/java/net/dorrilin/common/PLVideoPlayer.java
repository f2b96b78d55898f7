/*
 * Full-screen player that plays the video found at the intent's "url" extra and closes itself when
 * playback ends. A loading overlay stays up until the player is prepared; then a media controller
 * is attached and playback starts. Playback pauses in onPause and in onStop and stops in
 * onDestroy. The current position and the playing flag go into the saved state and are restored by
 * seeking.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class PLVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private VideoView videoView;
    private LinearLayout loadingOverlay;

    @Override
    public void onCompletion(MediaPlayer mp) {
        PLLog.debug(this, "Video complete. Finishing activity.");
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the call fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_videoplayer);

        videoView = (VideoView) findViewById(R.id.video);
        loadingOverlay = (LinearLayout)findViewById(R.id.loading_overlay);

        Intent intent = this.getIntent();
        String path = intent.getStringExtra("url");

        PLLog.debug(this, "Video Path: " + path);

        // Preparation starts from here, and onPrepared is where playback actually starts.
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PLLog.debug(this, "onDestroy");
        // Stops playback and releases the player when the activity goes away.
        videoView.stopPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PLLog.debug(this, "onPause");

        if(videoView.isPlaying()){
            PLLog.debug(this, "pausing video");
            videoView.pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
        loadingOverlay.setVisibility(View.INVISIBLE);

        // View on which media controller is to be attached.
        View contentView = findViewById(android.R.id.content);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(contentView);

        // The same row padding goes on the sides and the bottom, with none on top.
        int vPadding = PLApplication.getContext().getResources().getDimensionPixelSize(R.dimen.row_padding);
        mediaController.setPadding(vPadding, 0, vPadding, vPadding);

        PLLog.debug(this, "Starting video");
        videoView.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The defaults of 0 and false apply when no state was saved under these keys; this runs
        // after onCreate, so videoView is already set.
        int position = savedInstanceState.getInt("videoPosition", 0);
        boolean resume = savedInstanceState.getBoolean("videoPlaying", false);
        if (videoView != null) {
            videoView.seekTo(position);
            if (resume) {
                videoView.resume();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("videoPosition", videoView.getCurrentPosition());
        outState.putBoolean("videoPlaying", videoView.isPlaying());
    }

    @Override
    protected void onStop() {
        super.onStop();
        PLLog.debug(this, "onStop");
        if(videoView.isPlaying()){
            PLLog.debug(this, "pausing video");
            videoView.pause();
        }
    }
}
