package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the AWS Android SDK's Kinesis recorder (aws-android-sdk-kinesis is not served):
 * saveRecord appends each record to a file in the given directory; submitAllRecords sends nothing.
 */
public abstract class AbstractKinesisRecorder {

    private final File mFile;

    protected AbstractKinesisRecorder(File directory) {
        mFile = new File(directory, "kinesis_records.txt");
    }

    public void saveRecord(String record, String streamName) {
        try (FileWriter w = new FileWriter(mFile, true)) {
            w.write(streamName + "\t" + record.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            throw new com.amazonaws.AmazonClientException("saveRecord failed", e);
        }
    }

    public void submitAllRecords() {
        // Nothing is sent: this stand-in has no stream to deliver to.
    }
}
