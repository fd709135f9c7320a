package jp.zenvilio.members.activity.ar.model;

/**
 * One entry of assets/video/video_data.json, filled by Gson from the keys "videoFileName",
 * "startDate" and "endDate" (dates as dd/MM/yyyy HH:mm:ss). cid is not in the file; it is set from
 * the scanned code.
 */
public class VideoModel {

    private String videoFileName;

    private String startDate;

    private String endDate;

    private String cid;

    public String getVideoFileName() {
        return videoFileName;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
