/*
 * Shows a market-specific splash screen with the app version and two links, one to a website and
 * one to terms of use. load picks the layout and both addresses from the current market setting,
 * and any unrecognised market falls back to the K12 values. The two click handlers open the chosen
 * addresses in a browser. In developer mode, tapping the background moves the setting to the next
 * market and rebuilds the screen.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.List;

public class PLInfo extends PLActivity {
    /**
     * Order in which changeMarket cycles the setting.
     */
    private static List<String> markets = PLUtil.newArrayList(new String[]{"K12", "GOVERNMENT", "ASSOCIATION",
            "PARLANT"});
    private String termsUrl, url;

	public void backgroundClicked(View v) {
		if (PLUtil.isDeveloperMode())
			changeMarket();
	}

	private void changeMarket() {
		// Next market wraps around: "PARLANT" at index 3 gives (3 + 1) % 4 = 0, "K12". An unlisted
		// market has index -1 and also moves to "K12".
		SettingsManager
				.setString(
						Setting.Market,
						markets.get((markets.indexOf(PLUtil.getMarket()) + 1)
								% markets.size()));
        load();
	}

	public void dismissSplash(View v) {
		finish();
	}

	private void load() {
        @LayoutRes int layout;
		switch (PLUtil.getMarket()) {
            case "K12":
            // default shares the K12 branch, so layout and both addresses are assigned on every
            // path.
            default:
                url = "http://www.vendor-two.example/k12/index.aspx";
                termsUrl = "http://www.vendor-two.example/Footer/Terms-of-Use.aspx";
                layout = R.layout.splash_parentlink;
                break;
            case "GOVERNMENT":
                termsUrl = "http://www.vendor-one.example/terms";
                url = "http://product-gov.example";
                layout = R.layout.splash_cloudspeaker;
                break;
            case "ASSOCIATION":
                termsUrl = "http://www.vendor-one.example/terms";
                url = "http://product-assoc.example";
                layout = R.layout.splash_ms;
                break;
            case "PARLANT":
                termsUrl = "http://www.vendor-one.example/terms";
                url = "http://vendor-one.example";
                layout = R.layout.splash_parlant;
                break;
		}
		// setContentView replaces the whole view, so the version text is filled in again after
		// each call; every market layout needs an R.id.version TextView.
		setContentView(layout);
		((TextView) findViewById(R.id.version)).setText(PLUtil
				.getFormattedVersionString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		load();
	}

	public void viewTermsAndConditions(View v) {
		PLLog.debug("View Terms of Service");
		PLUtil.analyticsTrackEvent(this, "View terms and conditions");
		// termsUrl is assigned by load in onCreate, before any click can arrive.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
	}

	public void visitParentlink(View v) {
		PLLog.debug("View Website: " + url);
        PLUtil.analyticsTrackEvent(this, "View website");
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

    @Override
    protected String getAnalyticsViewTitle() {
        return "Powered by";
    }
}
