/*
 * Static helpers for AR video assets: isVideoExist looks a file name up in the "video" asset
 * folder, readJSONFromAsset loads video/video_data.json as text, getVideoModelFromVideoName parses
 * that text into VideoModel entries and picks one by file name, and isVideoActiveNowDate checks
 * whether the current moment lies between an entry's start and end dates.
 */
package jp.zenvilio.members.activity.ar.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.zenvilio.members.activity.ar.model.VideoModel;

public class AssetUtils {
    public static Boolean isVideoExist(Activity activity, String fileName) {
        try {
            // Names are compared exactly against the folder's entries; a listing that throws is
            // logged and reported as false.
            List<String> videoList = Arrays.asList(Objects.requireNonNull(activity.getResources().getAssets().list("video")));
            return videoList.contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean isVideoActiveNowDate(VideoModel videoModel) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String currentDate = sdf.format(new Date());
        Calendar currentCalendar = DateUtils.toCalendar(currentDate);
        Calendar startCalendar = DateUtils.toCalendar(videoModel.getStartDate());
        Calendar endCalendar = DateUtils.toCalendar(videoModel.getEndDate());
        // Both bounds are exclusive, so a current time equal to the start or the end counts as not
        // active; the current time goes through the same string-to-Calendar conversion as the
        // model's dates.
        return currentCalendar.after(startCalendar) && currentCalendar.before(endCalendar);
    }

    public static VideoModel getVideoModelFromVideoName(Activity activity, String videoFileName) {
        Gson gson = new Gson();
        TypeToken<List<VideoModel>> token = new TypeToken<List<VideoModel>>() {
        };

        // Get the data from the Assets video file
        String jsonData = AssetUtils.readJSONFromAsset(activity);
        // Parse the data to Java objects
        List<VideoModel> videoModels = gson.fromJson(jsonData, token.getType());
        // The JSON file is read and parsed again on every call; with duplicate file names the
        // first entry wins, and null means no entry matched.
        for (VideoModel videoModel : videoModels) {
            if (videoModel.getVideoFileName().equals(videoFileName)) {
                return videoModel;
            }
        }
        return null;
    }

    public static String readJSONFromAsset(Activity activity) {
        String json = null;
        try {
            InputStream is = activity.getAssets().open("video/video_data.json");
            // The buffer is sized from available() and filled by one read call; an IOException
            // gives null instead of text.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
