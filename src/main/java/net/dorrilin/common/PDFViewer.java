/*
 * Activity that shows the PDF named by the "url" intent extra in a PDFViewFragment placed in a
 * FrameLayout root. The fragment is attached in onResumeFragments, only while needsInit is set;
 * needsInit starts true. onActivityResult either reloads the existing fragment or flags it for
 * re-creation.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class PDFViewer extends PLActivity
{
    String mUrl;
    private PDFViewFragment pdfViewFragment;
    private boolean needsInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.root);

        setContentView(frameLayout);

        Intent i = getIntent();
        // When the extra is missing, the empty string becomes the fragment's address.
        mUrl = i.hasExtra("url") ? i.getStringExtra("url") : "";

        // The warning only informs the user; the fragment is still created and tries the download.
        if (!PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        initPDFViewFragment();
    }

    private void initPDFViewFragment()
    {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);

        // The instance built here is not attached. onResumeFragments calls this again while
        // needsInit is true and attaches that newer instance instead.
        pdfViewFragment = (PDFViewFragment) Fragment.instantiate(this, PDFViewFragment.class.getName(), args);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled result leaves the current fragment untouched.
        if (resultCode == RESULT_CANCELED)
        {
            return;
        }
        else if (pdfViewFragment == null)
        {
            needsInit = true;
        }
        else
        {
            // Resets the address to mUrl and starts a fresh download through the fragment's load.
            pdfViewFragment.setAddress(mUrl);
            pdfViewFragment.load();
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        if (needsInit)
        {
            // Cleared first, so later resumes do not recreate the fragment unless onActivityResult
            // sets the flag again. replace swaps out whatever fragment is in R.id.root.
            needsInit = false;
            initPDFViewFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root, pdfViewFragment)
                    .commit();
            invalidateOptionsMenu();
        }
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "PDF Viewer";
    }
}
