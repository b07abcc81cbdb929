/*
 * Lets a caller get a request for an id and pass it to MxTaskManager.executeTask.
 */
package com.mx.braretro;

import android.content.Context;
import android.os.Handler;

/**
 * Makes the task for a task id, or null for an id it does not know.
 */
public interface TaskBuilder {
    MxAsyncTaskRequest createTask(Context context, Handler h, int taskId);
}
