/*
 * Shows a ButtonInfo as a home screen button whose label, icon and badge children are found by id.
 * setButtonInfo sets the label and picks an icon source from the extras bundle, possibly reading
 * an account's picture URL from the database. It then sets the badge and stores the ButtonInfo as
 * the view's tag. ButtonInfo.equals compares buttons by target class and chosen fields.
 */
package net.dorrilin.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnofen.community.fsusd.PLUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;
import net.dorrilin.common.badge.MaterialBadgeTextView;
import net.dorrilin.common.util.ComparisonChain;

/**
 * Displays an icon with a label and a badge count
 */
public class HomeScreenButton extends RelativeLayout {
    /**
     * Read once from the application context when the class loads, not from each instance's
     * Context.
     */
    public final static int iconSize = (int)PLApplication.getContext().getResources().getDimension(R.dimen.hs_button_icon_size);

    private ButtonInfo mButtonInfo;
    private TextView mLabel;
    private ImageView mIcon;
    private MaterialBadgeTextView mBadge;

    public HomeScreenButton(Context context) {
        this(context, null);
    }

    public HomeScreenButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeScreenButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looked up on the first call and cached; a null result is not kept, so the lookup repeats on
     * the next call. The other two getters work the same way.
     */
    public MaterialBadgeTextView getBadge() {
        if(mBadge == null) {
            mBadge = (MaterialBadgeTextView) findViewById(R.id.badge_view);
        }
        return mBadge;
    }

    public ImageView getIcon() {
        if (mIcon == null) {
            mIcon = (ImageView) findViewById(androidx.media.R.id.icon);
        }
        return mIcon;
    }

    public TextView getLabel() {
        if (mLabel == null) {
            mLabel = (TextView) findViewById(com.melnofen.community.fsusd.R.id.label);
        }
        return mLabel;
    }

    public void setButtonInfo(ButtonInfo info, Activity parent) {
        mButtonInfo = info;
        getLabel().setText(info.mLabel);
        // An imageUrl extra wins, then an accountID extra; otherwise mIcon is unboxed and must be
        // non-null.
        if(mButtonInfo.mExtras.containsKey("imageUrl"))
            Picasso.get().load(mButtonInfo.mExtras.getString("imageUrl")).into(getIcon());
        else if(mButtonInfo.mExtras.containsKey("accountID")) {
            // A resource icon goes in first so the button shows something while Picasso loads a
            // picture.
            if(info.mIcon != null)
                getIcon().setImageResource(info.mIcon);
            else
                getIcon().setImageResource(com.melnofen.community.fsusd.R.drawable.ic_account);
            String query;
            Cursor c;
            query = "SELECT _id, profilePicUrl FROM Account WHERE _id = " + mButtonInfo.mExtras.getInt("accountID");
            c = DatabaseUtil.executeSelectQuery(query);
            // The query has already run at this point. Sources are tried as mProfilePicUrl, then
            // the row's URL if PLUtil.validateString accepts it, then mIcon through Picasso only
            // when no row matched.
            if(mButtonInfo.mProfilePicUrl != null)
                Picasso.get().load(mButtonInfo.mProfilePicUrl).into(getIcon());
            else if(c.moveToFirst()) {
                String profilePicUrl = c.getString(1);
                if(PLUtil.validateString(profilePicUrl))
                    Picasso.get().load(profilePicUrl).into(getIcon());
            } else if (mButtonInfo.mIcon != null) Picasso.get().load(mButtonInfo.mIcon.intValue()).into(getIcon());
            c.close();
        } else
            getIcon().setImageResource(info.mIcon);

        setBadgeCount(getBadge());

        setTag(info);
    }

    private void setBadgeCount(MaterialBadgeTextView bv){
        // A missing badgeCount gives 0, and a label containing reach in any case swaps in
        // PLUtil.getReachBadgeCount(); counts of 0 or below reach the badge as 0.
        int badgeCount = mButtonInfo.mExtras.getInt("badgeCount");

        if(mButtonInfo.mLabel.toLowerCase().contains("reach"))
            badgeCount = PLUtil.getReachBadgeCount();
        if(badgeCount > 0) {
            bv.setBadgeCount(badgeCount);
        }
        else{
            bv.setBadgeCount(0);
        }
    }

    /**
     * mExtras must be non-null, as setButtonInfo and equals read it unchecked.
     */
    public static class ButtonInfo {
        public String mLabel;
        public Integer mIcon;
        public Class mTarget;
        public Bundle mExtras; // custom "imageUrl" key value replaces mIcon
        public File mCustomIcon;
        public File mProfilePic;
        public String mProfilePicUrl;

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ButtonInfo))
                return false;

            ButtonInfo oButtonInfo = (ButtonInfo) other;

            // only bother comparing if they're the same class
            if (mTarget != oButtonInfo.mTarget)
                return false;

            ComparisonChain chain = ComparisonChain.start();
            chain.compare(mLabel, oButtonInfo.mLabel);
            chain.compare(mExtras.getString("url"), oButtonInfo.mExtras.getString("url"));
            chain.compare(mExtras.getString("imageUrl"), oButtonInfo.mExtras.getString("imageUrl"));
            // mIcon is compared only when this button has no mProfilePic, and extraID only when
            // this button's extras hold one; buttons are equal only when the chain's result is 0.
            if (mProfilePic == null)
                chain.compare(mIcon, oButtonInfo.mIcon);
            if (mExtras.get("extraID") != null)
                chain.compare(mExtras.getString("extraID"), oButtonInfo.mExtras.getString("extraID"));
            return chain.result() == 0;
        }
    }
}
