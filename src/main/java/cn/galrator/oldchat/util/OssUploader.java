/*
 * Uploads local files to an object storage bucket through one OSS client, which init has to create
 * before getInstance is used. The client signs requests on the device with a fixed access key pair
 * inside a custom signer provider. upload starts an asynchronous put whose outcome arrives through
 * the caller's callback and the returned task.
 */
package cn.galrator.oldchat.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class OssUploader {
    private static OssUploader instance;
    private OSS oss;

    private OssUploader(Context context) {
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                String accessKeyId = "YOUR_ACCESS_KEY_ID";
                String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
                // Called with each request's string to sign; the result is used as that request's
                // signature.
                return OSSUtils.sign(accessKeyId, accessKeySecret, content);
            }
        };
        // The endpoint can be overridden by the oldchat.oss.endpoint system property, and the
        // application context is passed in place of the given context.
        oss = new OSSClient(context.getApplicationContext(), System.getProperty("oldchat.oss.endpoint", "http://oss-cn-hangzhou.aliyuncs.com"), credentialProvider);
    }

    public static OssUploader getInstance() {
        if (instance == null) {
            throw new RuntimeException("You must call OssUploader.init(context) before you call OssUploader.getInstance()");
        }
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the instance with a new client.
        instance = new OssUploader(context);
    }

    /**
     * key is the object name in the bucket, and the returned task tracks the upload.
     */
    public OSSAsyncTask upload(String key, String uploadFilePath, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        String bucketName = "static-zy-com";
        PutObjectRequest put = new PutObjectRequest(bucketName, key, uploadFilePath);
        return oss.asyncPutObject(put, callback);
    }
}
