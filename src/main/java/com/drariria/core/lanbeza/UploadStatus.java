/*
 * Tracks one upload on top of the core Status: setContentLength stores its argument in size,
 * stamps the start time and sets WORKING, addLength adds to size, and abort sets USERABORT.
 */
package com.drariria.core.lanbeza;

public final class UploadStatus extends com.drariria.core.Status {
    private int contentLength = 0;
    private int size = 0;
    private String taskName = "";
    private long startTime = 0;


    public void setContentLength(int contentLength) {
        this.size = contentLength;
        this.startTime = System.currentTimeMillis();
        setState(WORKING, "上传中...");

    }

    public void abort() {
        this.setState(USERABORT, "用户取消");
    }

    public void addLength(int length) {
        size += length;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
