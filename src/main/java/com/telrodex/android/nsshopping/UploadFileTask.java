/*
 * Uploads one local file to Dropbox off the main thread and reports the outcome to a callback on
 * the main thread. doInBackground hands the path to uploadFile, which sends the file to the
 * account root under its own name, overwriting any existing file, and records any failure in the
 * error field. onPostExecute then passes the result to deliverResult. It calls onSuccess only when
 * there was no error and metadata came back, and onFailure otherwise.
 */
package com.telrodex.android.nsshopping;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//Task to upload a file to Dropbox
class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

  private final com.dropbox.core.v2.DbxClientV2 client;
  private final UploadCallback callback;
  /**
   * Written in the background and read in deliverResult once the upload has finished.
   */
  private Exception error;

  public interface UploadCallback {
    void onSuccess(FileMetadata result);
    void onFailure(Exception e);
  }

  private final Context context;

  UploadFileTask(Context context, com.dropbox.core.v2.DbxClientV2 dbXClient, UploadCallback callback) {

    this.context = context;
    this.client = dbXClient;
    this.callback = callback;
  }

  protected FileMetadata uploadFile(String... params) {
    //get the parameter's value
    String fileName = params[0];
    FileMetadata uploadedFile = null;
    File localFile = new File(fileName);

    if (localFile != null) {

      String remoteFileName = localFile.getName();

      try {
        FileInputStream inputStream = new FileInputStream(localFile);
        try {
        uploadedFile = client.files().uploadBuilder("/"+remoteFileName)
      		    .withMode(WriteMode.OVERWRITE)
      		    .uploadAndFinish(inputStream);
        } finally {
          // Closed in finally so the stream is released even when the upload throws.
          inputStream.close();
        }
      }
      catch (com.dropbox.core.DbxException | IOException e) {
        //save error and return
        error = e;
        Log.v("EVO","errore = "+e);
        return null;
      }
    }

    return uploadedFile;
  }
  
  

  protected void deliverResult(FileMetadata result) {
    super.onPostExecute(result);
    if(error!=null)
    	callback.onFailure(error);
    else
    	{
    	// A null result without a recorded error is still reported as a failure, with a null
    	// exception.
    	if(result==null)
    		callback.onFailure(null);
    	else
    		callback.onSuccess(result);
    	}
  }

  @Override
  protected FileMetadata doInBackground(String... strings) {
    return uploadFile(strings);
  }

  @Override
  protected void onPostExecute(FileMetadata result) {
    deliverResult(result);
  }

}
