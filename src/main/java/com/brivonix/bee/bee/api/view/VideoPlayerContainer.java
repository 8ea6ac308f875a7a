/*
 * An empty FrameLayout subclass that serves as a named container for a video player's views, and
 * adds no behaviour beyond its two constructors.
 */
package com.brivonix.bee.bee.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 视频播放器的容器视图（播放控制见 VideoPlayerOperation）
 */
public class VideoPlayerContainer extends FrameLayout {

    public VideoPlayerContainer(Context context) {
        super(context);
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
