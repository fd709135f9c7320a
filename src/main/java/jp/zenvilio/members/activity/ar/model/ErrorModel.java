package jp.zenvilio.members.activity.ar.model;

/**
 * An error of the scan screen: code 100 when no video is found or the code is unreadable, 101 when
 * the video is outside its dates.
 */
public class ErrorModel {

    private final int code;

    private final String title;

    private final String message;

    public ErrorModel(int code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
