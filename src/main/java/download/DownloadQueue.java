/*
 * Runs download tasks one after another on its own looper thread. The caller starts the thread;
 * run() then prepares a Looper and creates the Handler that enqueue() posts to. Each posted
 * runnable runs a DownloadTask and then reports to the QueueListener. The counters are changed
 * under this object's monitor.
 */
package download;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

public class DownloadQueue extends Thread
{
    private static final String LOG_TAG = DownloadQueue.class.getSimpleName();
    /**
     * Created in run() on this thread, so it stays null until the thread has started. The
     * no-argument Handler binds to the Looper prepared just before it.
     */
    private Handler handler;
    private int queuedCount;
    private int completedCount;
    private QueueListener listener;

    public DownloadQueue(QueueListener listener)
    {
        this.listener = listener;
    }

    private void notifyCompleted(String outputName, String fileType, String url)
    {
        if (listener != null)
        {
            listener.onTaskCompleted(outputName, fileType, url);
        }
    }

    private void notifyEnded(String outputName, String fileType, boolean hasFinished, String url)
    {
        if (listener != null)
        {
            listener.onTaskEnded(outputName, fileType, hasFinished, url);
        }
    }

    /**
     * A task given while handler is still null is not posted, yet queuedCount still grows. Posted
     * tasks run in order on the looper thread, never in parallel.
     */
    public synchronized void enqueue(final DownloadTask task)
    {
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                        notifyCompleted(task.getOutputName(), task.getFileType(), task.getUrl());
                    } finally {
                        // Takes the same monitor as the synchronized enqueue() and stopQueue(), so
                        // the count changes under the queue's one lock.
                        synchronized (DownloadQueue.this) {
                            completedCount++;
                        }
                        // Runs whether or not the task threw, after completedCount has been
                        // counted.
                        notifyEnded(task.getOutputName(), task.getFileType(), task.isFinished(), task.getUrl());
                    }
                }
            });
        }
        queuedCount++;
    }


    public synchronized void stopQueue()
    {
        Log.v(LOG_TAG, "Queue request stop !");
        try
        {
            if (handler != null)
            {
                // Looper.quit() ends the loop without running tasks still waiting in the queue.
                handler.getLooper().quit();
                Log.v(LOG_TAG, "Quiting looper!");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void run()
    {
        try {
            Looper.prepare();

            handler = new Handler();
            // Blocks here, running posted tasks, until the looper is quit.
            Looper.loop();

            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
            {
                @Override
                public boolean queueIdle()
                {
                    if (handler != null)
                    {
                        handler.getLooper().quitSafely();
                    }
                    return false;
                }
            });

        } catch (Throwable e)
        {
            Log.e(LOG_TAG, "DownloadQueueManager halted due to an error", e);
        }
    }

    public interface QueueListener
    {
        void onTaskEnded(String outputName, String fileType, boolean isFinished, String url);
        void onTaskCompleted(String outputName, String fileType, String url);
    }
}
