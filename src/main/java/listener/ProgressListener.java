package listener;

/**
 * Hears the progress of one download, in whole multiples of 10 percent.
 */
public interface ProgressListener {
    void onDownloadProgressUpdate(double percentage, String bookId, String type, String bookName, int fileCount, String layOut,
                                  int totalFileCount, int currentFileNo, int callBackId, boolean isFirstSilentTask);
}
