/*
 * Contract for a video player: start a file, seek, pause, resume, stop, and report the playing
 * state and position.
 */
package com.brivonix.bee.bee.api.view;

import java.io.IOException;

public interface VideoPlayerOperation {
	  void playVideo(String fileName) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException;
	  /**
	   * 调整播放位置
	   */
	  void seekPosition(int proportion);
	  //暂停播放
	  void pausedPlay();
	  
	  //继续播放
	  void resumePlay();
	  
	  //停止方法
	  void stopPlay();

	  boolean isPlaying();

	  int getCurrentPosition();
}
