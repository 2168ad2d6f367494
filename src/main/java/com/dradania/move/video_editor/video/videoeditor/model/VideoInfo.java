package com.dradania.move.video_editor.video.videoeditor.model;

/**
 * Size and rotation (degrees) of the video track being edited.
 */
public class VideoInfo {
    public int rotation;
    public int width;
    public int height;
}
