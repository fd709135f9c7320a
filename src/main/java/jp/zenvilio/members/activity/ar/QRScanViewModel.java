/*
 * Holds the scan-to-video logic behind QRScanActivity and reports its results through four
 * LiveData fields that the activity observes. startScanQR arms one decode; the decoded code goes
 * out through barcodeResult, and the activity passes it back to checkVideoActive. That method
 * looks up a bundled video and checks its active date against the local database, or against the
 * asset data when the database has no entry. Success is published as videoModel and failure as
 * error, with code 100 for an unknown or unreadable code and 101 for one outside its active dates.
 * switchCamera and screenCapture work on the same BarcodeView, and saveARStatus reports playback
 * stages with the current video's name and cid.
 */
package jp.zenvilio.members.activity.ar;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.journeyapps.barcodescanner.camera.PreviewCallback;

import java.util.List;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.ar.lib.AlphaMovieView;
import jp.zenvilio.members.activity.ar.model.ErrorModel;
import jp.zenvilio.members.activity.ar.model.VideoModel;
import jp.zenvilio.members.activity.ar.utils.AssetUtils;
import jp.zenvilio.members.classesArtist.DatabaseHelper;
import jp.zenvilio.members.classesArtist.dao.VideoProfileDao;
import jp.zenvilio.members.classesArtist.entity.VideoProfileEntity;

public class QRScanViewModel extends ViewModel {

    /**
     * Package-private so the activity can observe them; each is set on the main thread with
     * setValue, except the preview error, which uses postValue.
     */
    MutableLiveData<BarcodeResult> barcodeResult = new MutableLiveData<BarcodeResult>();
    MutableLiveData<VideoModel> videoModel = new MutableLiveData<VideoModel>();
    MutableLiveData<Bitmap> screenCaptureImage = new MutableLiveData<Bitmap>();
    MutableLiveData<ErrorModel> error = new MutableLiveData<ErrorModel>();


    /**
     * When no video has been chosen yet, an empty file name and cid are sent with the status, as
     * happens for the OPEN_SCAN call made at start.
     */
    public void saveARStatus(QRScanActivity.ARStatus status) {
        String fileName = "";
        String cid = "";
        if (this.videoModel.getValue() != null) {
            fileName = this.videoModel.getValue().getVideoFileName();
            cid = this.videoModel.getValue().getCid();
        }
        NpfApplication.getInstance().saveARStatus(fileName, status.getValue(),cid);
    }

