/*
 * Builds a browse list of names for the folder an FTP client is listing. It counts the slashes in
 * the requested path as a depth, queries a content provider for entries at that depth whose path
 * starts with the requested path, and writes the last name component of each entry, one per line,
 * to browselist.txt in the misc/bluetooth folder of the data directory. Any earlier list is
 * deleted first, so if the query returns null or no rows, the file is left absent.
 */
package com.elberen.bt.service.ftp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BluetoothFTPVisibility {
    private static final boolean DBG = true;
    private static final String TAG = "BluetoothFTPVisibility";
    Context ctx;

    public BluetoothFTPVisibility(Context context) {
        ctx = context;
    }

    public synchronized void CreateVisibleFileList(String filepath) {

        Uri CONTENT_URI = Uri.parse("content://com.sec.android.app.myfiles.provider/bt_visibility");
        Cursor c = null;

        File dest = new File(Environment.getDataDirectory().getPath() + "/misc/bluetooth/","browselist.txt");
        int i;
        int depth = 0; //depth for file search

        Log.d(TAG, "ftpServerMakeVisibleFileList: path: " + filepath);
        if(dest.exists()) {
            dest.delete();
        }
        // For example, "/sdcard/DCIM" has two slashes, so depth is 2 and the filter matches paths
        // that begin with "/sdcard/DCIM".
        for(i=0; i<filepath.length(); i++) {
            if(filepath.charAt(i)=='/') {
                depth++;
            }
        }
        c = ctx.getContentResolver().query(CONTENT_URI, null, "file_depth = ? and path like ?",
                new String[] { String.valueOf(depth), filepath + "%" }, null);

        if(c==null) return;
        if(c.getCount() == 0) {
            c.close();
            return ;
        }
        if(c.moveToFirst()) {
            Log.e(TAG, "ftpServerMakeVisibleFileList: c.getCount(): "+c.getCount());
            String []s=new String[c.getCount()];
            FileWriter writer = null;
            try {
                // Writes append to a freshly created file. An IOException stops the loop and keeps
                // the lines written so far, and the finally block closes both the writer and the
                // cursor.
                dest.createNewFile();
                writer = new FileWriter(dest, true);
                for(i=0; i<c.getCount(); i++) {
                    s[i] = new File(c.getString(c.getColumnIndex("path"))).getName();
                    s[i] = s[i]+"\n";
                    writer.write(s[i], 0, s[i].length());
                    c.moveToNext();
                }
            } catch (IOException e) {
                Log.e(TAG,"File write error."+ e);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if(c != null) {
                        c.close();
                    }
                }catch (IOException e) {
                    Log.e(TAG,"File close error."+ e);
                }
            }
        }else {
            if(c != null) {
                c.close();
            }
        }
    }
}
