package com.symeria.mojocorelib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.s3.S3Server;

@RunWith(RobolectricTestRunner.class)
public class AmazonUtilTest {

    @Test
    public void anObjectPutThroughTheClientIsStoredOnS3() throws Exception {
        S3Server.start();
        Context context = RuntimeEnvironment.getApplication();
        AmazonS3Client client = AmazonUtil.getS3Client(context);
        byte[] audio = "RIFF....WAVEfmt audio of the interview".getBytes(StandardCharsets.US_ASCII);
        File file = File.createTempFile("interview", ".wav");
        Files.write(file.toPath(), audio);
        String key = "audio/" + file.getName();

        assertFalse(client.doesObjectExist(AmazonUtil.sBucketNameTranscode, key));
        client.putObject(new PutObjectRequest(AmazonUtil.sBucketNameTranscode, key, file));

        assertTrue(client.doesObjectExist(AmazonUtil.sBucketNameTranscode, key));
        assertArrayEquals(audio, client.getObject(AmazonUtil.sBucketNameTranscode, key).getObjectContent().readAllBytes());
    }
}
