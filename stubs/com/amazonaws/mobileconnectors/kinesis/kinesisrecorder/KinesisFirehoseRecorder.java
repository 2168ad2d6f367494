package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

/**
 * Stand-in for the AWS Android SDK's KinesisFirehoseRecorder (aws-android-sdk-kinesis is not
 * served); see AbstractKinesisRecorder.
 */
public class KinesisFirehoseRecorder extends AbstractKinesisRecorder {

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory);
    }
}
