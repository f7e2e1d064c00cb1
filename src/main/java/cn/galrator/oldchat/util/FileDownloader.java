/*
 * Downloads a URL into a file on disk using one shared OkHttp client. download enqueues an
 * asynchronous request, and OkHttp's worker thread then creates the target directory and streams
 * the body to a file named after the URL's last path segment. Progress percentages, success and
 * failure are reported through DownloadCallback on that worker thread, not the caller's.
 */
package cn.galrator.oldchat.util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载文件
 */
public class FileDownloader {
    private static FileDownloader downloader;
    /**
     * A single client shares its connection pool and threads among all downloads.
     */
    private final OkHttpClient client = new OkHttpClient();

    private FileDownloader() {

    }

    /**
     * 获取单例
     *
     * @return 返回FileDownloader单例, non-null
     */
    public static FileDownloader getInstance() {
        if (downloader == null) {
            downloader = new FileDownloader();
        }
        return downloader;
    }

    /**
     * Creates a directory named directoryName under directory. The download is later written inside
     * it, under the last path segment of the URL.
     */
    private String createDirectory(File directory, String directoryName) throws IOException {
        File file = new File(directory, directoryName);
        // mkdirs returns false when the directory already exists or cannot be made; createNewFile
        // then does nothing for an existing directory, and the path is returned either way.
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    public String getFileName(String url) {
        // Takes everything after the last slash, including any query string; a URL with no slash
        // is returned whole.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 下载文件
     *
     * @param url 文件的url
     * @param directory 下载到的磁盘目录
     * @param savePath 保存到的子目录
     * @param callback 下载进度回调
     */
    public void download(final String url, final File directory, final String savePath, final DownloadCallback callback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures report onFailure without any progress call.
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                try {
                    // Any exception from here to onSuccess, such as a failed file open, is
                    // reported as onFailure.
                    String saveDir = createDirectory(directory, savePath);
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File saveFile = new File(saveDir, getFileName(url));
                    fos = new FileOutputStream(saveFile);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        // Example: with a total of 4096 and 2048 bytes read so far, progress is
                        // 50. contentLength is -1 when the length is unknown, which makes progress
                        // negative.
                        sum += len;
                        // 计算下载百分比
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中回调进度
                        callback.onProgress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onFailure();
                } finally {
                    // Each stream is closed in its own try so that a failure closing one still
                    // closes the other; close errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * onProgress is called once per buffer read, before the final onSuccess or onFailure.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onProgress(int progress);

        void onFailure();
    }
}
