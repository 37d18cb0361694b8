/*
 * Carries the outcome of one batch run: an overall result flag, the success, failure and total
 * counts, and the succeeded and failed entries either as two file names or as two string lists.
 * AimApiSender.executeAimAbilitySmall returns this type. Which pair is filled depends on the
 * constructor used, and the other pair stays null.
 */
package com.app.aim.entity;

import java.util.List;

public class ResultMsg {

    /**
     * Values for result; the field is a plain String and setResult accepts any text, so compare
     * against these constants.
     */
    public final static String SUCCESS = "success";
    public final static String FAIL = "fail";

    private String result;
    /**
     * Counts are stored as long, and nothing checks that successCount plus failCount equals
     * totalCount.
     */
    private long successCount;
    private long failCount;
    private String successFile;
    private String failFile;
    private long totalCount;
    private List<String> successList;
    private List<String> failList;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getSuccessFile() {
        return successFile;
    }

    public void setSuccessFile(String successFile) {
        this.successFile = successFile;
    }

    public String getFailFile() {
        return failFile;
    }

    public void setFailFile(String failFile) {
        this.failFile = failFile;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<String> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    /**
     * File-based form; successList and failList stay null.
     */
    public ResultMsg(String result,long successCount, long failCount, String successFile, String failFile, long totalCount) {
        this.successCount = successCount;
        this.failCount = failCount;
        this.successFile = successFile;
        this.failFile = failFile;
        this.totalCount = totalCount;
        this.result = result;
    }

    /**
     * List-based form with long counts; the list references are stored directly, not copied.
     */
    public ResultMsg(String result,long successCount, long failCount, List<String> successList, List<String> failList, long totalCount) {
        this.result = result;
        this.successCount = successCount;
        this.failCount = failCount;
        this.totalCount = totalCount;
        this.successList = successList;
        this.failList = failList;
    }

    /**
     * Int overload with a different argument order, where each count precedes its list; the ints
     * widen into the long fields. For example, new ResultMsg(SUCCESS, 3, okList, 1, badList, 4)
     * binds here, while (SUCCESS, 3, 1, okList, badList, 4) binds to the long list form.
     */
    public ResultMsg(String result,int successCount, List<String> successList, int failCount, List<String> failList, int totalCount) {
        this.result = result;
        this.successCount = successCount;
        this.failCount = failCount;
        this.totalCount = totalCount;
        this.successList = successList;
        this.failList = failList;
    }

    /**
     * Leaves the counts at 0 and every reference null.
     */
    public ResultMsg() {
    }

    /**
     * Prints the whole lists, so large batches give long output.
     */
    @Override
    public String toString() {
        return "ResultMsg{" +
                "result='" + result + '\'' +
                ", successCount=" + successCount +
                ", failCount=" + failCount +
                ", successFile='" + successFile + '\'' +
                ", failFile='" + failFile + '\'' +
                ", totalCount=" + totalCount +
                ", successList=" + successList +
                ", failList=" + failList +
                '}';
    }
}
