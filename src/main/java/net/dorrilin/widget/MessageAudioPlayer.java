/*
 * Plays a message's audio attachment inside a compound view inflated from the audio_player layout.
 * init or XML attributes supply the message id and length, and loadView calls openPlayer.
 * openPlayer downloads the file on a worker HandlerThread and hands its path back to a handler on
 * the calling thread, where a MediaPlayer is prepared and the listener notified. playRecording
 * then toggles playback, while mUpdateTimeTask keeps refreshing the seekbar and remaining time on
 * mediaHandler. The flags isLoaded, isMediaPlayerInitialized and isPlaying gate which of these
 * steps run.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnofen.community.fsusd.Api;
import com.melnofen.community.fsusd.PLUtil;
import com.melnofen.community.fsusd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.util.VolleyFuture;

public class MessageAudioPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Sentinel for no message id; openPlayer refuses to load while messageId equals it.
     */
    private static int MESSAGE_ID_NOT_SET = -1;
    private static String namespace = "http://schemas.android.com/apk/res";
    /**
     * Called without a null check when the audio finishes loading, so it must be set before then.
     */
    private MessageAudioListener messageAudioListener;
    private boolean isInitialized = false;
    private boolean hasAudio = false;
    // messageId is required to load the audio file
    private int messageId;
    /**
     * Only audioLength > 0 counts as having audio; loadView truncates it to whole seconds for
     * totalDuration, so 12.9 gives 12.
     */
    private double audioLength; // sec
    private MediaPlayer mediaPlayer;
    /**
     * Created with no looper argument, so it runs its tasks on the thread that constructs the
     * view.
     */
    private Handler mediaHandler = new Handler();
    private Handler loadAudioHandler = null;
    private Handler audioLoadedHandler;
    private HandlerThread loadAudioThread = null;
    private ImageButton startButton;
    private ImageButton playButton;
    private SeekBar audioSeekbar;
    private TextView audioDuration;
    private boolean isPlaying = false;
    /**
     * Also the seekbar maximum, so seekbar progress is in milliseconds too.
     */
    private int playerTotalDuration; // in milliseconds from mediaPlayer
    private int totalDuration; // in seconds
    /**
     * Delay between progress refreshes while playing, so the update task reposts itself every
     * millisecond.
     */
    private Integer updateInMilliseconds = 1;
    private boolean isLoaded = false;
    private boolean isMediaPlayerInitialized = false;

    public MessageAudioPlayer(Context context) {
        super(context);
        this.inflateView(context, null);
    }

    public MessageAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateView(context, attrs);
    }

    public MessageAudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inflateView(context, attrs);
    }

    public void setMessageAudioListener(MessageAudioListener messageAudioListener) {
        this.messageAudioListener = messageAudioListener;
    }

    /**
     * isInitialized keeps the layout from being inflated twice into the same view.
     */
    protected void inflateView(Context context, AttributeSet attrs) {
        if (!isInitialized)
        {
            LayoutInflater.from(context)
                    .inflate(R.layout.audio_player, this);

            // initiate layout components
            startButton = (ImageButton) findViewById(R.id.btnStart);
            playButton = (ImageButton) findViewById(R.id.btnPlay);
            audioSeekbar = (SeekBar) findViewById(R.id.seekBar);
            audioDuration = (TextView) findViewById(R.id.total_duration);
            // Both values are read from XML under the namespace field. Without attrs they fall
            // back to -1 and 0, which keep openPlayer from loading until init supplies real
            // values.
            messageId = attrs == null ? MESSAGE_ID_NOT_SET : attrs.getAttributeIntValue(namespace, "messageId", MESSAGE_ID_NOT_SET);
            // audioLength is in seconds
            audioLength = attrs == null ? 0 : attrs.getAttributeFloatValue(namespace, "audioLength", 0);
            final LinearLayout messageAudioAttachRow = (LinearLayout) findViewById(R.id.message_audio_attach_row);
            final LinearLayout messageAudioPlayRow = (LinearLayout) findViewById(R.id.message_audio_play_row);

            // Tapping the attach row swaps it for the play row and calls playRecording, which on
            // the first tap only starts loading.
            messageAudioAttachRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageAudioPlayRow.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    playRecording();
                }
            });

            startButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageAudioPlayRow.setVisibility(View.VISIBLE);
                    messageAudioAttachRow.setVisibility(View.GONE);
                    playRecording();
                }
            });

            playButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    playRecording();
                }
            });

            // update progress only when user moves the seekbar
            audioSeekbar.setOnSeekBarChangeListener(this);

            isInitialized = true;
        }
    }

    /*
     * If the message has audio, set the total duration and prepare the mediaPlayer.
     */
    protected void loadView() {
        hasAudio = (audioLength > 0);
        if (hasAudio)
        {
            totalDuration = new Double(audioLength).intValue();
            // An already prepared player is kept, so repeated init calls do not reload the audio.
            if (!isMediaPlayerInitialized) {
                openPlayer();
            }
        }
        else {
            totalDuration = 0;
        }
    }

    private Runnable mLoadAudioTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Blocks this worker thread until the download finishes; on interruption or
                // failure no message is sent, so isLoaded stays false and no player is created.
                File f = Api.InboxAudioGet(messageId, new VolleyFuture<File>()).get();
                Message msg = new Message();
                msg.obj = f.getPath();
                audioLoadedHandler.sendMessage(msg);
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    };

    public void openPlayer() {
        if (messageId == MESSAGE_ID_NOT_SET || !hasAudio) {
            PLLog.debug("openPlayer did not create MediaPlayer instance because hasAudio=" + hasAudio + "==0 or MESSAGE_ID_NOT_SET=" + MESSAGE_ID_NOT_SET);
            return;
        }
        // Each call starts a new worker thread and creates audioLoadedHandler on the calling
        // thread's looper, so the MediaPlayer setup in handleMessage runs there.
        loadAudioThread = new HandlerThread("LoadAudioThread");
        loadAudioThread.start(); // spawn a worker thread to load audio
        loadAudioHandler = new Handler(loadAudioThread.getLooper());
        audioLoadedHandler = new Handler()
        {
            @Override
            public void handleMessage(Message mesg) {
                isLoaded = true;
                String fullPath = (String)mesg.obj;
                try {
                    FileInputStream fis = new FileInputStream(fullPath);
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(fis.getFD());
                    // prepare is synchronous, so getDuration below is valid; an IOException leaves
                    // isMediaPlayerInitialized false but isLoaded already true.
                    mediaPlayer.prepare();
                    // listening to media completion
                    mediaPlayer.setOnCompletionListener(MessageAudioPlayer.this);
                    // set the media volume to full
                    mediaPlayer.setVolume(1f, 1f);
                    playerTotalDuration = mediaPlayer.getDuration(); // in milliseconds

                    // initialize seekbar to 0
                    audioSeekbar.setMax(playerTotalDuration);
                    audioDuration.setText(PLUtil.formatTimeString(totalDuration)); // audio length is in seconds
                    audioSeekbar.setProgress(0);

                    isMediaPlayerInitialized = true;

                    messageAudioListener.onMessageAudioLoaded();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // postAtFrontOfQueue puts the download ahead of anything else on the worker thread;
        // mWaitForAudioTask only polls isLoaded and changes no state.
        loadAudioHandler.postAtFrontOfQueue(mLoadAudioTask);
        mediaHandler.post(mWaitForAudioTask); // check if audio loaded in the background
    }

    public void closePlayer() {
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        // After release, isMediaPlayerInitialized is false, so the next playRecording calls
        // openPlayer and downloads the file again.
        if (isMediaPlayerInitialized) {
            mediaPlayer.stop();
            mediaPlayer.release();
            isMediaPlayerInitialized = false;
            isPlaying = false;
        }
    }

    public void playRecording() {
        // Toggles playback: pausing also stops the update loop. Starting an unprepared player only
        // begins loading, so playback needs another call once loading finishes.
        if (isPlaying) {
            isPlaying = false;
            playButton.setImageResource(R.drawable.message_audio_play_button);
            mediaPlayer.pause();
            mediaHandler.removeCallbacks(mUpdateTimeTask);
        } else {
            try {
                if (!isMediaPlayerInitialized) {
                    openPlayer();
                } else {
                    mediaPlayer.start();
                    // isPlaying is set after start, so if start throws, the caught exception
                    // leaves the state as paused.
                    isPlaying = true;
                    playButton.setImageResource(R.drawable.message_audio_pause_button);
                    updateProgressBar();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseRecording() {
        if (isMediaPlayerInitialized && isPlaying) {
            playButton.setImageResource(R.drawable.message_audio_play_button);
            mediaPlayer.pause();
            isPlaying = false;
            mediaHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Updating progress bar
     */
    public void updateProgressBar() {
        mediaHandler.postDelayed(mUpdateTimeTask, updateInMilliseconds);
    }

    /**
     * Updates the remaining time and the seekbar while playing
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (!isMediaPlayerInitialized) return;

            int currentDuration = mediaPlayer.getCurrentPosition();
            // Shows remaining time in whole seconds: 65000 ms total at 20500 ms played gives 44500
            // / 1000 = 44.
            audioDuration.setText(PLUtil.formatTimeString((playerTotalDuration - currentDuration) / 1000));
            audioSeekbar.setProgress(currentDuration);
            // Run again after updateInMilliseconds
            mediaHandler.postDelayed(this, updateInMilliseconds);
        }
    };

    private Runnable mWaitForAudioTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 10 ms until handleMessage sets isLoaded; it only waits and does
            // nothing when loading ends.
            if (!isLoaded) mediaHandler.postDelayed(this, 10);
        }
    };

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mediaHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress handler
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        // Seeking happens only after the drag ends; onProgressChanged is empty, so the label is
        // not updated while dragging.
        if (!isMediaPlayerInitialized) return;
        int seekPosition = seekBar.getProgress();
        audioDuration.setText(PLUtil.formatTimeString((playerTotalDuration - seekPosition) / 1000));
        mediaPlayer.seekTo(seekPosition);
        // The update loop restarts here whether or not audio is playing.
        updateProgressBar();
    }

    /**
     * Callback from MediaPlayer when audio is done playing
     */
    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        mediaHandler.removeCallbacks(mUpdateTimeTask);
        playButton.setImageResource(R.drawable.message_audio_play_button);
        isPlaying = false;
        // Resets the seekbar and shows the full length again; the player stays prepared, so the
        // next playRecording starts it from the beginning.
        audioSeekbar.setProgress(0);
        // audio length is in seconds
        audioDuration.setText(PLUtil.formatTimeString(totalDuration));
    }

    /**
     * Sets id and length, then loadView opens the player when the length is positive and no player
     * is prepared yet.
     */
    public void init(int messageId, double audioLength) {
        this.messageId = messageId;
        this.audioLength = audioLength;

        loadView();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public interface MessageAudioListener {
        void onMessageAudioLoaded();
    }
}
