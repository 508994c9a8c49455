/*
 * Plain holder for an upload response: a task id, an index, the fragment size, the original,
 * thumbnail and high-definition URLs, and a media id. Each field has a getter and a setter with no
 * checks, and stays null or 0 until it is set.
 */
package com.selrovel.protocol.upload;

public class UpResponse {

    private String taskId;

    private int upIdx;

    // 上传分片大小
    private int upFrag;

    // 原始URL
    private String url1;

    // 缩略图URL
    private String url2;

    // 高清图URL
    private String hd;
    
    private String mediaId;
    
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getHd() {
        return hd;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
    
    
}
