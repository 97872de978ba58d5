/*
 * Downloads one file over HTTP into saveDirectory/outputName and, for epub files, unpacks it into
 * unzipDirectory and deletes the archive. The caller fills the task through its setters, then
 * run() executes on a worker thread. Progress goes to the ProgressListener, and start, finish and
 * failure go to a MainActivity host, all posted to the UI thread. finished and progress are
 * written by the worker and read later by those posted runnables and by the queue through
 * isFinished().
 */
package download;

import android.app.Activity;

import com.belvimex.ebookreader.Activities.MainActivity;
import com.belvimex.ebookreader.EReaderApplication;
import listener.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable
{
    private static final String LOG_TAG = DownloadTask.class.getSimpleName();
    private String url;
    private int callbackId;
    private String folderName;
    private String outputName;
    private String saveDirectory;
    private String fileType;
    private String layout;
    private int totalFileCount;
    private String bookId;
    private String bookName;
    private int totalFiles;
    private String fileName;
    private int epubType;
    private String epubPath;
    private boolean finished;
    private boolean singleFile;
    private boolean updated;

    private String unzipDirectory;
    private String zipFileName;
    private String unzipPath;
    private String zipPath;
    private String userId;
    /**
     * Holds whole percents from 0 to 100 despite the double type, since run() casts each value to
     * int before storing it.
     */
    private double progress = 0;
    private double lastProgress = 0;
    private Activity activity;
    ProgressListener progressListener;
    private EReaderApplication application;

    /**
     * activity must be non-null: its application is read here and cast to EReaderApplication, and
     * every notification is posted through it.
     */
    public DownloadTask(Activity activity) {
        this.activity = activity;
        application = (EReaderApplication) activity.getApplication();

    }

    /**
     * Posts to the UI thread. Only whole multiples of 10 percent reach the listener, so it sees at
     * most 10 updates per download (10 to 100). callbackId and singleFile are read when the post
     * runs, not when it is made.
     */
    private void notifyProgress(final double progress, final String bookId, final String fileType, final String bookName, final int totalFiles, final String layout, final int totalFileCount, final int epubType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != progressListener && progress % 10 == 0) {
                    DebugLog.log("isUpdate =", updated + "", false);
                    progressListener.onDownloadProgressUpdate(progress, bookId, fileType, bookName, totalFiles, layout, totalFileCount, epubType, callbackId, singleFile);
                }
            }
        });
    }

    // Status codes: 10 started, 20 finished, 40 failed
    private void notifyStatus(int status)
    {
        // Hosts other than MainActivity get no status callbacks. Each runnable reads progress and
        // updated when it runs, so it sees the latest values the worker wrote.
        switch (status)
        {
            // Only reads updated on the UI thread; the result is dropped and MainActivity is not
            // called.
            case 10:
                if (activity!=null && activity instanceof MainActivity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isUpdated();
                        }
                    });
                break;
            case 20:
                if (activity!=null && activity instanceof MainActivity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.log("isUpdate1 = ", updated + "", false);
                            DebugLog.log("isUpdate2 = ", isUpdated() + "", false);
                            ((MainActivity)activity).handleDownloadProgress(progress, bookId, fileType, bookName, totalFiles, layout, totalFileCount, epubType, callbackId, folderName, updated, singleFile);
                        }
                    });
                break;
            case 40:
                if (activity!=null && activity instanceof MainActivity)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)activity).handleDownloadFailure(progress, bookId, fileType, bookName, totalFiles, layout, totalFileCount, epubType, callbackId, singleFile,updated);
                        }
                    });
                break;
        }
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public void setSingleFile(boolean singleFile) {
        this.singleFile = singleFile;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTotalFileCount(int totalFileCount) {
        this.totalFileCount = totalFileCount;
    }

    public void setUnzipDirectory(String unZipDirectory) {
        unzipDirectory = unZipDirectory;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public String getFileType() {
        return fileType;
    }

    public String getUrl() {
        return url;
    }

    public String getOutputName() {
        return outputName;
    }

    /**
     * url, fileType, saveDirectory and outputName must be set first. fileType is dereferenced both
     * in the try and in finally, so a null fileType throws out of run().
     */
    @Override
    public void run() {
        progress = 0;
        lastProgress = 0;

        fileName = DebugLog.getFileName(url);
        try {
            DebugLog.log(LOG_TAG, "TASK IS STARTING ::: " + url, false);
            finished = false;
            notifyStatus(10);
            URL url = new URL(this.url);

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.addRequestProperty("User-Agent", "AcmeBookApp");
            DebugLog.log("HTTP Header = ", httpURLConnection.getRequestProperty("User-Agent"), false);
            if (fileType.equalsIgnoreCase("epub")) {
                DebugLog.log(fileType + " zipLocation = ", fileType, false);
                zipPath = this.saveDirectory + "/" + outputName;
                unzipPath = unzipDirectory;
                zipFileName = fileName;
            }

            // -1 means the server sent no length. The body is read all the same: progress stays 0
            // while it comes and is 100 once all of it is in.
            int fileLength = httpURLConnection.getContentLength();

            DebugLog.log(LOG_TAG + " Download ==", fileName, false);
            // The file at saveDirectory/outputName is created or truncated. An HTTP error status
            // makes getInputStream() throw an IOException, which takes the failure path. Both
            // streams close when the block ends.
            try (InputStream input = new BufferedInputStream(httpURLConnection
                        .getInputStream());
                 OutputStream output = new FileOutputStream(new File(saveDirectory + File.separator + outputName).getAbsolutePath())) {
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    progress = fileLength == -1 ? 0 : (int) (total * 100 / fileLength);

                    output.write(data, 0, count);

                    // Only a changed percent is posted, so many reads within one percent cause a
                    // single post. The listener filters further to multiples of 10.
                    if (progress != lastProgress) {
                        notifyProgress(progress, bookId, fileType, bookName, totalFiles, layout, totalFileCount, epubType);
                    }
                    lastProgress = progress;

                }
                output.flush();

                if (fileLength == -1) {
                    // No progress post is made for this 100; the status 20 runnable reads it from
                    // the field.
                    progress = 100;
                }

                // Set only after every byte was written and flushed.
                finished = true;
            }
        } catch (MalformedURLException e) {
            // On failure, status 40 is sent and then 20 follows from finally, so MainActivity gets
            // handleDownloadFailure and then handleDownloadProgress.
            e.printStackTrace();
            finished = false;
            notifyStatus(40);
        } catch (IOException e) {
            e.printStackTrace();
            finished = false;
            notifyStatus(40);
        } finally {
            // Posted before extraction starts, so MainActivity may handle the finish while the
            // archive is still being unpacked. If the download succeeded and extraction then
            // fails, status 40 is posted after this 20.
            notifyStatus(20);
            if (fileType.equalsIgnoreCase("epub")) {
                ZipExtractor decompress = new ZipExtractor();
                // An extraction error fails a downloaded task (status 40), and the archive is
                // deleted whatever the outcome.
                try {
                    DebugLog.log("downloadLocation = ", this.saveDirectory + "/" + outputName, false);
                    DebugLog.log("unzipLocation = ", unzipDirectory, false);
                    decompress.extract(this.saveDirectory + "/" + outputName, unzipDirectory);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only a download that had succeeded is turned into a failure here, so a
                    // failed download does not get a second 40.
                    if (finished) {
                        finished = false;
                        notifyStatus(40);
                    }

                }
                // Removes a file named after the URL's file name inside unzipDirectory, if one
                // exists, before removing the downloaded archive itself.
                File zipfile = new File(unzipDirectory + "/" + fileName);
                DebugLog.log(LOG_TAG, unzipDirectory + "/" + fileName, false);
                if (zipfile.exists()) {
                    zipfile.delete();
                }

                File mZipFile = new File(saveDirectory, outputName);
                if (mZipFile.isFile()) {
                    mZipFile.delete();
                }
            }
        }
    
    }
    /**
     * True only when the whole body was saved and, for epub, extraction did not throw.
     * DownloadQueue reads it after run() returns.
     */
    public boolean isFinished() {
        return finished;
    }
    public boolean isUpdated() {
        return updated;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCallbackId(int callbackId) {
        this.callbackId = callbackId;
    }

    public void setEpubType(int epubType) {
        this.epubType = epubType;
    }

    public void setEpubPath(String epubPath) {
        this.epubPath = epubPath;
    }

    public void setSaveDirectory(String saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

}
