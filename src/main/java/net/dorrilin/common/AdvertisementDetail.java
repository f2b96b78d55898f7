/*
 * Shows one advertisement from intent extras, with its sponsor, title, content and images. Opening
 * the screen records a TAP event. The button records a CONVERSION event and opens the ad's link in
 * CustomLink. The main image is sized to the screen width minus padding, at a 4:3 ratio.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import net.dorrilin.common.model.Advertisement;

public class AdvertisementDetail extends PLActivity {

    private int adId;
    private String content;
    private String title;
    private String imageUrl;
    private String thumbnailImageUrl;
    private String sponsorName;
    private String sponsorImageUrl;
    private String sponsorThumbnailImageUrl;
    private String link;


    @Override protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.advertisement_detail );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // A missing id defaults to 0; without extras, every field keeps its default of 0 or
            // null, but the TAP event below is still sent.
            adId = extras.getInt( "adID", 0 );
            content = extras.getString( "adContent" );
            title = extras.getString( "adTitle" );
            imageUrl = extras.getString( "adImageUrl" );
            thumbnailImageUrl = extras.getString( "adThumbnailImageUrl" );
            sponsorName = extras.getString( "adSponsorName" );
            sponsorImageUrl = extras.getString( "adSponsorImageUrl" );
            sponsorThumbnailImageUrl = extras.getString( "adSponsorThumbnailImageUrl" );
            link = extras.getString( "adLink" );
        }

        // Sent once on each creation of this screen.
        Api.AdvertisementTrackEvent( Advertisement.Event.TAP, adId );

        ( (TextView) findViewById( R.id.advertisement_sponsor_name ) ).setText( sponsorName );
        ( (TextView) findViewById( R.id.advertisement_title ) ).setText( title );
        ( (TextView) findViewById( R.id.advertisement_content ) ).setText( content );
        findViewById( R.id.advertisement_button ).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                Api.AdvertisementTrackEvent( Advertisement.Event.CONVERSION, adId );
                Intent intent = new Intent( AdvertisementDetail.this, CustomLink.class );
                intent.putExtra( "url", link );
                // Passes this activity's title as the title of the link screen.
                intent.putExtra( "title", getTitle() );
                startActivity( intent );
            }
        } );

        ImageView advertisementImage = findViewById( R.id.advertisement_image );

        // The width is the screen width less padding on both sides; with a 1080-pixel screen and a
        // 32-pixel padding, floor(1080 - 64) gives 1016.
        int screenWidth = (int)Math.floor( PLUtil.getScreenSize().x - 2.0 * getResources().getDimension( R.dimen.padding ) );
        // The height is three quarters of the width, rounded up, so 1016 gives 762.
        int screenHeight = (int)Math.ceil( ( (double)screenWidth ) * 0.75 );

        ViewGroup.LayoutParams layoutParams = advertisementImage.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        advertisementImage.setLayoutParams( layoutParams );

        PLLog.debug( "Width: " + screenWidth + "; Height: " + screenHeight );

        // Loads at the computed size so the decoded bitmap matches the view set just above.
        PLBitmapLoader.getLoader( imageUrl, screenWidth, screenHeight ).intoImageView( advertisementImage ).load();

        PLBitmapLoader.getLoader( sponsorImageUrl, -1, -1 ).intoImageView( (ImageView) findViewById( R.id.advertisement_sponsor_image ) ).load();

    }



}