    public void startScanQR(final Activity activity, BarcodeView barcodeView) {

        // The torch is turned on for any camera other than the front one, including the default of
        // -1, which means the back camera.
        if (barcodeView.getCameraSettings().getRequestedCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            barcodeView.setTorch(true);
        }

        final BeepManager beepManager = new BeepManager(activity);

        // decodeSingle delivers one result and then stops decoding, so each new scan needs another
        // call.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                beepManager.playBeepSoundAndVibrate();
                // A result without text is reported as error 100 instead of being passed on.
                if (result.getText() != null) {
                    barcodeResult.setValue(result);
                } else {
                    error.setValue(new ErrorModel(
                            100,
                            activity.getString(R.string.barcode_error),
                            activity.getString(R.string.barcode_not_found))
                    );
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
                // do nothing
            }
        });

        barcodeView.setFocusable(true);
    }

    public void checkVideoActive(final Activity activity, BarcodeResult result) {
        String videoFileName = result.getText();
        String cid = "";

        // Codes of the form name_cid are split, so abc_42 gives file name abc and cid 42; any
        // other number of parts, such as a_b_c or plain abc, keeps the whole text as the file name
        // with an empty cid.
        String[] qrStr = result.getText().split("_");
        if (qrStr.length == 2) {
            videoFileName = qrStr[0].trim();
            cid = qrStr[1].trim();
        }

        // A null model means that no bundled asset matches the name, which leads to error 100.
        VideoModel model = AssetUtils.getVideoModelFromVideoName(activity, videoFileName);
        if (model != null) {
            DatabaseHelper helper = new DatabaseHelper(NpfApplication.getInstance());
            SQLiteDatabase database = helper.getWritableDatabase();
            VideoProfileDao videoProfileDao = new VideoProfileDao(database);
            // A database profile for the file takes the place of the asset's own dates, and only
            // the first row found is checked.
            List<VideoProfileEntity> videoProfileEntities = videoProfileDao.findAll(videoFileName);
            // The list has already been read, so the database can be closed before the list is
            // used.
            database.close();
            if (videoProfileEntities.size() > 0) {
                if (videoProfileEntities.get(0).checkActiveDate()) {
                    model.setCid(cid);
                    videoModel.setValue(model);
                } else {
                    ErrorModel errorModel = new ErrorModel(
                            101,
                            activity.getString(R.string.barcode_error),
                            activity.getString(R.string.barcode_date_not_active)
                    );
                    error.setValue(errorModel);
                }
            } else {
                // With no database row, the active date is taken from the asset data instead.
                if (AssetUtils.isVideoActiveNowDate(model)) {
                    model.setCid(cid);
                    videoModel.setValue(model);
                } else {
                    ErrorModel errorModel = new ErrorModel(
                            101,
                            activity.getString(R.string.barcode_error),
                            activity.getString(R.string.barcode_date_not_active)
                    );
                    error.setValue(errorModel);
                }
            }
        } else {
            error.setValue(new ErrorModel(
                    100,
                    activity.getString(R.string.barcode_error),
                    activity.getString(R.string.barcode_not_found))
            );
        }
    }

    public void switchCamera(BarcodeView barcodeScannerView) {

        CameraSettings cameraSettings = barcodeScannerView.getCameraSettings();
        // -1: no specific camera requested (back camera is used)
        if (cameraSettings.getRequestedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK
                || cameraSettings.getRequestedCameraId() == OpenCameraInterface.NO_REQUESTED_CAMERA) {
            cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        // Pausing an active preview and then resuming it reopens the camera with the new id.
        if (barcodeScannerView.isPreviewActive()) {
            barcodeScannerView.pause();
        }
        barcodeScannerView.setCameraSettings(cameraSettings);
        barcodeScannerView.resume();

        // The torch comes back only for the back camera while a scan is armed; after a video is
        // chosen focusable is false, so the torch stays off.
        if (barcodeScannerView.isFocusable() && cameraSettings.getRequestedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            barcodeScannerView.setTorch(true);
        } else {
            barcodeScannerView.setTorch(false);
        }
    }

    public void screenCapture(final Activity activity, BarcodeView barcodeView, final AlphaMovieView alphaMovieView) {
        barcodeView.getCameraInstance().requestPreview(new PreviewCallback() {

            @Override
            public void onPreview(final SourceData sourceData) {
                // The crop rectangle uses height then width, and the output bitmap below is built
                // the same way, so 1920 by 1080 preview data gives a 1080 by 1920 image.
                sourceData.setCropRect(new Rect(0, 0, sourceData.getDataHeight(), sourceData.getDataWidth()));
                final Bitmap sourceBitmap = sourceData.getBitmap();
                // The video frame is taken at the preview's size before the switch to the main
                // thread.
                final Bitmap videoBitmap = alphaMovieView.getBitmap(sourceData.getDataWidth(), sourceData.getDataHeight());

                // setValue must be called on the main thread, so the compositing and publishing
                // are moved there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = Bitmap.createBitmap(sourceData.getDataHeight(), sourceData.getDataWidth(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Both layers are scaled into the same rectangle, camera first and video
                        // on top, so the video's transparent parts show the camera image.
                        canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, sourceData.getDataHeight(), sourceData.getDataWidth()), null);
                        canvas.drawBitmap(videoBitmap, null, new Rect(0, 0, sourceData.getDataHeight(), sourceData.getDataWidth()), null);
                        // The source bitmaps are freed once they have been drawn; only the
                        // composite is passed on, and the activity writes it to a file.
                        sourceBitmap.recycle();
                        videoBitmap.recycle();
                        screenCaptureImage.setValue(bitmap);
                    }
                });
            }

            @Override
            public void onPreviewError(Exception e) {
                // Told on the camera's thread: the error reaches the UI thread through postValue.
                error.postValue(new ErrorModel(
                        100,
                        "",
                        e.getLocalizedMessage())
                );
            }
        });
    }
}
