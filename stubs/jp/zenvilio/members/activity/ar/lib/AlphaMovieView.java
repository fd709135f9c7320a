/*
 * Stand-in for the outside OpenGL alpha-video view this app embeds as
 * jp.zenvilio.members.activity.ar.lib.AlphaMovieView (not served): a TextureView that plays an asset
 * through MediaPlayer, with no shader (frames are shown as they are, nothing is keyed out); only the
 * constructor, listeners and calls this app uses.
 */
package jp.zenvilio.members.activity.ar.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import jp.zenvilio.members.R;

public class AlphaMovieView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "AlphaMovieView";

    public interface OnVideoStartedListener {
        void onVideoStarted();
    }

    public interface OnVideoEndedListener {
        void onVideoEnded();
    }

    /**
     * The layout's keying settings (how close to alphaColor a pixel must be to become transparent,
     * or a shader of its own). Kept as given; this stand-in has no shader to apply them.
     */
    private final float accuracy;
    private final int alphaColor;
    private final String shader;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Surface surface;
    private boolean prepared;
    private boolean paused;
    private boolean looping;
    private OnVideoStartedListener onVideoStartedListener;
    private OnVideoEndedListener onVideoEndedListener;

    public AlphaMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphaMovieView);
        accuracy = a.getFloat(R.styleable.AlphaMovieView_accuracy, 0.95f);
        alphaColor = a.getColor(R.styleable.AlphaMovieView_alphaColor, Color.GREEN);
        shader = a.getString(R.styleable.AlphaMovieView_shader);
        a.recycle();

        // The video is drawn over the camera preview.
        setOpaque(false);
        setSurfaceTextureListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onVideoEndedListener != null) {
                    onVideoEndedListener.onVideoEnded();
                }
            }
        });
    }

    /**
     * Loads the asset (a path under assets/) and prepares it; start() plays it.
     */
    public void setVideoFromAssets(String assetName) {
        prepared = false;
        paused = false;
        mediaPlayer.reset();
        try {
            AssetFileDescriptor fd = getContext().getAssets().openFd(assetName);
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.setLooping(looping);
            mediaPlayer.prepare();
            prepared = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + assetName, e);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        mediaPlayer.setLooping(looping);
    }

    /**
     * Plays the loaded video, or goes on with a paused one. The started listener is told when
     * playback begins, not when a paused video goes on.
     */
    public void start() {
        if (prepared && !mediaPlayer.isPlaying()) {
            boolean resumed = paused;
            paused = false;
            mediaPlayer.start();
            if (!resumed && onVideoStartedListener != null) {
                onVideoStartedListener.onVideoStarted();
            }
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Stops playback; the video must be loaded again to play.
     */
    public void stop() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
            paused = false;
        }
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * To be called from the activity's onResume: the player draws into the view's surface again.
     */
    public void onResume() {
        attachSurface();
    }

    public void setOnVideoStartedListener(OnVideoStartedListener listener) {
        onVideoStartedListener = listener;
    }

    public void setOnVideoEndedListener(OnVideoEndedListener listener) {
        onVideoEndedListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener);
    }

    private void attachSurface() {
        if (surface == null && isAvailable()) {
            surface = new Surface(getSurfaceTexture());
        }
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        attachSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mediaPlayer.release();
    }
}
