/*
 * Runs a camera screen that scans a QR code and then plays a transparent video over the live
 * preview. The activity connects lifecycle and UI events to QRScanViewModel and first arms a
 * single scan. From there the model's LiveData fields drive the rest: a decoded code is sent back
 * for checking, a chosen video hides the scan frame and fades in playback, a captured composite
 * bitmap is written to the pictures folder, and an error opens a dialog that arms the scan again.
 * Playback stages are reported through saveARStatus as ARStatus values. Camera permission is
 * requested at creation, and a refusal leads to a dialog that offers the app settings.
 */
package jp.zenvilio.members.activity.ar;

import android.Manifest;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.ar.lib.AlphaMovieView;
import jp.zenvilio.members.activity.ar.model.ErrorModel;
import jp.zenvilio.members.activity.ar.model.VideoModel;
import jp.zenvilio.members.databinding.ActivityQrscanBinding;

public class QRScanActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Playback stages passed to the view model's saveARStatus, which forwards getValue (1, 2 or 3)
     * rather than the enum itself.
     */
    public enum ARStatus {
        OPEN_SCAN(1), // Open Scan
        PLAY_MOVIE(2), // play video
        STOP_MOVIE(3); // stop video

        private final int value;

        ARStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Request code checked in onRequestPermissionsResult so that only the camera request is
     * handled there.
     */
    private static final int REQUEST_CAMERA_PERMISSION_ID = 180;
    private FrameLayout qrFrameView;
    private QRScanViewModel viewModel;

    private ActivityQrscanBinding binding;
    /**
     * Milliseconds between showing the loading dialog and starting the fade-in that begins
     * playback.
     */
    private final int DELAY_PLAY_VIDEO = 2000;
    /**
     * Inner view of decoratedBarcodeView; the view model's scan, camera switch and capture calls
     * all act on it, so initLayout must assign it first.
     */
    private BarcodeView barcodeView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT); //透過

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); //スクリーンショット対策
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //ステータスバー非表示

        viewModel = ViewModelProviders.of(this).get(QRScanViewModel.class);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_qrscan);
        // initLayout must run before subscribeData and startScanQR, because it assigns barcodeView
        // and qrFrameView, which both of them use.
        initLayout();
        subscribeData();
        permissionsRequest();
        // Arms one decode now; the camera preview itself starts when onResume resumes
        // decoratedBarcodeView.
        viewModel.startScanQR(QRScanActivity.this, barcodeView);
        viewModel.saveARStatus(ARStatus.OPEN_SCAN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera preview each time the screen returns; onPause stops it again, so the
        // two calls stay paired.
        binding.decoratedBarcodeView.resume();

        binding.alphaMovieView.onResume();
        // Playback that onPause paused is started again on return.
        if (binding.alphaMovieView.isPaused()) {
            binding.alphaMovieView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.decoratedBarcodeView.pause();

        binding.alphaMovieView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize the layout.
     */
    private void initLayout() {
        qrFrameView = findViewById(R.id.qrFrameView);

        barcodeView = binding.decoratedBarcodeView.getBarcodeView();
        // The library's viewfinder is hidden; qrFrameView serves as the visible scan frame and is
        // hidden when a video is chosen and shown again when an error dialog is closed.
        binding.decoratedBarcodeView.getViewFinder().setVisibility(View.INVISIBLE);

        //動画ループ 無効化
        binding.alphaMovieView.setLooping(false);
        // Stays hidden until fadeIn makes it visible once a video has been chosen.
        binding.alphaMovieView.setVisibility(View.GONE);
    }


    /***
     * Subscribe data from ViewModel
     */
    private void subscribeData() {
        /*barcodeResult*/
        viewModel.barcodeResult.observe(this, new Observer<BarcodeResult>() {
            @Override
            public void onChanged(@Nullable BarcodeResult barcodeResult) {
                // Each decoded code is checked by the view model, which answers through either
                // videoModel or error.
                viewModel.checkVideoActive(QRScanActivity.this, barcodeResult);
            }
        });

        /*videoModel*/
        viewModel.videoModel.observe(this, new Observer<VideoModel>() {
            @Override
            public void onChanged(@Nullable VideoModel videoModel) {
                // Turning the torch off and clearing focusable mark the scan as finished;
                // switchCamera turns the torch back on only while focusable is true.
                barcodeView.setTorch(false);
                barcodeView.setFocusable(false);
                qrFrameView.setVisibility(View.GONE);
                // The model's file name carries the .mp4 extension, and playVideoAlpha adds it
                // back; for example, intro.mp4 becomes intro and then the asset path
                // video/intro.mp4.
                playVideoAlpha(videoModel.getVideoFileName().replace(".mp4", ""));
            }
        });

        /*screenCaptureImage*/
        viewModel.screenCaptureImage.observe(this, new Observer<Bitmap>() {
            @Override
            public void onChanged(@Nullable Bitmap bitmap) {
                // Saved as ImageDownloadService saves images: Pictures/<app name>/<time>.jpg, then
                // registered in the gallery.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
                // Millisecond timestamp names keep two captures taken within the same second from
                // overwriting each other.
                File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg");
                try {
                    dir.mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    // Quality 100 gives the least lossy JPEG; the stream is closed before the
                    // media scan so the gallery sees the finished file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                } catch (IOException e) {
                    // A failed write is only logged; no dialog is shown to the user.
                    Log.e("QRScanActivity", "screen capture not saved.", e);
                }
            }
        });

        /*error*/
        viewModel.error.observe(this, new Observer<ErrorModel>() {
            @Override
            public void onChanged(@Nullable ErrorModel errorModel) {
                showErrorScan(errorModel);
            }
        });
    }

    /**
     * @param v             view
     * @param aniListener   animation listener
     * @return fade-in animation attached to the view
     */
    private AnimationSet fadeIn(View v, Animation.AnimationListener aniListener) {
        // The view is made visible before the animation runs, so the fade starts from alpha 0
        // instead of the view appearing at once.
        v.setVisibility(View.VISIBLE);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(1000);

        final AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        // setAnimation only attaches the set; the caller must call start on the returned set to
        // run it.
        v.setAnimation(animationSet);
        animationSet.setAnimationListener(aniListener);

        return animationSet;
    }

    /**
     * Stops playback and records STOP_MOVIE; saveARStatus reads the current videoModel, so it
     * sends the last chosen file name and cid.
     */
    private void stopVideoAlpha() {
        binding.alphaMovieView.stop();
        viewModel.saveARStatus(ARStatus.STOP_MOVIE);
    }

    /**
     * Plays an asset video in timed steps: a loading dialog appears, after DELAY_PLAY_VIDEO the
     * fade-in starts, the fade's start begins playback, and its end 1000 ms later closes the
     * dialog, about three seconds in all.
     */
    private void playVideoAlpha(String videoFileName) {
        final ProgressDialog dialog = ProgressDialog.show(QRScanActivity.this, "", getString(R.string.barcode_scan_loading), true);

        binding.alphaMovieView.setVideoFromAssets("video/" + videoFileName + ".mp4");
        binding.alphaMovieView.setOnVideoStartedListener(new AlphaMovieView.OnVideoStartedListener() {
            @Override
            public void onVideoStarted() {
                Log.d("","onVideoStarted");
                // PLAY_MOVIE is recorded when the view reports that playback has started, not when
                // start is called.
                viewModel.saveARStatus(ARStatus.PLAY_MOVIE);
            }
        });

        binding.alphaMovieView.setOnVideoEndedListener(new AlphaMovieView.OnVideoEndedListener() {
            @Override
            public void onVideoEnded() {
                // With looping off, returning to frame 0 lets the seek-complete listener below
                // start the player again, so the clip replays and PLAY_MOVIE is recorded again.
                binding.alphaMovieView.seekTo(0);
                Log.d("","onVideoEnded");
            }
        });

        binding.alphaMovieView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.start();
                Log.d("","onVideoStarted");
                viewModel.saveARStatus(ARStatus.PLAY_MOVIE);
            }
        });

        final AnimationSet viewAnimationFadeIn = fadeIn(binding.alphaMovieView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                binding.alphaMovieView.start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The Handler is created on the main thread here, so the delayed start also runs on it, as
        // view animations require.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewAnimationFadeIn.start();
            }
        }, DELAY_PLAY_VIDEO);
    }


    /**
     * show Error Dialog
     *
     * @param error error to show
     */
    private void showErrorScan(final ErrorModel error) {
        // Closing the dialog shows the scan frame again and arms a new decode, since each
        // startScanQR call handles only one code.
        showDialog(
                R.string.barcode_error,
                error.getMessage(),
                R.string.barcode_popup_close_up,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        qrFrameView.setVisibility(View.VISIBLE);
                        viewModel.startScanQR(QRScanActivity.this, barcodeView);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Permissions Request
     */
    private void permissionsRequest() {
        //カメラを利用できるかの権限設定を行います。
        if (ContextCompat.checkSelfPermission(QRScanActivity.this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            //権限設定が出来ていない場合は権限要求のDialogがこれにより表示されます。
            ActivityCompat.requestPermissions(QRScanActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_ID);
        }
    }

    /**
     * 権限要求のDialogでpermissionがNotGrantedだった時の処理
     *
     */
    public void permissionsNotSelected() {
        // A positive press opens this app's settings screen in a new task and closes the activity;
        // any other button asks for the camera permission again.
        showConfirm(R.string.dialog_title_finish_insufficient_privileges_camera,
                R.string.dialog_button_app_settings_open, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            permissionsRequest();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI selects this app's own details page in the settings.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
    }
    /**
     * onRequestPermissionsResult
     *
     * @param requestCode request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION_ID) {
            return;
        }

        // An empty result, which the platform returns when the request is interrupted, is treated
        // as a refusal.
        if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            permissionsNotSelected();
            return;
        }
    }

    /**
     * onClick Control
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        // Buttons are dispatched by view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.switch_camera_btn:
                viewModel.switchCamera(barcodeView);
                break;
            case R.id.take_photo_btn:
                viewModel.screenCapture(QRScanActivity.this, barcodeView, binding.alphaMovieView);
                break;
            case R.id.close_btn:
                // The status is recorded before finish, so STOP_MOVIE is saved even when the user
                // leaves during playback.
                stopVideoAlpha();
                finish();
                break;
        }
    }
}
