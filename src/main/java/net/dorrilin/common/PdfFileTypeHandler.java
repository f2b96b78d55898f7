/*
 * Decides whether a link is a PDF and builds the intent that opens it in an external viewer. A
 * downloaded local copy is preferred: below Android M it is passed as a file Uri, and from M on it
 * goes through a FileProvider with a read grant. Without a local file, the URL itself is opened.
 * When no viewer is available, the URL is shown in CustomLink instead.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfFileTypeHandler extends FileLauncher.FileTypeHandler {

    @Override
    public boolean canHandleContentType(String contentType) {
        return contentType.equalsIgnoreCase("application/pdf");
    }

    @Override
    public boolean canHandleUrl(String urlString) {
        // Matches ".pdf" anywhere in the string, so a URL such as "doc.pdf?v=2" also matches.
        return urlString.contains(".pdf");
    }

    @Override
    public Intent getLaunchIntent(String urlString, File localFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (localFile != null) {
            Uri localUri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                localUri = Uri.fromFile(localFile);
            } else {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Context context = PLApplication.getContext();
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for the app.
                localUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", localFile);
            }
            intent.setDataAndType(localUri, "application/pdf");
        } else {
            // The intent type is fixed to PDF, so viewers are matched on it even when the URL
            // carries no extension.
            intent.setDataAndType(Uri.parse(urlString), "application/pdf");
        }
        return intent;
    }

    @Override
    public void noPotentialActivities(Activity activity, String urlString, File localFile) {
        Intent intent = new Intent(activity, CustomLink.class);
        intent.putExtra("url", urlString);
        intent.putExtra("launchExternalIntent", false);
        activity.startActivity(intent);
    }

    @Override
    public List<ResolveInfo> potentialLaunchActivities() {
        return new ArrayList<>();
    }

    @Override
    public void exceptionLaunchingActivity(Exception e, Activity activity) {
    }

    @Override
    public boolean shouldDownloadFile() {
        return true;
    }
}
