/*
 * Prepares a large expansion archive before the host app goes on. If a marker file already exists
 * under the persistent AssetBundles folder, it reports success at once. Otherwise it empties that
 * folder, starts or reconnects to the expansion download service and shows its progress. Once the
 * archive is on disk, either at start or after STATE_COMPLETED, ValidationTask checks the CRC of
 * each entry, then UnzipTask extracts the archive into the persistent path, and the result goes to
 * PlatformMgr through downloadSuccess or downloadFailed. PlatformMgr.Init must have set the
 * persistent path before this activity runs, since both the marker check and extraction build on
 * it.
 */
package com.zalberen.wydzg.dm.obb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.zalberen.wydzg.dm.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implementing IDownloaderClient lets the downloader library's stub deliver the service
 * connection, state changes and progress to this activity.
 */
public class HXDownloaderActivity extends Activity implements IDownloaderClient
{
    private static final String LOG_TAG = "RentaDexSDK";

    private ProgressBar mPB;

    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;

    private View mDashboard;
    private View mCellMessage;

    private Button mWiFiSettingsButton;

    /**
     * Set only in onDestroy; ValidationTask reads it after every chunk it reads and returns early
     * once it is true.
     */
    private boolean mCancelValidation;

    private IStub mDownloaderClientStub;

    /**
     * Last downloader state shown; setState compares against it so the status text is rewritten
     * only when the state actually changes.
     */
    private int mState;
    /**
     * Proxy to the download service, assigned in onServiceConnected; PauseDownload, ResumeDownload
     * and the cellular button call it directly.
     */
    private IDownloaderService mRemoteService;

    /**
     * Both task references are kept so onDestroy, PostDownloadSuccess and PostDownloadFailed can
     * cancel whichever task is still held.
     */
    private AsyncTask<Object, DownloadProgressInfo, Boolean> unzipTask;
    private AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask;
    
    /**
     * Each guard stays true from the moment its dialog is built until one of its buttons is
     * pressed, so repeated state callbacks do not stack dialogs.
     */
    private boolean m_isAlertPauseShow = false;
    private boolean m_isAlertFailShow = false;

    private void setState(int newState)
    {
        if (mState != newState)
        {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Describes the expected expansion file: whether it is the main archive, the version number
     * used to build its file name, and the exact byte size the existence check must match.
     */
    private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * Weight of the newest speed sample in ValidationTask's moving average; with an average of 100
     * bytes/ms and a new sample of 300, the result is 0.005*300 + 0.995*100 = 101.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * The one archive this activity handles: the main expansion file, version 7, whose size must
     * match exactly for it to count as present.
     */
    private static final XAPKFile xAPKS = new XAPKFile(true, 7, 676116413L);

    /**
     * True only when the expansion file named from xAPKS exists with exactly xAPKS.mFileSize
     * bytes.
     */
    boolean expansionFilesDelivered()
    {
        if (!Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this, xAPKS.mIsMain, xAPKS.mFileVersion), xAPKS.mFileSize, false))
            return false;
        return true;
    }
    
    /**
     * Runs the CRC check off the UI thread; when it succeeds, ValidationTask.onPostExecute goes on
     * to unzipFiles.
     */
    void validateXAPKZipFiles()
    {
    	Log.i(LOG_TAG, "validateXAPKZipFiles Start");
        validationTask = new ValidationTask(this);
        validationTask.execute(new Object());
    }
    
    /**
     * The stub created here is connected in onStart and disconnected in onStop, so it must exist
     * before onStart for service callbacks to reach this activity.
     */
    private void initializeDownloadUI()
    {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, HXDownloaderService.class);
        setContentView(R.layout.main);

        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Lets the service use cellular data, hides the prompt, then asks the paused
                // download to continue.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mCellMessage.setVisibility(View.GONE);
                ResumeDownload();
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An existing marker means extraction finished on an earlier run, so the activity reports
        // success and PostDownloadSuccess closes it without building any UI.
        if (isNewestABFileAtPersistentPath() == true)
        {
        	PostDownloadSuccess();
        	return;
        }
        
