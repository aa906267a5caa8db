/*
 * Forwards each Aria download-task event to the matching package-private method of a Downloader.
 * onTaskFail drops the exception and passes on only the task.
 */
package com.pelrevex.plugin.downloader_pro;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class Downloader$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private Downloader target;

  @Override public void onTaskFail(DownloadTask task, Exception e) {
    target.taskFail(task);
  }

  @Override public void onTaskStart(DownloadTask task) {
    target.taskStart(task);
  }

  @Override public void onTaskStop(DownloadTask task) {
    target.taskStop(task);
  }

  @Override public void onWait(DownloadTask task) {
    target.onWait(task);
  }

  @Override public void onTaskRunning(DownloadTask task) {
    target.taskRunning(task);
  }

  @Override public void onPre(DownloadTask task) {
    target.onPre(task);
  }

  @Override public void onTaskComplete(DownloadTask task) {
    target.taskComplete(task);
  }

  @Override public void onTaskResume(DownloadTask task) {
    target.taskResume(task);
  }

  /**
   * The object passed here must be a Downloader, or the cast throws. An event that arrives before
   * this call would find target still null.
   */
  @Override public void setListener(Object obj) {
    this.target = (Downloader) obj;
  }
}
