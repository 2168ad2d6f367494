package com.dradania.move.video_editor.video.videoeditor.videocomp;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensor values of a stamp, one a second as Dart sends them, spread to one value a video
 * frame: frameRate values a second, linear between two seconds, and the last value held for one
 * more second so the frame after the end still has a value. Doubles keep epoch milliseconds
 * exact. maxOfTest is the largest value.
 */
public class DummyData {
    public final List<Double> dataList = new ArrayList<>();
    public float maxOfTest;

    public DummyData(List values, int frameRate) {
        int count = values == null ? 0 : values.size();
        for (int i = 0; i < count; i++) {
            double value = ((Number) values.get(i)).doubleValue();
            double next = i + 1 < count ? ((Number) values.get(i + 1)).doubleValue() : value;
            for (int f = 0; f < frameRate; f++) {
                dataList.add(value + (next - value) * f / frameRate);
            }
            maxOfTest = i == 0 ? (float) value : Math.max(maxOfTest, (float) value);
        }
        if (count > 0) {
            double last = ((Number) values.get(count - 1)).doubleValue();
            for (int f = 0; f < frameRate; f++) {
                dataList.add(last);
            }
        }
    }
}
