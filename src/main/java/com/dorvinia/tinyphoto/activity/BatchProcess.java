/*
 * Holds one batch job: a status, a list of image URI strings with a matching list of boolean
 * flags, and two resize strings. The constructor and setters store the given list objects
 * themselves and the getters return them, so every holder shares one list.
 */
package com.dorvinia.tinyphoto.activity;

import java.util.ArrayList;

public class BatchProcess {

    private ProcessStatus processStatus;
    // Gson stores the batch under these field names.
    ArrayList<String> mUriArr;
    ArrayList<Boolean> mboolean;
    private String resizeProfile;
    private String valueResize;

    /**
     * Reads the mboolean field; nothing here ties its length to the URI list.
     */
    public ArrayList<Boolean> getFlags() {
        return mboolean;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public String getResizeProfile() {
        return resizeProfile;
    }

    public String getValueResize() {
        return valueResize;
    }

    public ArrayList<String> getUris() {
        return mUriArr;
    }

    public void setFlags(ArrayList<Boolean> flags) {
        this.mboolean = flags;
    }

    public void setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public void setResizeProfile(String resizeProfile) {
        this.resizeProfile = resizeProfile;
    }

    public void setValueResize(String valueResize) {
        this.valueResize = valueResize;
    }

    public void setUris(ArrayList<String> uris) {
        this.mUriArr = uris;
    }

    public BatchProcess(ProcessStatus processStatus, ArrayList<String> uris, ArrayList<Boolean> flags, String resizeProfile, String valueResize) {
        this.processStatus = processStatus;
        this.mUriArr = uris;
        this.mboolean = flags;
        this.resizeProfile = resizeProfile;
        this.valueResize = valueResize;
    }

    /**
     * Leaves every field null.
     */
    public BatchProcess() {
    }

    /**
     * Only lists the four states; nothing in this class moves a batch between them.
     */
    public enum ProcessStatus {
        START,RUNNING,COMPLETED,VIEW
    }
}
