/*
 * Mutable bag of per-upload options passed into Uploader.uploadFile, holding credentials, file
 * path, upload identifiers, boolean flags and free-form string parameters. The V2 path in Uploader
 * reads the file path and isWebpToJpg directly, then passes the whole object to
 * UpFileItem.loadFromExtra. Apart from the parameter map, every member is a plain getter or setter
 * with no validation, so null paths and zero numbers are stored as given.
 */
package com.selrovel.protocol.upload;

import java.util.HashMap;
import java.util.Map;

public class UploaderExtra {
    private String userAgent;
    private String token;
    private String filePath;
    private String upId;
    private int upIdx;
    private int upFrag;
    private long uip;
    private String mimeType;
    /**
     * Every flag defaults to false except isWebpToJpg, so WebP-to-JPEG conversion stays on unless
     * a caller turns it off.
     */
    private boolean isPrivate = false;
    private boolean isAvatar = false;
    private boolean isHd = false;
    private boolean isMediaId = false;
    private boolean isWebpToJpg = true;
    /**
     * Created eagerly, so putParameter and getParameters never see a null map on a fresh instance.
     */
    private Map<String,String> paras = new HashMap<String, String>();
    private long pointsSet;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUpId() {
        return upId;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public int getUpIdx() {
        return upIdx;
    }

    public void setUpIdx(int upIdx) {
        this.upIdx = upIdx;
    }

    public int getUpFrag() {
        return upFrag;
    }

    public void setUpFrag(int upFrag) {
        this.upFrag = upFrag;
    }

    public long getUip() {
        return uip;
    }

    public void setUip(long uip) {
        this.uip = uip;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isAvatar() {
        return isAvatar;
    }

    public void setAvatar(boolean avatar) {
        isAvatar = avatar;
    }

    public boolean isHd() {
        return isHd;
    }

    public void setHd(boolean hd) {
        isHd = hd;
    }

    public boolean isMediaId() {
        return isMediaId;
    }

    public void setMediaId(boolean mediaId) {
        isMediaId = mediaId;
    }

    public boolean isWebpToJpg() {
        return isWebpToJpg;
    }

    public void setWebpToJpg(boolean webpToJpg) {
        isWebpToJpg = webpToJpg;
    }

    /**
     * Follows Map.put: a duplicate key overwrites the old value, and the previous value (or null)
     * is returned.
     */
    public String putParameter(String key, String value){
        return paras.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so callers' changes are visible to this object and
     * vice versa.
     */
    public Map<String,String> getParameters(){
        return paras;
    }

    public long getPointsSet() {
        return pointsSet;
    }

    public void setPointsSet(long pointsSet) {
        this.pointsSet = pointsSet;
    }

    /**
     * The output does not include isWebpToJpg or pointsSet, and the isMediaId entry has no '='
     * between name and value.
     */
    @Override
    public String toString() {
        return "UploaderExtra{" +
                "userAgent='" + userAgent + '\'' +
                ", token='" + token + '\'' +
                ", filePath='" + filePath + '\'' +
                ", upId='" + upId + '\'' +
                ", upIdx=" + upIdx +
                ", upFrag=" + upFrag +
                ", uip=" + uip +
                ", mimeType='" + mimeType + '\'' +
                ", isPrivate=" + isPrivate +
                ", isAvatar=" + isAvatar +
                ", isHd=" + isHd +
                ", isMediaId" + isMediaId +
                ", paras=" + paras +
                '}';
    }
}
