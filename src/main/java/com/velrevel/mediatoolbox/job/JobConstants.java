/*
 * Integer codes for job status, events, job kinds and results. Values are distinct only within
 * each group; STATUS_QUEUED and RESULT_OK are both 1, so compare a code only against its own
 * group.
 */
package com.velrevel.mediatoolbox.job;

public class JobConstants {

    public static int STATUS_QUEUED     = 0x01;
    public static int STATUS_RUNNING    = 0x02;
    public static int STATUS_PAUSED     = 0x03;
    public static int STATUS_DONE       = 0x04;

    public static int EVENT_PROGRESS    = 0x64;
    public static int EVENT_FINISH      = 0x65;

    public static int KIND_COPY         = 0x0B;
    public static int KIND_TRANSCODE    = 0x16;
    public static int KIND_SEGMENT      = 0x21;
    public static int KIND_SCREENSHOT   = 0x2C;

    public static int RESULT_NONE       = 0x00;
    public static int RESULT_OK         = 0x01;
    public static int RESULT_FAILED     = 0x02;
    public static int RESULT_CANCELLED  = 0x03;
}
