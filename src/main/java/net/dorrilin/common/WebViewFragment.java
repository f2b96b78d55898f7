/*
 * Hosts a WebView inside a fragment that shows either a URL or an HTML string, and sends dial,
 * mail, intent and certain site links out to other apps. Each navigation the WebView keeps starts
 * a background HEAD request. If the response looks like a PDF, the page is reloaded through an
 * embedded document viewer and isPdf is set, so the "open in" action and console messages can hand
 * the original address to an external PDF viewer. The fields mAddress, mOriginalAddress and
 * mContent are shared by loadWebsite, loadData, onCreate and onCreateView, and setupBrowser must
 * run before any URL load because loadWebsite uses mBrowser directly. mLoading and the refresh
 * item's action view follow page progress from the client callbacks.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment
{
	/**
	 * The URL currently shown; set to null when raw content is loaded, so onCreateView replays
	 * only one of address or content.
	 */
	protected String					mAddress;
	/**
	 * Address before wrapping in the document viewer; this is what PDF viewers and FileLauncher
	 * receive.
	 */
	protected String					mOriginalAddress;
	protected String					oldUrl;
	protected PLWebView					mBrowser;
	protected String					mContent;
	protected MenuItem					mRefreshMenuItem;
	private	  boolean					mShowRefresh;
	protected boolean					mLoading = false;
	/**
	 * Set only by the delayed runnable in PLWebView.invalidate and never reset here, so
	 * reloadIfNotDone stops reloading once any page has settled.
	 */
	protected boolean					mDoneLoading = false;
	/**
	 * One-shot guard so the console handler starts an external PDF viewer at most once per
	 * fragment instance.
	 */
	protected boolean					mNoGooglePDFLoaded = false;
	/**
	 * Lets pause and unpause pair WebView onPause/onResume calls without pausing or resuming
	 * twice.
	 */
	protected boolean					isPaused = false;
	private	  boolean					isPdf;
	
	/**
	 * Matched against the lowercased suffix from the last dot, dot included; for example
	 * "Photo.JPG" gives ".jpg", which matches and skips the HEAD request.
	 */
	private static ArrayList<String> safeExtensions = new ArrayList<String>(){{
		add(".jpg");
		add(".png");
		add(".bmp");
		add(".gif");
		add(".html");
		add(".css");
		add(".txt");
		add(".js");
		add(".zip");
		add(".tar");
		add(".tgz");
		add(".gz");
	}};
	
	/**
	 * Compared with the scheme from Uri.getScheme; a URL with no scheme yields null and is still
	 * checked.
	 */
	private static ArrayList<String> validSchemes = new ArrayList<String>(){{
		add("http");
		add("https");
	}};
	
	public boolean isLoading(){
		return mLoading;
	}
	public boolean isPdf() {
		return isPdf;
	}
	
	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public boolean getDoneLoading(){
		return mDoneLoading;
	}
		
	/**
	 * Content is stored first so onCreateView can load it if the WebView does not exist yet; the
	 * null base URL gives the page no origin.
	 */
	public void loadData(String data)
	{
		mContent = data;
		mAddress = null;
		
		if(mBrowser != null)
			mBrowser.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
	}
	
	/**
	 * The URL doubles as its own original address.
	 */
	public void loadWebsite(String url)
	{
		loadWebsite(url, url);
	}
	
	/**
	 * Requires a non-null url and, for ordinary links, an mBrowser already built by setupBrowser.
	 * Video links go to an ACTION_VIEW intent and the hosting activity is finished, so they never
	 * show here.
	 */
	public void loadWebsite(String url, String originalUrl)
	{
		mContent = null;
		mAddress = url;
		mOriginalAddress = originalUrl;
		
		if(url.contains("youtube.com") || url.contains("youtu.be"))
		{
			PLLog.debug("Loading YouTube video: " + url);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			getActivity().finish();
		}
		else
		{
			PLLog.debug("Loading Url: " + url + ", originalAddress:" + originalUrl);
			mBrowser.loadUrl(url);
		}
	}
	
	/**
	 * Passes both stored addresses, so a PDF wrapped in the viewer keeps its raw original URL when
	 * reloaded.
	 */
	public void reloadIfNotDone()
	{
		if(!mDoneLoading)
			loadWebsite(mAddress, mOriginalAddress);
	}

	public void reload()
	{
	    loadWebsite(mAddress, mOriginalAddress);
    }

	/**
	 * Returns true only when the press was consumed by going back in WebView history; false tells
	 * the caller to do its default back. Index current-1 exists because canGoBack was true, and
	 * the null check skips a WebView that never loaded a page.
	 */
	public boolean onBackPressed()
	{
		 if(mBrowser.getOriginalUrl() != null && mBrowser.canGoBack())
		 {
			 WebBackForwardList history = mBrowser.copyBackForwardList();
			 WebHistoryItem currentItem = history.getCurrentItem();
			 WebHistoryItem previousItem = history.getItemAtIndex(history.getCurrentIndex() - 1);

			 // Going back would land on the same URL, so let the caller handle back instead
			 if(currentItem.getUrl().equals(previousItem.getUrl())) {
				 return false;
			 }
			 else {
				 mBrowser.goBack();
				 return true;
			 }
		 }
		 
		 return false;
	}
	
	/**
	 * Missing "address" or "content" keys keep the current field values; "refresh" defaults to
	 * true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle parameters = getArguments();
		if(parameters != null)
		{
			mAddress = parameters.getString("address", mAddress);
			mContent = parameters.getString("content", mContent);
			mShowRefresh = parameters.getBoolean("refresh", true);
		}
	}
	
	/**
	 * If a load is already running when the menu is built, the spinner is shown at once; otherwise
	 * the client callbacks switch it later.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.webview, menu);
		mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
		
		if(mLoading == true)
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
	}
	
	/**
	 * Builds a new WebView on every call; a stored address wins over stored content, and
	 * loadWebsite(mAddress) resets mOriginalAddress to mAddress.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setupBrowser();
		
		if(mAddress != null)
			loadWebsite(mAddress);
		else if(mContent != null)
			loadData(mContent);
		
		isPaused = false;

		return mBrowser;
	}
	
	public View getFragmentView(){
		return mBrowser;
	}
	
	/**
	 * The "showAsMobile" argument, when true, turns off overview mode, wide viewport and zoom
	 * controls so pages lay out at device width. JavaScript and DOM storage are on for every page.
	 * Mixed content mode is set only from API 21, where setMixedContentMode exists.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupBrowser()
	{
		mBrowser = new PLWebView(getActivity());

		boolean showAsMobile = false;
		if(getArguments() != null)
			showAsMobile = getArguments().getBoolean("showAsMobile", false);
		
		WebSettings bsettings = mBrowser.getSettings();
		
		bsettings.setLoadWithOverviewMode(!showAsMobile);
		bsettings.setUseWideViewPort(!showAsMobile);
		bsettings.setJavaScriptEnabled(true);
		bsettings.setDomStorageEnabled(true);
		bsettings.setBuiltInZoomControls(!showAsMobile);
		bsettings.setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bsettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		mBrowser.setScrollbarFadingEnabled(true);
		mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		mBrowser.setWebViewClient(new PLWebViewClient());
		
		mBrowser.setWebChromeClient(new WebChromeClient()
		{						
			// Logs and consumes every console message. While a PDF is shown, the first message
			// leads to an ACTION_VIEW for application/pdf on the original address. That intent is
			// started only if PackageManager lists at least one matching activity, so
			// startActivity has a target. The null checks cover callbacks that arrive after the
			// fragment has left its activity.
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				PLLog.debug("vtected error!");
				PLLog.debug(consoleMessage.toString());
				
				if(!mNoGooglePDFLoaded && isPdf)
				{
					mNoGooglePDFLoaded = true;
				
					// Show options to view with
				    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				    sendIntent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");

				    FragmentActivity activity = getActivity();
					
					if(activity != null)
					{
						Application application = activity.getApplication();
						
						if(application != null)
						{
							List<ResolveInfo> availableActivities = application.getPackageManager().queryIntentActivities(sendIntent,PackageManager.MATCH_DEFAULT_ONLY);
							if(availableActivities.size() > 0)
							{
								startActivity(sendIntent);
								PLLog.debug("Alternative viewer available");
							}
							else
							{
								PLLog.debug("Can't view this -- no pdf viewer available");
							}
						}
						else
							PLLog.debug("Screen went out of scope -- no application");
					}
					else
						PLLog.debug("Screen went out of scope -- no activity");
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Records the pause so a later unpause call can resume the WebView.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(mBrowser != null)
		{
			mBrowser.onPause();
			isPaused = true;
		}
	}
	
	/**
	 * Does nothing if the WebView is missing or already paused.
	 */
	public void pause(){
		if(mBrowser != null && isPaused == false){
			mBrowser.onPause();
			isPaused = true;
		}
	}
	
	public void unpause(){
		if(mBrowser != null && isPaused == true){
			mBrowser.onResume();
			isPaused = false;
		}
	}

	private void launchExternalBrowser() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (mAddress != null && mAddress.startsWith("intent://"))
				mAddress = oldUrl;
			if (mAddress == null)
				return;
			intent.setData(Uri.parse(mAddress));
			startActivity(intent);

		} catch (ActivityNotFoundException ex) {
			PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
		}


	}

	/*
	Launches a file from the current webview. Handles PDFs specially.
 */
	private void openIn() {
		// For PDFs, FileLauncher receives the original address, not the viewer URL. Every failure
		// callback falls back to launchExternalBrowser, which opens mAddress.
		if(isPdf()) {
			PLUtil.executeSerialAsyncTask(new FileLauncher
					(mOriginalAddress, getActivity(),
							new FileLauncher.FileLauncherCallback() {
								@Override
								public boolean noPotentialActivities() {
									launchExternalBrowser();
									return true;
								}

								@Override
								public boolean exceptionThrown(Exception e) {
									launchExternalBrowser();
									return true;
								}

								@Override
								public void noFileTypeHandlerFound() {
									launchExternalBrowser();
								}
							}), new Void[0]);
		}

		else {
			launchExternalBrowser();
		}
	}

	/**
	 * Refresh reloads the WebView directly rather than through loadWebsite, so it reloads the
	 * current page, including in-page navigation, and does not repeat the video handoff. Returning
	 * false lets other handlers try the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_refresh)
		{
			mBrowser.reload();
			return true;
		}
		else if(item.getItemId() == R.id.menu_open)
		{
			openIn();
			return true;
		}
		
		return false;
	}
	
	public void refresh()
	{
		mBrowser.reload();
	}
	
	/**
	 * Lets a host supply the menu item and syncs its spinner with mLoading immediately.
	 */
	public void setRefreshMenuItem(MenuItem item)
	{
		mRefreshMenuItem = item;
		
		if(mRefreshMenuItem != null)
		{
			if(mLoading)
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			else
				mRefreshMenuItem.setActionView(null);
		}
	}
	
	/**
	 * mLoading is updated even without a menu item, so an item attached later through
	 * setRefreshMenuItem picks up the state.
	 */
	public void startLoadingSpinner()
	{	
		mLoading = true;

		if(mRefreshMenuItem != null)
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
	}
	
	public void stopLoadingSpinner()
	{
		mLoading = false;

		if(mRefreshMenuItem != null)
			mRefreshMenuItem.setActionView(null);
	}
	
	/**
	 * WebView subclass whose redraws drive the done-loading flag of the enclosing fragment.
	 */
	public class PLWebView extends WebView 
	{
		public PLWebView(Context context)
		{
			super(context);
		}
		
		/**
		 * Each redraw with content height above zero posts another 3000 ms runnable, so several
		 * may be queued; the first to run sets the flag and stops the spinner. The Handler binds
		 * to the looper of the calling thread.
		 */
		@Override
	    public void invalidate()
		{
	        super.invalidate();
	        
	        // 3 seconds after we get an invalidation, and the page has loaded,
	        // we mark ourselves as done loading
	        if(getContentHeight() > 0)
	        {
	        	final Handler handler = new Handler();
		        handler.postDelayed(new Runnable()
		        {
	        		  public void run()
	        		  {
	        			mDoneLoading = true;
	        			stopLoadingSpinner();
	        		  }
	        	}, 3000);
	        }
	    }
	}
	
	/**
	 * Runs the PDF probe off the main thread; onPostExecute then updates fragment state on the
	 * main thread.
	 */
	private class CheckPdfTask extends AsyncTask<Void, Void, Boolean>{
		private HttpClient client = new DefaultHttpClient();
		private String url;
		
		public CheckPdfTask(String address){
			// The same processed URL is used for the HEAD request, the viewer's url parameter and
			// the original address.
			url = PLUtil.safeUrl(address);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean checkPdf = true;
			
			//Only URLs without a scheme or with a standard web scheme are checked
			Uri parsedUri = Uri.parse(url);
			String scheme = parsedUri.getScheme();
			if(scheme != null && !validSchemes.contains(scheme))
				checkPdf = false;
			
			//Skip the check for extensions known not to be PDFs (including archives that would trigger downloads)
			String lastPathSegment = parsedUri.getLastPathSegment();
			
			if(lastPathSegment != null && lastPathSegment.contains(".")){
				String ext = lastPathSegment.toLowerCase();
				ext = ext.substring(ext.lastIndexOf("."));
				PLLog.debug("Checking extension: " + ext);
				if(safeExtensions.contains(ext)){
					checkPdf = false;
					PLLog.debug("URL Extension '" + ext + "' is safe. Skipping PDF check.");
				}
			}
			
			if(checkPdf){
				PLLog.debug("Checking for PDF at URL: " + url);
				try{
					URI uri = URI.create(url);
					HttpHead head = new HttpHead(uri);
					HttpResponse response = client.execute(head);
					
					//Check content-type header for PDF header
					Header[] headers = response.getHeaders("Content-Type");
					if(headers.length > 0){
						if(headers[0].getValue().equals("application/pdf")){
							return true;
						}
					}
					
					//Check for a PDF file name in the Content-Disposition header
					headers = response.getHeaders("Content-Disposition");
					if(headers.length > 0 && headers[0].getValue().contains(".pdf")){
						return true;
					}
				}
				catch(IOException e){
					e.printStackTrace();
				}
				catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			setPdf(result); //Remember whether this is a PDF
			if(result){
				Uri googleDocs = Uri.parse("https://docs.google.com/gview?embedded=true");
				googleDocs = googleDocs.buildUpon().appendQueryParameter("url", url).build();
				loadWebsite(googleDocs.toString(), url);
			}
		}
	}
	
	public class PLWebViewClient extends WebViewClient
	{
		/**
		 * Mirrors stopLoadingSpinner by resetting mLoading and the item's action view directly.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			mLoading = false;
			
			if(mRefreshMenuItem != null)
				mRefreshMenuItem.setActionView(null);
		
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			mLoading = true;
			
			if(mRefreshMenuItem != null)
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * Stored credentials are used only when the handler says they may be reused; index 0 is
		 * the username and index 1 the password. Otherwise the user is asked through a dialog.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm)
		{
			PLLog.debug(">>> Auth Request: " + host + " - " + realm);
			
			final String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			if(credentials != null && handler.useHttpAuthUsernamePassword())
			{
				PLLog.debug("Using stored credentials for username: " + credentials[0]);
				handler.proceed(credentials[0], credentials[1]);
			}
			else
			{
				PLLog.debug("Asking user for login credentials.");
				showLoginAlert(view, handler, host, realm);
			}
		}

		/**
		 * The load is always cancelled. The dialog only informs the user, and its "open in" button
		 * routes the current address through openIn.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.ssl_error_title)
					.setMessage(R.string.ssl_error_message)
					.setPositiveButton(R.string.ok, null)
					.setNegativeButton(R.string.open_in, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							openIn();
						}
					})
					.show();
			handler.cancel();
		}
		
		/**
		 * Returning true keeps the WebView from loading the URL. The checks run in order: tel,
		 * mailto, intent, one site prefix, then the default path, which returns false so the
		 * WebView loads the URL while the PDF probe runs.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(url.startsWith("tel:"))
			{
				Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(dial);
				view.reload();	// TODO: is there a way prevent the current page from needing to reload?
				return true;
			}
			else if(url.startsWith("mailto:"))
			{
				Intent sendto = new Intent(Intent.ACTION_SENDTO);
		        sendto.setData(Uri.parse(url));
		        startActivity(sendto);
		        return true;
			}
			else if (url.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							String fallbackUrl = intent.getStringExtra("browser_fallback_url");
							oldUrl = fallbackUrl;
							loadFallbackUrl(fallbackUrl);
						}
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    mAddress = url;
                    return true;
            }
            else if (url.startsWith("https://www.schoolcafe.com")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                        requireActivity().finish();
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), "No application can handle this request."
                                + " Please install a web browser",  Toast.LENGTH_LONG).show();
                    }
                    return true;
			}
			// The probe starts before the fields change and finishes after the WebView has begun
			// loading, so a PDF result replaces the page with the viewer afterwards.
			CheckPdfTask task = new CheckPdfTask(url);
			task.execute();
			mAddress = url;
			mOriginalAddress = url;
			mContent = null;
			return false;
		}

		/**
		 * Returns whether a load happened; a null fallback loads nothing.
		 */
		private boolean loadFallbackUrl(String fullUrl) {
			if (fullUrl != null) {
				mBrowser.loadUrl(fullUrl);
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * The positive button saves the typed credentials for this host and realm before
		 * proceeding, so a later challenge can reuse them through onReceivedHttpAuthRequest.
		 * Cancel cancels the request. The view is inflated with a null parent, which the
		 * SuppressLint covers.
		 */
		@SuppressLint("InflateParams")
		private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm)
		{
			// Show dialog to log in
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			LayoutInflater inflater = WebViewFragment.this.getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.login_dialog, null);
			
			TextView message = (TextView)dialogView.findViewById(R.id.login_message);
			message.setText(getString(R.string.website_requires_login, host));
			
			builder.setView(dialogView);
			
			builder.setPositiveButton(R.string.log_in,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							String username = ((EditText)dialogView.findViewById(R.id.login_username)).getText().toString();
							String password = ((EditText)dialogView.findViewById(R.id.login_password)).getText().toString();
							
							view.setHttpAuthUsernamePassword(host, realm, username, password);
							handler.proceed(username, password);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) { handler.cancel(); }
					});

			builder.setTitle(R.string.log_in);
			builder.create().show();
		}
	}
}
