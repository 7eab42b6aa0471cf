/*
 * Static helpers for MiniTarget records in the default Realm, the device's network address, probe
 * JSON, the soft keyboard and first-run setup. Each write helper opens the default Realm and runs
 * a synchronous transaction that looks up the record by id. It changes fields only when the record
 * exists, then closes the Realm. findTarget returns either a managed object or a detached copy,
 * and that choice decides whether its Realm stays open. initConfig creates the working folders,
 * stores their paths in AppSettings and loads the ffmpeg binary, marking setup complete only when
 * loading succeeds.
 */
package com.velrevel.mediatoolbox.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegLoadBinaryResponseHandler;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegNotSupportedException;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegWrapper;

import io.realm.Realm;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

public class MiniUtils {

    /**
     * With detach true, copies the listed fields into a new unmanaged MiniTarget and closes the
     * Realm, so the copy stays usable after the close. With detach false, returns the managed
     * object and leaves its Realm open, because closing it would invalidate that object. Returns
     * null when no record has the id.
     */
    public static MiniTarget findTarget(String id, boolean detach) {

        MiniTarget target = null;
        Realm realm = Realm.getDefaultInstance();
        MiniTarget temp = realm.where(MiniTarget.class)
                .equalTo("id", id).findFirst();
        if (temp != null) {
            if (detach) {
                // Any field added to MiniTarget must also be copied here, or detached copies will
                // lack it.
                target = new MiniTarget();
                target.setId(temp.getId());
                target.setTicket(temp.getTicket());
                target.setSelected(temp.isSelected());
                target.setTargetUri(temp.getTargetUri());
                target.setOutputUri(temp.getOutputUri());
                target.setKindOfJob(temp.getKindOfJob());
                target.setKindOfMedia(temp.getKindOfMedia());
                target.setCurrentJobDone(temp.isCurrentJobDone());
                target.setProbeResult(temp.getProbeResult());
                target.setScreenshot(temp.getScreenshot());
                target.setOutputUriExt(temp.getOutputUriExt());
                target.setDuration(temp.getDuration());
                target.setSize(temp.getSize());
                target.setProgress(temp.getProgress());
                target.setCurrentJobPending(temp.isCurrentJobPending());
                target.setUpdated_at(temp.getUpdated_at());
                target.setCreated_at(temp.getCreated_at());
                realm.close();
            }
            else
            {
                target = temp;
            }
        } else if (detach) {
            realm.close();
        }
        return target;
    }

    public static void updateTicket(final String id, final String ticket) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                MiniTarget target = db.where(MiniTarget.class).equalTo("id", id).findFirst();
                if (target != null) {
                    // A new ticket also clears the done flag and stamps the update time, all in
                    // one transaction.
                    target.setTicket(ticket);
                    target.setCurrentJobDone(false);
                    target.setUpdated_at(new Date());
                }
            }
        });
        realm.close();
    }

    public static void setCurrentJobDone(final String id, final boolean status) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                MiniTarget target = db.where(MiniTarget.class).equalTo("id", id).findFirst();
                if (target != null) {
                    target.setCurrentJobDone(status);
                }
            }
        });
        realm.close();
    }

    public static void setKindOfJob(final String id, final int kindOfJob) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                MiniTarget target = db.where(MiniTarget.class).equalTo("id", id).findFirst();
                if (target != null) {
                    target.setKindOfJob(kindOfJob);
                }
            }
        });
        realm.close();
    }

    public static void setCurrentJobPending(final String id, final boolean status) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                MiniTarget target = db.where(MiniTarget.class).equalTo("id", id).findFirst();
                if (target != null) {
                    target.setCurrentJobPending(status);
                }
            }
        });
        realm.close();
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. Returns null
     * when no such address exists or listing the interfaces fails; IPv6 addresses are skipped.
     */
    public static String getLocalIpAddress() {
        String ip_address = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip_address = inetAddress.getHostAddress();
                        DebugLog.debug("getLocalIpAddress", "IP ADDRESS = " + ip_address);
                        return ip_address;
                    }
                }
            }
        } catch (SocketException ex) {
            DebugLog.debug("getLocalIpAddress", ex.toString());
        }
        return ip_address;
    }

    public static FFmpegProbeResult parseProbeResult(String result) {

        FFmpegProbeResult probeResult = null;
        try {
            // Any parse failure is logged and yields null, so callers must check the result.
            probeResult = com.alibaba.fastjson.JSON.parseObject(result, FFmpegProbeResult.class);
        } catch (Exception ex) {
            DebugLog.debug("miniutils", ex);
        }
        return probeResult;
    }

    public static void setProgress(final String id, final int progress) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                MiniTarget target = db.where(MiniTarget.class).equalTo("id", id).findFirst();
                if (target != null) {
                    target.setProgress(progress);
                }
            }
        });
        realm.close();
    }

    public static String getTicketById(final String id) {
        String ticket = null;
        Realm realm = Realm.getDefaultInstance();
        MiniTarget temp = realm.where(MiniTarget.class).equalTo("id", id).findFirst();
        if (temp != null) {
            // The ticket is read before close, since the managed object cannot be used after its
            // Realm closes.
            ticket = temp.getTicket();
        }
        realm.close();
        return ticket;
    }

    public static void hideKeyboard(Context context) {
        if (context != null) {
            // Only an Activity offers a focused view to take a window token from; other contexts,
            // and an activity with no focused view, do nothing.
            if (context instanceof Activity) {
                View view = ((Activity) context).getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    public static void initConfig(Context context) {

        // Setup is skipped only when the stored marker equals the value that the success callback
        // below writes; any other value runs setup again.
        if (9 == AppSettings
                .getInstance().getInt("setup")) {
            DebugLog.debug(context, "no need to reinit config");
            return;
        } else {
            DebugLog.debug(context, "initconfig for the first time / upgrade");
        }

        File docdir = Environment
                .getExternalStoragePublicDirectory("MiniBox");
        // mkdir creates a single level, so this folder must exist before .cache is made inside it.
        if (!docdir.exists()) {
            docdir.mkdir();
        }

        File cache_dir = new File(
                docdir.getAbsolutePath() + File.separator + ".cache");
        if (!cache_dir.exists()) {
            cache_dir.mkdir();
        }

        // Web and Img are created under the app's internal files directory, not the shared
        // external folder.
        String webFolder = context.getFilesDir().getAbsolutePath() + File.separator + "Web";
        File webDir = new File(webFolder);
        if (!webDir.exists()) {
            webDir.mkdir();
        }

        String imgFolder = context.getFilesDir().getAbsolutePath() + File.separator + "Img";
        File imgDir = new File(imgFolder);
        if (!imgDir.exists()) {
            imgDir.mkdir();
        }

        // Paths are stored on every run, including reruns after a failed binary load.
        AppSettings.getInstance().setString("download_path", docdir.getAbsolutePath());
        AppSettings.getInstance().setString("download_path_external", cache_dir.getAbsolutePath());
        AppSettings.getInstance().setString("web_path", webDir.getAbsolutePath());
        AppSettings.getInstance().setString("img_path", imgDir.getAbsolutePath());

        FFmpegWrapper ffmpegWrapper = FFmpegWrapper.getInstance(context);
        try {
            ffmpegWrapper.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    // The marker is written only here; a failure or FFmpegNotSupportedException
                    // leaves setup to run again on the next call.
                    AppSettings.getInstance().setInt("setup", 9);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException ignored) {
        }

    }
}
