/*
 * Hands content to other apps through the system chooser. ShareLink sends plain text. ShareBase64
 * first decodes the data into a file and turns that file into a content URI from the app's
 * FileProvider. It then grants read access, so the receiving app can open a file it has no path
 * to.
 */
package com.quanetec.prestamistapp2.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Shares what the page hands over: a link as text, or a Base64 file through the app's FileProvider.
 */
public class ShareFunctions {
    private Activity mContext;

    public ShareFunctions(Activity context) {
        this.mContext = context;
    }

    public void ShareLink(String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, link);
        mContext.startActivity(Intent.createChooser(share, "Compartir"));
    }

    /**
     * Writes the decoded data under fileName into the app's external files folder and shares it.
     */
    public void ShareBase64(String base64, String fileName) {
        // An existing file with the same name is overwritten. If writing fails, the error is
        // logged and nothing is shared.
        File file = new File(mContext.getExternalFilesDir(null), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(Base64.decode(base64, Base64.DEFAULT));
            out.close();
        } catch (IOException e) {
            Log.e("ShareBase64", String.valueOf(e.getMessage()));
            return;
        }
        Uri contentUri = FileProvider.getUriForFile(mContext, "com.quanetec.prestamistapp2.provider", file);
        // The type is guessed from the file extension. An unknown extension gives null, and the
        // share then falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type != null ? type : "application/octet-stream");
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(Intent.createChooser(share, fileName));
    }
}
