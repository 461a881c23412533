/*
 * Lazily creates one set of S3 credentials, one client and one transfer utility, caches them in
 * static fields, and builds public bucket URLs. getTransferUtility depends on getS3Client, which
 * depends on getCredentials. The first getS3Client call also loads both bucket names from string
 * resources, and those fields stay null until then. All values come from the resources of the
 * first context passed in and are kept for the life of the process.
 */
package com.symeria.mojocorelib.util;

import android.content.Context;

import com.symeria.athena.utils.StringUtil;
import com.symeria.mojocorelib.R;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonUtil {

    /**
     * Static caches shared by every caller in the process; each is created on first use and reused
     * after that.
     */
    private static BasicAWSCredentials credentials;
    private static TransferUtility transferUtility;
    private static AmazonS3Client s3Client;
    public static String sBucketNameAssets;
    public static String sBucketNameTranscode;


    private static BasicAWSCredentials getCredentials(Context context) {
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setConnectionTimeout(20 * 1000);

        // Keys come from string resources; once credentials exist, later values are ignored.
        String accessKey = context.getString(R.string.s3_bucket_access_key);
        String secretKey = context.getString(R.string.s3_bucket_secret_key);

        if (credentials == null) {
            credentials = new BasicAWSCredentials(accessKey, secretKey);
        }
        return credentials;
    }

    public static AmazonS3Client getS3Client(Context context) {
        if (sBucketNameTranscode == null)
            sBucketNameTranscode = context.getString(R.string.aws_s3_bucket_transcode);
        if (sBucketNameAssets == null)
            sBucketNameAssets = context.getString(R.string.aws_s3_bucket_assets);
        if (s3Client == null) {
            s3Client = new AmazonS3Client(getCredentials(context));
            s3Client.setEndpoint(context.getString(R.string.s3_endpoint));
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            // The application context is used for both the client and the utility, so the cached
            // instance is built from it rather than from the caller's context, which may be an
            // activity.
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }
        return transferUtility;
    }

    public static String getBytesString(long bytes) {
        return StringUtil.getBytesString(bytes);
    }

    public static String getAwsFileLocation(String bucketName, String key) {
        StringBuilder builder = new StringBuilder(getAwsBucketUrl(bucketName)).append("/").append(key);
        return builder.toString();
    }

    public static String getAwsBucketUrl(String bucketName) {
        StringBuilder builder = new StringBuilder("https://")
                .append("s3")
                .append("-")
                .append(Regions.EU_WEST_1.getName())
                .append(".")
                .append("amazonaws.com")
                .append("/")
                .append(bucketName);
        return builder.toString();
    }
}