        // Without the marker, anything left in AssetBundles is removed so extraction later starts
        // from an empty folder.
        clearDirectory(PlatformMgr.getInstance().getExternalFilesPath() + "/AssetBundles");

        initializeDownloadUI();
        

        // A present, correctly sized archive skips the download and goes straight to CRC
        // validation.
        if (expansionFilesDelivered())
        {
            Log.i(LOG_TAG, "Expansion file has already downloaded, validating file through CRC");
        	validateXAPKZipFiles();
        }
        else
        {
        	Log.i(LOG_TAG, "Need download expansion File");
            try
            {
                Intent launchIntent = HXDownloaderActivity.this.getIntent();
                // Intent the download notification uses to reopen this activity; NEW_TASK allows
                // starting it from outside an activity and CLEAR_TOP brings an existing instance
                // forward.
                Intent intentToLaunchThisActivityFromNotification = new Intent(HXDownloaderActivity.this, HXDownloaderActivity.this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Copying the action and categories of the launching intent makes the notification
                // reopen the activity the same way it was first started.
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null)
                {
                    for (String category : launchIntent.getCategories())
                    {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and update its contents.
                PendingIntent pendingIntent = PendingIntent.getActivity(HXDownloaderActivity.this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, HXDownloaderService.class);
                // When the library starts or finds a download, the activity returns and waits;
                // progress then arrives through onDownloadStateChanged and onDownloadProgress.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    initializeDownloadUI();
                    return;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart()
    {
        // The stub is null when onCreate returned through the marker check, so no connection is
        // attempted in that case.
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Called once the stub connects; registering the stub's messenger with the service is what
     * routes state and progress messages back here.
     */
    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Maps each service state to the UI and the next step: active states show the bar, COMPLETED
     * starts validation, cellular-permission pauses show the prompt and pause, failures open the
     * failure dialog, and any other state opens the quit-or-retry dialog.
     */
    public void onDownloadStateChanged(int newState)
    {
        setState(newState);
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_DOWNLOADING:
                showProcessBar(true);
                showCellMessage(false);
                mPB.setIndeterminate(false);
                return;
            case IDownloaderClient.STATE_COMPLETED:
                validateXAPKZipFiles();
                return;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showProcessBar(false);
                showCellMessage(true);
                mPB.setIndeterminate(false);
                // Pausing explicitly keeps the service waiting while the user picks Wi-Fi settings
                // or resuming over cellular.
                PauseDownload();
                return;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                showProcessBar(false);
                showCellMessage(false);
                mPB.setIndeterminate(false);
                onDownloadfailed(getApplication().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
                return;
            default:
                showProcessBar(true);
                showCellMessage(false);
                mPB.setIndeterminate(false);
                onDownloadPause(getApplication().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
                return;
        }
    }
    
    /**
     * Visibility is set only when it differs from the current one; showCellMessage below does the
     * same for the cellular prompt.
     */
    private void showProcessBar(boolean isShow)
    {
    	int visibilityID = isShow == true ? View.VISIBLE:View.GONE;
    	if (mDashboard.getVisibility() != visibilityID)
    	{
    		mDashboard.setVisibility(visibilityID);
        }
    }

    private void showCellMessage(boolean isShow)
    {
    	int visibilityID = isShow == true ? View.VISIBLE:View.GONE;
    	if (mCellMessage.getVisibility() != visibilityID)
    	{
    		mCellMessage.setVisibility(visibilityID);
        }
    }
	
    /**
     * Both byte counts are shifted right by 8, dividing them by 256, so totals above
     * Integer.MAX_VALUE still fit the int ProgressBar: 3,000,000,000 becomes 11,718,750. The
     * percentage uses the unshifted longs, so 1,500,000,000 of 3,000,000,000 shows 50%.
     */
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
    	mPB.setMax((int)(progress.mOverallTotal >> 8));
        mPB.setProgress((int)(progress.mOverallProgress >> 8));
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }
    
    /**
     * Unzip progress counts files rather than bytes, so no shift is needed and the fraction text
     * is blanked; 40 of 160 files shows 25%.
     */
    public void onUnzipProgress(DownloadProgressInfo progress)
    {
    	mPB.setMax((int)progress.mOverallTotal);
        mPB.setProgress((int)progress.mOverallProgress);
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText("");
    }
    
    @Override
    protected void onDestroy()
    {
        // The flag lets the validation loop stop itself at its next chunk, alongside the interrupt
        // that cancel(true) sends to the worker thread.
        this.mCancelValidation = true;
        if (null != unzipTask)
        {
        	Log.i(LOG_TAG, "unzipTask onDestroy");
            unzipTask.cancel(true);
            unzipTask = null;
        }
        if (null != validationTask)
        {
            validationTask.cancel(true);
            validationTask = null;
        }
        super.onDestroy();
    }
    
    /**
     * True only if AssetBundles/IWSMJZ exists under the persistent path; onCreate treats that file
     * as proof that extraction completed. As a side effect, a missing AssetBundles folder is
     * created.
     */
    private boolean isNewestABFileAtPersistentPath()
    {
    	String targetPath = PlatformMgr.getInstance().getExternalFilesPath() + "/AssetBundles";
    	File assetBundlesDir = new File(targetPath);
        if (assetBundlesDir.exists())
        {
        	File abFile = new File(assetBundlesDir + "/IWSMJZ");
        	if (abFile.exists())
        	{
                return true;
            }
        }
        else
        {
        	assetBundlesDir.mkdirs();
        }
        return false;
    }
    
    private void unzipFiles()
    {
        unzipTask = new UnzipTask(this);
        unzipTask.execute(new Object());
    }

    /**
     * Reports success to the PlatformMgr callback, cancels any task still referenced and finishes
     * the activity; reached from the marker check in onCreate and from UnzipTask.onPostExecute.
     */
    private void PostDownloadSuccess()
    {
    	Log.i(LOG_TAG, "PostDownloadSuccess");
        PlatformMgr.getInstance().downloadSuccess();
        if (null != unzipTask)
        {
        	Log.i(LOG_TAG, "unzipTask PostDownloadSuccess");
            unzipTask.cancel(true);
            unzipTask = null;
        }
        
        if (null != validationTask)
        {
        	Log.i(LOG_TAG, "validationTask PostDownloadSuccess");
            validationTask.cancel(true);
            validationTask = null;
        }
        finish();
    }
    
    /**
     * Unlike the success path, this does not finish the activity; it cancels the referenced tasks
     * and then passes the failure to PlatformMgr.
     */
    private void PostDownloadFailed()
    {
        if (null != unzipTask)
        {
        	Log.i(LOG_TAG, "unzipTask PostDownloadFailed");
            unzipTask.cancel(true);
            unzipTask = null;
        }
        
        if (null != validationTask)
        {
        	Log.i(LOG_TAG, "validationTask PostDownloadFailed");
            validationTask.cancel(true);
            validationTask = null;
        }
        PlatformMgr.getInstance().downloadFailed();
    }

    /**
     * Shows one modal dialog with a single confirm button that clears the guard and reports
     * failure; while it is open, later calls return early and their messages are not shown.
     */
    public void onDownloadfailed(String tips)
    {
    	if (m_isAlertFailShow == true)
    	{
            return;
    	}
    	
    	m_isAlertFailShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hx_tips).setMessage(tips);

        builder.setPositiveButton(R.string.hx_confirm, new DialogInterface.OnClickListener()
		{	
		    @Override
			public void onClick(DialogInterface dialog, int which)
		    {
		    	m_isAlertFailShow = false;
                Log.i(LOG_TAG, "onDownloadfailed");
                PostDownloadFailed();
			}
		});
        // Because the dialog cannot be dismissed with back or an outside tap, the guard flag is
        // only cleared through the button.
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Quit reports failure and Retry asks the service to continue; both clear the guard first so a
     * later pause state can open a new dialog.
     */
    private void onDownloadPause(String tips)
    {
    	if (m_isAlertPauseShow == true)
    	{
            return;
    	}
    	
    	m_isAlertPauseShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hx_tips).setMessage(tips);

        builder.setNegativeButton(R.string.hx_quit, new DialogInterface.OnClickListener()
		{	
		    @Override
			public void onClick(DialogInterface dialog, int which)
		    {
		    	m_isAlertPauseShow = false;
                PostDownloadFailed();
			}
		});
        builder.setPositiveButton(R.string.hx_retry, new DialogInterface.OnClickListener()
		{	
		    @Override
			public void onClick(DialogInterface dialog, int which)
		    {
		    	m_isAlertPauseShow = false;
                ResumeDownload();
			}
		});
        builder.setCancelable(false);
        builder.show();
    }

    private void PauseDownload()
    {
        mRemoteService.requestPauseDownload();
    }

    private void ResumeDownload()
    {
        mRemoteService.requestContinueDownload();
    }
    
    /**
     * Deletes everything inside path but keeps path itself; a missing path or a path that is a
     * plain file does nothing.
     */
    private static void clearDirectory(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return;
        }
        if (!file.isDirectory())
        {
            return;
        }
        
        File temp = null;
        for (int i = file.list().length-1; i>=0; --i)
        {
            String tempPath;
            // Avoids a doubled separator when the caller's path already ends with one.
            if (path.endsWith(File.separator))
            {
                tempPath = path + file.list()[i];
            }
            else
            {
                tempPath = path + File.separator + file.list()[i];
            }
            temp = new File(tempPath);
            if (temp.isFile())
            {
                temp.delete();
            }
            if (temp.isDirectory())
            {
                // A directory must be emptied by the recursive call before File.delete can remove
                // it.
                clearDirectory(tempPath);
                temp.delete();
            }
        }
    }

    /**
     * Static nested class holding the activity only through a WeakReference, so the background
     * work has no implicit reference to the outer activity; every callback dereferences it.
     */
    static class ValidationTask extends AsyncTask<Object, DownloadProgressInfo, Boolean>
    {
        private WeakReference<HXDownloaderActivity> weakAty;
        public ValidationTask(HXDownloaderActivity aty)
        {
        	weakAty = new WeakReference<HXDownloaderActivity>(aty);
        }
        
        @Override
        protected void onPreExecute()
        {
            weakAty.get().mDashboard.setVisibility(View.VISIBLE);
            weakAty.get().mCellMessage.setVisibility(View.GONE);
            weakAty.get().mStatusText.setText(R.string.text_verifying_download);
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Existence and size are checked again before opening, so a missing or wrongly sized
            // file counts as a failed validation.
            String fileName = Helpers.getExpansionAPKFileName(weakAty.get(), xAPKS.mIsMain, xAPKS.mFileVersion);
            if (!Helpers.doesFileExist(weakAty.get(), fileName, xAPKS.mFileSize, false))
                return false;
            // Turns the bare expansion file name into its full path on storage.
            fileName = Helpers.generateSaveFileName(weakAty.get(), fileName);
            ZipResourceFile zrf;
            // 512 KiB buffer reused for every chunk of every entry.
            byte[] buf = new byte[1024 * 512];
            try
            {
                zrf = new ZipResourceFile(fileName);
                ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                /**
                 * First calculate the total compressed length
                 */
                long totalCompressedLength = 0;
                for (ZipResourceFile.ZipEntryRO entry : entries)
                {
                    totalCompressedLength += entry.mCompressedLength;
                }
                float averageVerifySpeed = 0;
                long totalBytesRemaining = totalCompressedLength;
                long timeRemaining;
                /**
                 * Then calculate a CRC for every file in the
                 * Zip file, comparing it to what is stored in
                 * the Zip directory. Note that for compressed
                 * Zip files we must extract the contents to do
                 * this comparison.
                 */
                for (ZipResourceFile.ZipEntryRO entry : entries)
                {
                    // Entries whose stored CRC is -1 are not read and count as passing.
                    if (-1 != entry.mCRC32)
                    {
                        long length = entry.mUncompressedLength;
                        CRC32 crc = new CRC32();
                        DataInputStream dis = null;
                        try
                        {
                            // The stream yields uncompressed bytes, which is why the loop counts
                            // down from mUncompressedLength.
                            dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                            long startTime = SystemClock.uptimeMillis();
                            while (length > 0)
                            {
                                // Each read takes the smaller of the remaining length and the
                                // buffer size: 1,200,000 bytes are read as 524,288, 524,288 and
                                // 151,424.
                                int seek = (int) (length > buf.length ? buf.length : length);
                                dis.readFully(buf, 0, seek);
                                crc.update(buf, 0, seek);
                                length -= seek;
                                long currentTime = SystemClock.uptimeMillis();
                                long timePassed = currentTime - startTime;
                                // A chunk read within the same millisecond gives no sample, which
                                // avoids a division by zero.
                                if (timePassed > 0)
                                {
                                    // Speed in bytes per millisecond; the first sample seeds the
                                    // average and later ones are blended with SMOOTHING_FACTOR.
                                    float currentSpeedSample = (float) seek / (float) timePassed;
                                    if (0 != averageVerifySpeed)
                                    {
                                    	averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                    }
                                    else
                                    {
                                    	averageVerifySpeed = currentSpeedSample;
                                    }
                                    // Remaining bytes drop only when a sample is taken, and
                                    // remaining time is those bytes divided by bytes per
                                    // millisecond, so 10,000,000 bytes at 50,000 bytes/ms gives
                                    // 200 ms.
                                    totalBytesRemaining -= seek;
                                    timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                    this.publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
                                }
                                // Resetting the start time after each chunk makes every sample
                                // measure only the latest read.
                                startTime = currentTime;
                                if (weakAty.get().mCancelValidation)
                                {
                                    // Returns true on cancellation; onDestroy also calls
                                    // cancel(true) on this task, and AsyncTask then runs
                                    // onCancelled instead of onPostExecute, so no unzip follows.
                                    return true;
                                }
                            }
                            // A single mismatched entry fails the whole validation immediately.
                            if (crc.getValue() != entry.mCRC32)
                            {
                                Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
                                Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                return false;
                            }
                        }
                        finally
                        {
                            // The finally block closes the entry stream on every exit, including
                            // the early returns inside the loop.
                            if (null != dis)
                            {
                                dis.close();
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(DownloadProgressInfo... values)
        {
        	// Runs on the UI thread and reuses the byte-based download display, including its
        	// shift by 8.
        	weakAty.get().onDownloadProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	// A failed check opens the failure dialog; a passed check shows the completed status
        	// and starts extraction.
        	Log.i(LOG_TAG, "The reslut of crc is " + result);
            if (!result)
            {
                weakAty.get().onDownloadfailed(weakAty.get().getString(R.string.text_validation_failed));
                return;
            }
            weakAty.get().mDashboard.setVisibility(View.VISIBLE);
            weakAty.get().mCellMessage.setVisibility(View.GONE);
            weakAty.get().mStatusText.setText(R.string.text_validation_complete);
            weakAty.get().unzipFiles();
            super.onPostExecute(result);
        }
    }
    
    /**
     * Extracts every entry of the archive under the persistent path with java.util.zip and reports
     * progress once per written file; on an IOException it empties AssetBundles and returns false.
     */
    static class UnzipTask extends AsyncTask<Object, DownloadProgressInfo, Boolean>
    {
        private WeakReference<HXDownloaderActivity> weakAty;
        public UnzipTask(HXDownloaderActivity aty)
        {
        	weakAty = new WeakReference<HXDownloaderActivity>(aty);
        }
        
        @Override
        protected void onPreExecute()
        {
            weakAty.get().mDashboard.setVisibility(View.VISIBLE);
            weakAty.get().mCellMessage.setVisibility(View.GONE);
            weakAty.get().mStatusText.setText(R.string.obb_unzip);
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(Object... params)
        {
            String persistentPath = PlatformMgr.getInstance().getExternalFilesPath();
            Log.i(LOG_TAG, "PersistentPath:" + persistentPath);
        	String fileName = Helpers.getExpansionAPKFileName(weakAty.get(), xAPKS.mIsMain, xAPKS.mFileVersion);
            fileName = Helpers.generateSaveFileName(weakAty.get(), fileName);
            
            ZipFile zipfile = null;
            // 512,000-byte copy buffer shared by all entries.
            byte[] buf = new byte[512 * 1000];
            InputStream zin = null;
            FileOutputStream fout = null;
            String targetName = "";
            long startTime = System.currentTimeMillis();
            long incTime = 0;
            try
            {
            	zipfile = new ZipFile(fileName);
            	// Canonical form makes the ancestor comparison in isInsideDirectory line up with
            	// the canonical target paths, even across ".." segments.
            	File baseDir = new File(persistentPath + "/").getCanonicalFile();
            	long totalFilesNum = zipfile.size();
            	long totalFilesNumCopy = totalFilesNum;
                Enumeration<?> entries = zipfile.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String entryName = entry.getName();
                    zin = zipfile.getInputStream(entry);
                    targetName = persistentPath + "/" + entryName;
                    // Each '*' in an entry name becomes a path separator, so "a*b.bin" is written
                    // to a/b.bin.
                    targetName = targetName.replaceAll("\\*", "/");
                    // Entries whose resolved path falls outside the base directory are logged and
                    // skipped, and their stream is closed first.
                    if (!isInsideDirectory(baseDir, new File(targetName).getCanonicalFile()))
                    {
                        Log.e(LOG_TAG, "Skipping entry outside target directory: " + entryName);
                        zin.close();
                        zin = null;
                        continue;
                    }
                    // Parent folders come from the text before the last '/'; for a directory entry
                    // "dir/" this is ".../dir", so mkdirs creates it and the isDirectory check
                    // below skips writing.
                    String filePath = targetName.substring(0,targetName.lastIndexOf('/'));
                    File dir = new File(filePath);
                    if(!dir.exists())
                    {
                        dir.mkdirs();
                    }
                    File f = new File(targetName);
                    if(f.isDirectory())
                    {
                        zin.close();
                        zin = null;
                        continue;
                    }
                    // An existing file at the target is overwritten.
                    fout = new FileOutputStream(targetName);
                    
                    int num;
                    while((num = zin.read(buf)) > 0)
                    {
                        fout.write(buf, 0, num);
                    }
                    zin.close();
                    zin = null;
                    fout.flush();
                    fout.close();
                    fout = null;
                    // Only written files reduce the counter, so skipped and directory entries
                    // leave the reported count below the total until the final update.
                    totalFilesNumCopy = totalFilesNumCopy - 1;
                    publishProgress(new DownloadProgressInfo(totalFilesNum, totalFilesNum - totalFilesNumCopy, 0, 0));
                    incTime = System.currentTimeMillis();
                }
                // Forces the bar to 100% once every entry has been handled.
                publishProgress(new DownloadProgressInfo(totalFilesNum, totalFilesNum, 0 , 0));
                zipfile.close();
                zipfile = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e(LOG_TAG, "Unzip obb failed");
                // Without the marker the next start unpacks again instead of reporting success.
                clearDirectory(persistentPath + "/AssetBundles");
                return false;
            }
            finally
            {
                // Closing the zip file also closes the entry stream still open in zin.
                try
                {
                    if (null != fout)
                    {
                        fout.close();
                    }
                    if (null != zipfile)
                    {
                        zipfile.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Climbs target's parents and returns true only if baseDir is a strict ancestor: with base
         * /data/x, /data/x/a/b passes through /data/x/a to /data/x and succeeds, while /data/y/b
         * reaches the root and fails. A target equal to baseDir is rejected.
         */
        private static boolean isInsideDirectory(File baseDir, File target)
        {
            File parent = target.getParentFile();
            while (parent != null)
            {
                if (parent.equals(baseDir))
                {
                    return true;
                }
                parent = parent.getParentFile();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(DownloadProgressInfo... values)
        {
        	// Reports the per-file count to the UI thread.
        	weakAty.get().onUnzipProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	// Failure opens the unzip-failed dialog; success reports through PostDownloadSuccess,
        	// which also finishes the activity.
        	Log.i(LOG_TAG, "The reslut of unzip is " + result);
            if (!result)
            {
                weakAty.get().onDownloadfailed(weakAty.get().getString(R.string.obb_unzip_failed));
                return;
            }
            weakAty.get().mDashboard.setVisibility(View.VISIBLE);
            weakAty.get().mCellMessage.setVisibility(View.GONE);
            weakAty.get().PostDownloadSuccess();
            super.onPostExecute(result);
        }
    }
}
