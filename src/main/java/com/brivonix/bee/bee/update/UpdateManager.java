/*
 * Checks a server for a newer build of the app and installs it. checkUpdate runs checkRunnable on
 * a new thread, which fetches a map from GetLastVersion and compares its version entry with the
 * installed versionCode. The result goes by message to checkHandler, which shows the prompt.
 * Confirming starts downloadRunnable on another thread to save the file from the map's url entry,
 * and downloadHandler then closes the progress dialog and either launches the installer or reports
 * failure. versionMap and apkFile are shared between these threads and handlers.
 */
package com.brivonix.bee.bee.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brivonix.bee.bee.tools.Progressing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 检查软件更新：服务器版本号(version，整数，对应清单的versionCode)比本机新时提示更新，
 * mode为"1"时强制更新（没有"以后再说"），确认后下载apk并交给系统安装
 */
public class UpdateManager {
    private Context mContext;
    private HashMap<String, String> versionMap;
    private File apkFile;
    Progressing dialog;

    /**
     * A Handler built without a looper binds to the thread that creates this manager, so the
     * manager must be created on a looper thread, normally the main one, for the dialogs to be
     * shown there.
     */
    Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            if (rs > 0) {
                showNoticeDialog();
            }
        }
    };

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = 0;
            versionMap = GetLastVersion.pullLastVersion();
            if (versionMap != null) {
                try {
                    // A missing or non-numeric version lands in the catch and leaves rs at 0, so
                    // no prompt appears; server "12" against installed 11 gives rs 1, while "11"
                    // gives 0.
                    int serverVersion = Integer.parseInt(versionMap.get("version").trim());
                    if (serverVersion > getVersionCode()) {
                        rs = 1;
                    }
                } catch (Exception e) {
                    Log.i("update", "版本号无法解析:" + versionMap.get("version"));
                }
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            checkHandler.sendMessage(msg);
        }
    };

    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            // The progress dialog created by the update button is dismissed whatever the outcome.
            dialog.dismiss();
            if (rs > 0) {
                installApk();
            } else {
                Toast.makeText(mContext, "下载更新失败", Toast.LENGTH_LONG).show();
            }
        }
    };

    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = 0;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // App-specific external storage is tried first; getExternalFilesDir returns null
                // when that storage is unavailable, and the internal cache directory is used
                // instead.
                File dir = mContext.getExternalFilesDir(null);
                if (dir == null) {
                    dir = mContext.getCacheDir();
                }
                // The fixed file name means each download overwrites the previous one.
                apkFile = new File(dir, "bee_update.apk");
                HttpURLConnection conn = (HttpURLConnection) new URL(versionMap.get("url")).openConnection();
                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                conn.disconnect();
                // rs becomes 1 only after the whole body has been written; an exception at any
                // earlier step leaves 0, which leads to the failure toast.
                rs = 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (Exception e) {
                }
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            downloadHandler.sendMessage(msg);
        }
    };

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * 检测软件更新（在线程中访问服务器，有新版本时弹出提示）
     */
    public void checkUpdate() {
        new Thread(checkRunnable).start();
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version then counts as
     * newer.
     */
    private int getVersionCode() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String getVersionName() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void showNoticeDialog() {
        // The prompt is dropped when the hosting activity is already finishing.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本");
        builder.setMessage("当前版本：" + getVersionName() + "\n最新版本：" + versionMap.get("name") + "\n是否现在更新？");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                // The progress dialog is kept in a field so downloadHandler can dismiss it when
                // the download ends.
                dialog = new Progressing(mContext, "正在下载新版本...");
                dialog.show();
                new Thread(downloadRunnable).start();
            }
        });
        // Mode "1" forces the update: the dialog cannot be cancelled and has no later button, so
        // only the update button closes it.
        if ("1".equals(versionMap.get("mode"))) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("以后再说", null);
        }
        builder.create().show();
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK is needed because mContext may be a plain context rather than an activity, and
        // starting an activity from one requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
