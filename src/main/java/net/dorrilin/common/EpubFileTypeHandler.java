/*
 * FileLauncher.FileTypeHandler for EPUB documents. It claims the application/epub+zip content type
 * or any URL containing .epub, asks for the file to be downloaded first, and builds a VIEW intent
 * for apps that accept that type. When no app is found, it shows a dialog whose OK button finishes
 * the calling activity.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class EpubFileTypeHandler extends FileLauncher.FileTypeHandler {

    @Override
    public boolean canHandleContentType(String contentType) {
        return contentType.equalsIgnoreCase("application/epub+zip");
    }

    @Override
    public boolean canHandleUrl(String url) {
        // A substring match, so .epub anywhere in the URL counts, including inside a query string.
        return url.contains(".epub");
    }

    @Override
    public boolean shouldDownloadFile() {
        return true;
    }

    @Override
    public void exceptionLaunchingActivity(Exception e, Activity context) {

    }

    @Override
    public void noPotentialActivities(final Activity context, String url, File file) {
        // The dialog is not cancellable, so OK, which closes the activity, is the only way out.
        PLUtil.getAlertDialogBuilder(context).setCancelable(false).setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.").
            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    context.finish();
                }
            }).show();
    }

    @Override
    public List<ResolveInfo> potentialLaunchActivities() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/epub+zip");
        // Asks the package manager, with no flags, which activities accept a VIEW intent of the
        // EPUB type.
        return PLApplication.getContext().getPackageManager().queryIntentActivities(intent, 0);
    }

    @Override
    public Intent getLaunchIntent(String url, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if(file != null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                data = Uri.fromFile(file);
            } else {
                Context context = PLApplication.getContext();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                data = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }
            intent.setDataAndType(data, "application/epub+zip");
        }else {
            // Without a downloaded file, the remote URL itself is handed to the viewer.
            intent.setDataAndType(Uri.parse(url), "application/epub+zip");
        }
        return intent;
    }
}
