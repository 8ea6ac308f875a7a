/*
 * Uploads a file through one process-wide instance. uploadFile checks that the file exists and
 * then streams the multipart body from a new thread through toUploadFile. Every listener call is
 * posted to the main looper through mainHandler, and since the handler runs posts in order,
 * initUpload always comes before the progress calls and those before the final onUploadDone. A
 * missing listener simply drops the calls.
 */
package com.brivonix.bee.bee.component;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads one file with its text params as multipart/form-data, on a worker thread. The listener
 * is called on the main thread: initUpload(file size), onUploadProcess(bytes sent so far), then
 * onUploadDone(1, response body) on success, or onUploadDone(2, ...) when the file is missing and
 * onUploadDone(3, error) when the request fails.
 */
public class UploadUtil {

    private static final int UPLOAD_DONE = 1;
    private static final int UPLOAD_NO_FILE = 2;
    private static final int UPLOAD_FAILED = 3;

    /**
     * There is only one instance, so every caller shares a single listener slot.
     */
    private static UploadUtil uploadUtil;
    private OnUploadProcessListener onUploadProcessListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnUploadProcessListener {
        void onUploadDone(int responseCode, String message);

        void onUploadProcess(int uploadSize);

        void initUpload(int fileSize);
    }

    private UploadUtil() {
    }

    /**
     * Synchronized, so two threads calling it at once still get the same instance.
     */
    public static synchronized UploadUtil getInstance() {
        if (uploadUtil == null) {
            uploadUtil = new UploadUtil();
        }
        return uploadUtil;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
        this.onUploadProcessListener = onUploadProcessListener;
    }

    public void uploadFile(String filePath, final String fileKey, final String RequestURL,
                           final Map<String, String> param) {
        final File file = new File(filePath);
        // The listener is captured when the upload starts, so a later setOnUploadProcessListener
        // does not redirect an upload that is already running.
        final OnUploadProcessListener listener = onUploadProcessListener;
        if (!file.exists()) {
            // A missing file is reported right away through the handler, and no thread is started.
            sendDone(listener, UPLOAD_NO_FILE, "文件不存在");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = toUploadFile(file, fileKey, RequestURL, param, listener);
                    sendDone(listener, UPLOAD_DONE, body);
                } catch (Exception e) {
                    Log.i("upload", e.toString());
                    sendDone(listener, UPLOAD_FAILED, "上传失败：" + e.getMessage());
                }
            }
        }).start();
    }

    private String toUploadFile(File file, String fileKey, String RequestURL, Map<String, String> param,
                                final OnUploadProcessListener listener) throws Exception {
        // The boundary changes with each call so that it differs between uploads.
        String boundary = "----upload" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                head.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
                        .append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
            }
        }
        // The file part comes after all the text parts, and its header ends with the blank line
        // that comes before the raw bytes.
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(fileKey)
                .append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        final int fileSize = (int) file.length();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.initUpload(fileSize);
                }
            }
        });

        HttpURLConnection conn = (HttpURLConnection) new URL(RequestURL).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The exact length lets the body stream without being buffered. For example, a
            // 200-byte head, a 10000-byte file and a 40-byte tail declare 10240, and writing any
            // other amount makes the connection throw.
            conn.setFixedLengthStreamingMode(headBytes.length + fileSize + tailBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int n;
                int sent = 0;
                // Progress is posted after each chunk of up to 4096 bytes. A 10000-byte file
                // reports 4096, 8192 and then 10000.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                    final int uploadSize = sent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onUploadProcess(uploadSize);
                            }
                        }
                    });
                }
            } finally {
                // The file stream is closed even when a write to the connection fails.
                in.close();
            }
            out.write(tailBytes);
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an exception, which uploadFile reports as code
                // 3 with a message such as HTTP 500.
                throw new Exception("HTTP " + code);
            }
            InputStream result = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = result.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            result.close();
            // The server's reply body, decoded as UTF-8, becomes the message of the final success
            // callback.
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void sendDone(final OnUploadProcessListener listener, final int responseCode, final String message) {
        // Posting keeps onUploadDone on the main thread, whether it is called from the worker
        // thread or from the caller of uploadFile.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUploadDone(responseCode, message);
                }
            }
        });
    }
}
