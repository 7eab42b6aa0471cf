/*
 * Realm-persisted state for one media target, keyed by the job ID. MiniBoxJob looks it up by the
 * id field, stores the probe result as JSON together with the validity flag, size, duration and
 * media kind after probing, and stores the screenshot after the download. Because this is a Realm
 * model, changes to a stored instance must happen inside a write transaction, as MiniBoxJob does.
 */
package com.velrevel.mediatoolbox.job;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class MiniTarget extends RealmObject {

    /**
     * Lookups query equalTo on "id" with the job ID, so this must match the job's JOB_ID.
     */
    @PrimaryKey
    private String id; // job ID

    /**
     * fastjson text of the last probe; when it is empty, runDownload probes again.
     */
    private String probeResult;
    private int kindOfJob;
    /**
     * Filled in from the probed stream types by MiniBoxJob.probeUri.
     */
    private int kindOfMedia;


    private String targetUri;
    private String outputUri;
    private String outputUriExt;
    /**
     * False when the last probe reported an error.
     */
    private boolean targetUriValid;
    private boolean outputUriValid;


    private int progress;
    private long size;
    /**
     * Taken from the probe's format data; half of it, truncated, sets the screenshot time.
     */
    private double duration;
    private String ticket;

    private boolean currentJobDone;
    private boolean currentJobPending;


    private boolean selected;
    /**
     * String returned by the screenshot request, stored after the download's re-probe.
     */
    private String screenshot;
    private boolean externalJob;
    private Date updated_at;
    private Date created_at;



    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getKindOfJob() {
        return kindOfJob;
    }

    public void setKindOfJob(int kindOfJob) {
        this.kindOfJob = kindOfJob;
    }

    public int getKindOfMedia() {
        return kindOfMedia;
    }

    public void setKindOfMedia(int kindOfMedia) {
        this.kindOfMedia = kindOfMedia;
    }

    public boolean isExternalJob() {
        return externalJob;
    }

    public void setExternalJob(boolean externalJob) {
        this.externalJob = externalJob;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public String getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(String outputUri) {
        this.outputUri = outputUri;
    }

    public boolean isTargetUriValid() {
        return targetUriValid;
    }

    public void setTargetUriValid(boolean targetUriValid) {
        this.targetUriValid = targetUriValid;
    }

    public boolean isOutputUriValid() {
        return outputUriValid;
    }

    public void setOutputUriValid(boolean outputUriValid) {
        this.outputUriValid = outputUriValid;
    }

    public boolean isCurrentJobDone() {
        return currentJobDone;
    }

    public void setCurrentJobDone(boolean currentJobDone) {
        this.currentJobDone = currentJobDone;
    }

    public String getProbeResult() {
        return probeResult;
    }

    public void setProbeResult(String probeResult) {
        this.probeResult = probeResult;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public String getOutputUriExt() {
        return outputUriExt;
    }

    public void setOutputUriExt(String outputUriExt) {
        this.outputUriExt = outputUriExt;
    }

    /**
     * Returned as stored; MiniBoxJob casts it to int before halving it.
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isCurrentJobPending() {
        return currentJobPending;
    }

    public void setCurrentJobPending(boolean currentJobPending) {
        this.currentJobPending = currentJobPending;
    }

}
