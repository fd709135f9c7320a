/*
 * A plain holder of one whitelist row, with paired accessors that store and return values without
 * any check.
 */
package jp.zenvilio.members.classesArtist.entity;

/**
 * whitelistとDB Entity
 */

public class WhiteListEntity {

    /**
     * ID
     */
    private int mId;

    /**
     * URL(正規表現)
     */
    private String mUrl;

    /**
     * 種類(1:アーティストサイト 3:外部サイト 4:Facebookログイン完了 5:ヒストリーに残さない)
     */
    private int mType;

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Any int is accepted here; the codes listed on the field are not checked.
     */
    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

}
