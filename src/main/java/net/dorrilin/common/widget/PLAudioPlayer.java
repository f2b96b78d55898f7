/*
 * Plays one audio source, either a local file or a remote URI, inside a view flipper that shows a
 * loading, playback, error, no-file or request-load panel. setTarget checks the source's extension
 * and calls setupPlayer, which builds or resets a MediaPlayer and prepares it asynchronously. The
 * MediaPlayer callbacks then move the state on. Every state change goes through setCurrentState,
 * which swaps the shown child, switches the play/pause icon and notifies the listener. A posted
 * runnable moves the seek bar during playback, and the player is released on detach and rebuilt on
 * reattach.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class PLAudioPlayer extends ViewFlipper implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These are child indices for setDisplayedChild, with REQUEST_LOAD = 0, and must match the
     * child order in the plaudioplayer layout. In setCurrentState's switch, case labels such as
     * LOADING are State constants, while the same names passed to setDisplayedChild are these
     * ints.
     */
    private static final int            LOADING     = 1;
    private static final int            PLAYBACK    = 2;
    private static final int            ERROR       = 3;
    private static final int            NO_FILE     = 4;

    /**
     * checkSupported searches all three lists, so an extension listed in any of them passes,
     * compared by exact string equality.
     */
    private static final List<String>   SUPPORTED_FORMATS_ALL =
            Collections.unmodifiableList(PLUtil.newArrayList(new String[]{"3gp", "mp4", "m4a",
                            "mp3", "mid", "xmf", "mxmf", "rtttl",
                            "rtx", "ota", "imy", "ogg", "wav"}));
    private static final List<String>   SUPPORTED_FORMATS_4PLUS =
            Collections.unmodifiableList(PLUtil.newArrayList(new String[]{"mkv", "mka"}));
    private static final List<String>   SUPPORTED_FORMATS_41PLUS =
            Collections.unmodifiableList(PLUtil.newArrayList(new String[]{"aac"}));

    private static final int            REQUEST_LOAD    = 0;
    /**
     * Action for both the content-type broadcast sent by setTarget(Uri) and the registration of
     * MimeTypeCheckReceiver.
     */
    public static final String MIME_CHECK = "MimeCheck";
    private MediaPlayer                 player;
    private PLAudioListener             listener;
    private TextView                    current;
    private TextView                    length;
    private SeekBar seekbar;
    private ImageButton                 internalControl;
    /**
     * setTarget(Uri) clears this; a non-null value lets onAttachedToWindow rebuild a LOCAL player.
     */
    private File                        target;
    /**
     * Read by setupPlayer in STREAM mode and handed to the listener when the request-load button
     * is pressed.
     */
    private Uri _remoteTarget;
    /**
     * LOCAL feeds the player through a file descriptor of target; STREAM hands it _remoteTarget.
     */
    private Mode                        mode    = Mode.LOCAL;
    /**
     * Assigned only in setCurrentState, so it stays in step with the shown child.
     */
    private State                       currentState;
    private Handler handler     = new Handler();
    /**
     * Reposts itself every 25 ms until removed from the handler, so each pause, stop, completion,
     * drag and detach removes it.
     */
    private final Runnable progressUpdate  = new Runnable() {
        @Override
        public void run() {
            if (player != null && seekbar != null) {
                seekbar.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, 25);
            }
        }
    };
    /**
     * Set only when a detach released a live player, so the first attach doesn't prepare a second
     * time.
     */
    private boolean                     everDetached = false;


    /**
     * Mode is read before the source because setTarget(Uri) and setupPlayer branch on it.
     */
    public PLAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        PLLog.debug("PLAudioPlayer","Constructor");
        LayoutInflater inf = LayoutInflater.from(context);
        inf.inflate(R.layout.plaudioplayer, this, true);
        Button requestLoad = (Button) findViewById(R.id.request_load);
        current = (TextView) findViewById(R.id.audio_position);
        length = (TextView) findViewById(R.id.audio_length);
        seekbar = (SeekBar) findViewById(R.id.audio_seekbar);
        internalControl = (ImageButton) findViewById(R.id.audio_control);
        internalControl.setOnClickListener(this);
        // Widens the touch area by row_padding on each side; a hit rect from 100 to 148 with 16 px
        // padding becomes 84 to 164, and touches there go to the button.
        Rect controlArea = new Rect();
        internalControl.getHitRect(controlArea);
        int padding = (int) getResources().getDimension(R.dimen.row_padding);
        controlArea.left -= padding;
        controlArea.right += padding;
        setTouchDelegate(new TouchDelegate(controlArea, internalControl));
        seekbar.setOnSeekBarChangeListener(this);
        requestLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLLog.debug("PLAudioPlayer","Load Requested");
                // Without a listener the click does nothing; otherwise the loading panel shows
                // until the caller supplies a target.
                if (listener != null) {
                    listener.onLoadRequested(_remoteTarget);
                    setCurrentState(State.LOADING);
                }
            }
        });
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PLAudioPlayer);
        if(a.hasValue(R.styleable.PLAudioPlayer_mode)) {
            int modeInt = a.getInt(R.styleable.PLAudioPlayer_mode, 1);

            // An attribute value of 0 selects STREAM; any other value selects LOCAL.
            mode = (modeInt == 0) ? Mode.STREAM : Mode.LOCAL;
        }
        // A file attribute wins over remoteFile; with neither, the no-file panel shows.
        if(a.hasValue(R.styleable.PLAudioPlayer_file)) {
            String file = a.getString(R.styleable.PLAudioPlayer_file);
            setTarget(file);
        }
        else if(a.hasValue(R.styleable.PLAudioPlayer_remoteFile)){
            String file = a.getString(R.styleable.PLAudioPlayer_remoteFile);
            setTarget(Uri.parse(file));
        }
        else{
            setCurrentState(State.NO_FILE);
        }
        useExternalControl(a.getBoolean(R.styleable.PLAudioPlayer_useExternalControl, false));
        a.recycle();
    }


    public PLAudioPlayer(Context context) {
        this(context, null);
    }


    @Override
    protected void onAttachedToWindow() {
        PLLog.debug("PLAudioPlayer","Attached to window");
        // Rebuilds only when there is something to load: any STREAM setup, or a LOCAL file target.
        if (everDetached && (mode == Mode.STREAM || target != null)) {
            setupPlayer();
        }
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        PLLog.debug("PLAudioPlayer","Detached from window");
        // The runnable reads the player, so it is removed before release.
        handler.removeCallbacks(progressUpdate);
        if (player != null) {
            PLLog.debug("PLAudioPlayer","Releasing Player");
            player.release();
            player = null;
            everDetached = true;
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void onClick(View v) {
        // Any state other than PLAYING tries play, which ignores everything but READY and PAUSED.
        if (currentState == State.PLAYING) {
            pause();
        }
        else {
            play();
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the player's position in whole seconds rather than the progress argument; 83500 ms
        // gives 83, shown as 01:23.
        current.setText(DateUtils.formatElapsedTime((player == null) ? 0 : player.getCurrentPosition() / 1000));
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // currentState stays PLAYING here, which is how onStopTrackingTouch knows whether to
        // resume.
        if (player.isPlaying()) player.pause();
        handler.removeCallbacks(progressUpdate);
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek bar max is the duration in ms, so progress is used directly as the seek
        // position.
        player.seekTo(seekBar.getProgress());
        if (isPlaying()) {
            player.start();
            handler.post(progressUpdate);
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        PLLog.debug("PLAudioPlayer","Prepared");
        // A 95000 ms clip gives a bar from 0 to 95000 and a length label of 01:35.
        player.seekTo(0);
        seekbar.setProgress(player.getCurrentPosition());
        seekbar.setMax(player.getDuration());
        length.setText(DateUtils.formatElapsedTime(player.getDuration() / 1000));
        current.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
        setCurrentState(State.READY);
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        PLLog.debug("PLAudioPlayer","Playback complete");
        // The listener is told before the rewind, and entering READY fires onLoadFinished again.
        if (listener != null)
            listener.onPlaybackComplete(this);
        handler.removeCallbacks(progressUpdate);
        player.seekTo(0);
        seekbar.setProgress(0);
        setCurrentState(State.READY);
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
        PLLog.debug("PLAudioPlayer","Error");
        setCurrentState(State.ERROR);
        if (listener != null) listener.onError();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }


    /***
     * The target and remoteTarget are nullified at any point other than here, so you must set a
     * new target every time the player needs reset.
     */
    public void setTarget(File target) {
        this.target = target;
        PLLog.debug("PLAudioPlayer","Set Target: " + this.target);
        if (this.target == null) {
            setCurrentState(State.NO_FILE);
        }
        else {
            // clip.mp3 gives mp3; an unsupported extension shows the error panel without touching
            // the player.
            String ext = MimeTypeMap.getFileExtensionFromUrl(target.getName());
            if (!checkSupported(ext)) {
                setErrorMessage("Unsupported file type");
                setCurrentState(State.ERROR);
                return;
            }
            // A missing file shows the request-load button instead of preparing.
            if (this.target.exists()) {
                setCurrentState(State.LOADING);
                setupPlayer();
            }
            else {
                setCurrentState(State.READY_TO_LOAD);
            }
        }
    }
    /***
     * The target and remoteTarget are nullified at any point other than here, so you must set a
     * new target every time the player needs reset.
     */
    public void setTarget(String target) {
        // A null path clears the target like setTarget((File) null).
        setTarget((target == null) ? null : new File(target));
    }


    public void setTarget(Uri target) {
        PLLog.debug("PLAudioPlayer","Set Uri Target: " + target);
        this._remoteTarget = target;
        this.target = null;
        // A null URI clears both targets but leaves the state and the player unchanged.
        if (target == null)
            return;

        String ext = MimeTypeMap.getFileExtensionFromUrl(target.toString());
        // Without a usable extension, the content type is fetched in the background and checked
        // later by MimeTypeCheckReceiver, which may switch to ERROR after the state set below.
        if(PLUtil.validateString(ext)){
            if(!checkSupported(ext)){
                setErrorMessage("Unsupported file type");
                setCurrentState(State.ERROR);
                return;
            }
        }else{
            PLLog.debug("PLAudioPlayer", "Detecting mimetype");
            PLUtil.registerReceiver(new MimeTypeCheckReceiver(), MIME_CHECK);
            PLUtil.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(_remoteTarget.toString());
                        HttpURLConnection connection=(HttpURLConnection) url.openConnection();
                        if (connection instanceof HttpsURLConnection)
                            connection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
                        connection.connect();
                        String mimeType=connection.getContentType();
                        connection.disconnect();
                        Intent mimeCheck = new Intent(MIME_CHECK);
                        mimeCheck.putExtra("mimeType", mimeType);
                        // The identity hash lets receivers of other players ignore this broadcast.
                        mimeCheck.putExtra("player", System.identityHashCode(PLAudioPlayer.this));
                        PLUtil.sendBroadcast(mimeCheck);
                    }catch (IOException e){
                        // A failed lookup is only logged and nothing is broadcast, so the state
                        // set below stands.
                        PLLog.printStackTrace(e);
                    }
                }
            });

        }
        // LOCAL waits for the request-load button; STREAM starts preparing at once.
        if (mode == Mode.LOCAL) {
            setCurrentState(State.READY_TO_LOAD);
            setErrorMessage("Error loading audio");
        }
        else {
            setErrorMessage("Unable to stream audio");
            setCurrentState(State.LOADING);
            setupPlayer();
        }
    }


    /**
     * Callers must set a data source and prepare afterwards.
     */
    private void initPlayer() {
        PLLog.debug("PLAudioPlayer","Initializing MediaPlayer");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }


    private void setupPlayer() {
        PLLog.debug("PLAudioPlayer","Setup Player");
        // An existing player is reused; if reset throws, it is released and replaced.
        if (player != null) {
            PLLog.debug("PLAudioPlayer","Player already exists. Resetting...");
            try {
                if (player.isPlaying()) player.stop();
                player.reset();
            }
            catch (IllegalStateException e) {
                player.release();
                PLLog.error("PLAudioPlayer","Error resetting audio player. Creating new object.", e);
                initPlayer();
            }
        }
        else initPlayer();
        PLLog.debug("PLAudioPlayer","Preparing");

        try {
            if (mode == Mode.LOCAL) {
                // A missing file throws FileNotFoundException, which ends in onError.
                FileInputStream inputStream = new FileInputStream(target);
                FileDescriptor fd = inputStream.getFD();
                try {
                    player.setDataSource(fd);
                }
                catch (IllegalStateException e) {
                    player.reset();
                    player.setDataSource(fd);
                }
            }
            else {
                try {
                    player.setDataSource(getContext(), _remoteTarget);
                }
                catch (IllegalStateException e) {
                    player.reset();
                    player.setDataSource(getContext(), _remoteTarget);
                }
            }
            // Completion arrives later in onPrepared or onError while the loading panel shows.
            player.prepareAsync();
        }
        catch (IOException e) {
            PLLog.printStackTrace(e);
            // Sends I/O failures down the same path as player errors, so the view shows ERROR and
            // the listener hears of it.
            onError(player, 0, 0);
        }
    }


    public void setListener(PLAudioListener listener) {
        this.listener = listener;
    }


    public void useExternalControl(boolean useExternal) {
        if (useExternal) internalControl.setVisibility(GONE);
    }


    public void play() {
        // After this, the switch finds ERROR and does nothing.
        if (mode == Mode.STREAM && _remoteTarget == null){
            setCurrentState(State.ERROR);
        }
        switch (currentState) {

            case READY:
            case PAUSED:
                player.start();
                handler.post(progressUpdate);
                setCurrentState(State.PLAYING);
                break;

            default:
                break;

        }
    }


    public void pause() {
        if (currentState == State.PLAYING) {
            player.pause();
            handler.removeCallbacks(progressUpdate);
            setCurrentState(State.PAUSED);
        }
    }


    public void stop() {
        if (currentState == State.PLAYING) {
            // A stopped MediaPlayer must be prepared before it can start again, so LOADING shows
            // until onPrepared returns it to READY at 0.
            player.stop();
            player.prepareAsync();
            handler.removeCallbacks(progressUpdate);
            setCurrentState(State.LOADING);
        }

    }


    public void reset() {
        target = null;
        _remoteTarget = null;
        if (player != null) {
            // In ERROR the player is released and dropped, so the next setupPlayer creates a fresh
            // one.
            if (currentState != State.ERROR) {
                player.reset();
            }
            else {
                player.release();
                player = null;
            }
        }
        setCurrentState(State.NO_FILE);
    }


    public boolean isPlaying() {
        // Tracks the view's state, not MediaPlayer.isPlaying, so it stays true during a seek-bar
        // drag.
        return currentState == State.PLAYING;
    }


    public void startLoading() {
        setCurrentState(State.LOADING);
    }


    public State getCurrentState() { return currentState; }


    private void setCurrentState(State state) {
        // The state must not be null, because its name is logged first.
        PLLog.debug("PLAudioPlayer","State = " + state.name());
        currentState = state;
        switch (currentState) {

            case READY:
                // READY rewinds the bar and tells the listener that loading has finished.
                seekbar.setProgress(0);
                internalControl.setImageResource(R.drawable.ic_play);
                setDisplayedChild(PLAYBACK);
                if (listener != null) listener.onLoadFinished();
                break;

            case PAUSED:
                internalControl.setImageResource(R.drawable.ic_play);
                setDisplayedChild(PLAYBACK);
                break;

            case READY_TO_LOAD:
                setDisplayedChild(REQUEST_LOAD);
                break;

            case LOADING:
                setDisplayedChild(LOADING);
                break;

            case PLAYING:
                internalControl.setImageResource(R.drawable.ic_pause);
                setDisplayedChild(PLAYBACK);
                break;

            case ERROR:
                setDisplayedChild(ERROR);
                break;

            case NO_FILE:
                setDisplayedChild(NO_FILE);
                break;

        }

    }


    public void setMode(Mode mode) {
        PLLog.debug("PLAudioPlayer","Mode = " + mode.name());
        // Only the mode and error text change; the player uses the new mode on the next
        // setupPlayer.
        this.mode = mode;
        if (mode == Mode.LOCAL) setErrorMessage("Error loading audio");
        else setErrorMessage("Unable to stream audio");

    }


    private void setErrorMessage(String msg) {
        TextView view = (TextView) findViewById(R.id.error_message);
        view.setText(msg);
    }


    private boolean checkSupported(String ext){
        // Later lists are searched only when earlier ones miss; the result equals a search of
        // their union.
        boolean isSupported = SUPPORTED_FORMATS_ALL.contains(ext);
        if (!isSupported) isSupported = SUPPORTED_FORMATS_4PLUS.contains(ext);
        if (!isSupported) isSupported = SUPPORTED_FORMATS_41PLUS.contains(ext);
        return isSupported;
    }


    /**
     * Automatic flipping is disabled so the shown child changes only through setCurrentState.
     */
    @Override
    public void setFlipInterval(int milliseconds) {
        // NO-OP
    }


    @Override
    public void startFlipping() {
        // NO-OP
    }


    @Override
    public void stopFlipping() {
        // NO-OP

    }


    @Override
    public boolean isAutoStart() {
        return false;
    }


    @Override
    public void setAutoStart(boolean autoStart) {
        // NO-OP
    }


    @Override
    public boolean isFlipping() {
        return false;
    }

    private class MimeTypeCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the action and the identity hash must match, since every player registers for
            // the same action.
            if((intent.getAction()) !=null && intent.getAction().equalsIgnoreCase(MIME_CHECK)
                    && intent.getIntExtra("player", 0) == System.identityHashCode(PLAudioPlayer.this)) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mimeType = intent.getStringExtra("mimeType");
                // The content type is mapped to an extension so the same list check as setTarget
                // applies.
                String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);

                PLLog.debug("PLAudioPlayer", "Extension: " + extension);
                if (checkSupported(extension)) {
                    PLUtil.unregisterReceiver(this);
                } else {
                    setErrorMessage("Unsupported file type");
                    setCurrentState(State.ERROR);
                }
            }
        }
    }

    /**
     * onLoadFinished fires on each entry to READY, and onError after the state becomes ERROR.
     */
    public static interface PLAudioListener {

        public void onLoadRequested(Uri source);

        public void onLoadFinished();

        public void onPlaybackComplete(PLAudioPlayer player);

        public void onError();

    }


    public static enum State {

        READY_TO_LOAD,
        LOADING,
        /**
         * READY, PLAYING and PAUSED share the playback panel; each other state has its own child.
         */
        READY,
        PLAYING,
        PAUSED,
        ERROR,
        NO_FILE

    }


    // Play Modes
    // STREAM: Stream file from a source
    // LOCAL:  Buffer and play a local file
    public static enum Mode {

        STREAM,
        LOCAL

    }

}
