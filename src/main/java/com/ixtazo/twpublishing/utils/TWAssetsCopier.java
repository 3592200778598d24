/*
 * Copies the bundled DefaultReader asset folder into the HTML5 directory given by
 * TWDownloadFileManager, off the main thread. copyAssets starts an AsyncTask whose background step
 * first deletes the directory from getDefaultReaderDirectory, then walks the asset tree through
 * copyFileOrDir and copyFile. onPostExecute then tells the listener on the main thread. Copy
 * errors are only logged, so onCompleted follows even a partial copy.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple assets copier
 */

public class TWAssetsCopier {

    private static final String TAG = "TWAssetsCopier";
    private final Context mContext;
    /**
     * Optional; when null, completion is simply not reported.
     */
    private onAssetsCopierListener listener;

    public TWAssetsCopier(Context context) {
        this.mContext = context;
    }

    public void setOnAssetsCopierListener(onAssetsCopierListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the DefaultReader assets in the background; the listener hears when it is done.
     */
    public void copyAssets() {
        new CopyAssetsTask().execute();
    }

    /**
     * Children go first because File.delete removes a directory only when it is empty.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    private void copyFileOrDir(String path) {
        Log.e(TAG,"path: " + path);
        AssetManager assetManager = mContext.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);


            // AssetManager.list gives no entries for a plain file, which is how files are told
            // from folders here; an empty asset folder is handled as a file as well.
            if (assets.length == 0) {
                copyFile(path);
            } else {
                // Created before recursing so the children's output files have a parent directory;
                // paths stay asset-relative, e.g. DefaultReader/css/a.css.
                File dir = new File(TWDownloadFileManager.getHtml5TODirectory(mContext), path);
                if (!dir.exists())
                    dir.mkdir();

                for (int i = 0; i < assets.length; ++i)
                    copyFileOrDir(path + "/" + assets[i]);
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    private void copyFile(String filename) {
        Log.e(TAG,"filename: " + filename);
        AssetManager assetManager = mContext.getAssets();


		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			// The target mirrors the asset path under the HTML5 directory.
			String newFileName = TWDownloadFileManager.getHtml5TODirectory(mContext) + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Nulled after a clean close so the finally block does not close the streams a second
			// time.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		}
        catch (Exception e) {
			// Any failure is only logged, and the walk goes on with the next asset.
			Log.e("tag", e.getMessage());
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}

    }

    /**
     * The task below calls onCompleted once the background copy has returned.
     */
    public abstract static class onAssetsCopierListener {
        public abstract void onCompleted();
		public abstract void onApiException(TWApiException exception);
    }

    private class CopyAssetsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... urls) {
            // Clears the previous reader directory before the copy starts.
            File file = TWDownloadFileManager.getDefaultReaderDirectory(mContext);
            if (file.exists()) {
                DeleteRecursive(file);
            }
            copyFileOrDir("DefaultReader");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.e(TAG,"COPY DONE");
            if (listener != null)
                listener.onCompleted();
        }
    }
}
