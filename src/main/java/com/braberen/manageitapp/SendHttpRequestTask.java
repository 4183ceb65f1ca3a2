/*
 * Runs one multipart file upload off the UI thread and reports the outcome to the page through
 * MainActivity. doInBackground drives an HttpClient through connect, file part, form parts, finish
 * and response, and checks for cancellation after each stage. doProgress turns byte counts into
 * progress objects, which onProgressUpdate forwards on the UI thread. onPostExecute maps the
 * response text to a success or error callback, keyed by the ids stored at construction.
 */
package com.braberen.manageitapp;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SendHttpRequestTask extends AsyncTask<String, JSONObject, String> {
    /**
     * Must be a MainActivity at run time, because every UI-thread callback casts it to one.
     */
    Context mContext = null;
    int mCallbackId = 0;
    int mProgressCallbackId = 0;

    SendHttpRequestTask(Context context, int callbackId, int progressCallbackId) {
        mContext = context;
        mCallbackId = callbackId;
        mProgressCallbackId = progressCallbackId;
    }

    @Override
    protected String doInBackground(String... args) {
        String result = null;
        try {
            // Arguments arrive in the order url, file JSON, form JSON, header JSON. A missing
            // argument or malformed JSON throws here, is caught below and yields null, which
            // onPostExecute reports as UPLOAD_FAILED.
            String url = args[0];
            JSONObject fileData = new JSONObject(args[1]);
            JSONObject formData = new JSONObject(args[2]);
            JSONObject headers = new JSONObject(args[3]);
            HttpClient client = new HttpClient(url);

            /*
             * Start connection
             */
            client.connectForMultipart(headers);
            // When cancelled, the task returns whatever abortUpload gives. AsyncTask then calls
            // the empty onCancelled instead of onPostExecute, so the page gets no callback for an
            // aborted upload.
            if (isCancelled()) {
                return client.abortUpload();
            }

            /*
             * Add file part
             */
            client.addFilePart("file", fileData.getString("fileName"), fileData.getString("mimeType"),
                    fileData.getString("filePath"), this);
            if (isCancelled()) {
                return client.abortUpload();
            }

            /*
             * Add the form values
             */
            Iterator<?> keys = formData.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                client.addFormPart(key, formData.getString(key));
            }
            if (isCancelled()) {
                return client.abortUpload();
            }

            client.finishMultipart();
            if (isCancelled()) {
                return client.abortUpload();
            }

            result = client.getResponse();
            if (isCancelled()) {
                return client.abortUpload();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Builds a progress object, for example loaded 2048 and total 8192, and hands it to
     * publishProgress so that onProgressUpdate receives it on the UI thread. JSON errors here are
     * only logged.
     */
    public void doProgress(float current, float size) {
        try {
            JSONObject progress = new JSONObject();
            progress.put("lengthComputable", true);
            progress.put("loaded", current);
            progress.put("total", size);
            publishProgress(progress);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(JSONObject... progress) {
        ((MainActivity) mContext).uploadProgress(progress[0], mProgressCallbackId);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                // The response must parse as a JSON object. A body holding key ok with value 1,
                // for callback id 7, is passed on with callbackId 7 added. Text that is not an
                // object falls to the error callback.
                JSONObject resultObj = new JSONObject(result);
                resultObj.put("callbackId", mCallbackId);
                ((MainActivity) mContext).doJsCallback(resultObj, true);
            } catch (JSONException e) {
                e.printStackTrace();
                ((MainActivity) mContext).doJsErrCallback(mCallbackId, "UPLOAD_FAILED");
            }
        } else {
            ((MainActivity) mContext).doJsErrCallback(mCallbackId, "UPLOAD_FAILED");
        }
    }

    @Override
    protected void onCancelled(String result) {
    }
}
