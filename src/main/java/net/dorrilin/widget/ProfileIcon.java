/*
 * Shows a profile avatar inside an inflated layout. A person appears either as initials on a
 * background view or as an oval-cropped image loaded from a URL, and an organization appears as a
 * rounded image or a default drawable. Size, type, initials and the two URLs come from XML
 * attributes in inflateView or from init, and loadView turns these fields into child visibility
 * and image settings. onMeasure forces the view and every child to exactly the configured width
 * and height, and all instances share one static bitmap cache handed to the network image view.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnofen.community.fsusd.R;

import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.widget.PLNetworkImageView;

public class ProfileIcon extends LinearLayout {
    private static String namespace = "http://schemas.android.com/apk/res";
    final int BORDER_FRAME_WIDTH = 6;
    final Point POINTZERO = new Point(0, 0);
    final Point DEFAULT_PORTRAIT_CROP_OFFSET = new Point(0, 20);
    final int ROUNDED_RADIUS = 12;
    private String person;
    private String initials;
    private PLNetworkImageView messageImage;
    private TextView messageInitials;
    private View messageInitialsBackground;
    private ProfileType profileType;
    /**
     * Static, so one cache is shared by every ProfileIcon.
     */
    private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    /**
     * Pixel size read from XML; 0 when the attribute is not set.
     */
    private int height;
    private int width;
    private String organization;
    private View profileLayout;
    /**
     * Set once the layout is inflated, so inflateView inflates at most once per instance.
     */
    private boolean isInitialized = false;

    public ProfileIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context, attrs);
    }

    public ProfileIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context, attrs);
    }

    /**
     * Inflates without reading attributes, so width and height stay 0 and profileType stays null
     * until init sets the type.
     */
    public ProfileIcon(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.profile_icon, this);
        messageInitialsBackground = findViewById(R.id.message_initials_background);
        messageInitials = (TextView)findViewById(R.id.message_initials);
        messageImage = (PLNetworkImageView)findViewById(R.id.message_image);
        profileLayout = findViewById(R.id.profile_icon);
        isInitialized = true;
    }

    public enum ProfileType {
        Person,
        Organization
    }

    protected void inflateView(Context context, AttributeSet attrs)
    {
        if (!isInitialized) {
            LayoutInflater.from(context).inflate(R.layout.profile_icon, this);
            messageInitialsBackground = findViewById(R.id.message_initials_background);
            messageInitials = (TextView)findViewById(R.id.message_initials);
            messageImage = (PLNetworkImageView)findViewById(R.id.message_image);
            profileLayout = findViewById(R.id.profile_icon);

            isInitialized = true;
            // Attributes are read by index into the ProfileIcon styleable array, so the indices
            // below must follow that array's order.
            final TypedArray styled = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ProfileIcon,
                    0, 0);
            try {
                height = styled.getDimensionPixelSize(1, 0);
                width = styled.getDimensionPixelSize(6, 0);
                // valueOf throws if the attribute is missing or is not a constant name; the catch
                // then leaves initials, person and organization null, since they are read after
                // it.
                profileType = ProfileType.valueOf(styled.getString(5));
                initials = styled.getString(2);
                person = styled.getString(4);
                organization = styled.getString(3);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Recycling in finally returns the TypedArray even when reading fails.
                styled.recycle();
            }
        }

        loadView();

        // Within a constructor no parent has set params yet, so new LayoutParams with the
        // configured size are created; otherwise the existing ones are resized.
        LayoutParams parms = (LayoutParams)getLayoutParams();
        if (parms == null)
        {
            parms = new LayoutParams(width, height);
            setLayoutParams(parms);
        }
        else
        {
            parms.height = height;
            parms.width = width;
            setLayoutParams(parms);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's specs and reports exactly width by height.
        setMeasuredDimension(width, height);
        final int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            // Each child is forced to that same exact size.
            child.measure(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
    public boolean isEmpty(String str)
    {
        // True for null or for a zero-length string.
        return (str == null || str == "" || str.isEmpty());
    }

    public void loadView()
    {
        // In the layout preview, content is filled in only when a height was set.
        if (isInEditMode())
        {
            //load dummy data from resources specifically for viewing the component
            if (height != 0) {
                LayoutParams parms = (LayoutParams)profileLayout.getLayoutParams();
                parms.height = height;
                parms.width = width;
                profileLayout.setLayoutParams(parms);
                if (profileType == ProfileType.Person) {
                    messageInitials.setText(initials);
                    messageImage.setVisibility(View.GONE);
                    messageInitialsBackground.setVisibility(View.VISIBLE);
                }
                else {
                    messageImage.setImageResource(R.drawable.organization_default);
                }
            }
        }
        else {
            // Aspect ratio passed to the crop: 120 by 80 gives 1.5, and a zero height falls back
            // to 1 to avoid dividing by zero.
            float ratio = (height == 0) ? 1.0f : (float) width / (float) height;
            if (profileType == ProfileType.Person) {
                if (isEmpty(person))
                {
                    // Without a portrait URL the initials are shown, with n/a when none are given.
                    if (isEmpty(initials))
                        initials = "n/a";
                    messageInitials.setText(initials);
                    messageImage.setVisibility(View.GONE);
                    messageInitialsBackground.setVisibility(View.VISIBLE);
                }
                else {

                    // Portrait crop: an oval of this ratio, anchored top-center with the fixed
                    // offset, then a white border.
                    messageImage.setOval(ratio, DEFAULT_PORTRAIT_CROP_OFFSET, PLBitmapLoader.Gravity.TOPCENTER);
                    messageImage.setBorder(BORDER_FRAME_WIDTH, Color.WHITE);
                    if (!isInEditMode()) {
                        // The URL loads through the shared cache, with account_default set as the
                        // default image.
                        messageImage.setCache(cache);
                        messageImage.setDefaultImageResId(R.drawable.account_default);
                        messageImage.overwriteImageUrl(person);
                    }
                    else
                    {
                        messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
                        messageImage.setBackgroundResource(net.dorrilin.common.R.drawable.rounded_textview_background);
                    }
                    messageImage.setVisibility(View.VISIBLE);
                    messageInitialsBackground.setVisibility(View.GONE);
                }
            } else {
                messageImage.setVisibility(View.VISIBLE);
                messageInitialsBackground.setVisibility(View.GONE);
                // Organizations without a URL get the bundled default image.
                if (isEmpty(organization)) {
                    messageImage.setImageResource(R.drawable.organization_default);
                }
                else {
                    if (!isInEditMode()) {
                        messageImage.setRounded(ROUNDED_RADIUS, ratio, POINTZERO, PLBitmapLoader.Gravity.CENTER);
                        messageImage.setCache(cache);
                        messageImage.setDefaultImageResId(R.drawable.organization_default);
                        messageImage.overwriteImageUrl(organization);
                    }
                    else
                    {
                        messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
                    }
                }
            }
        }
    }

    /**
     * The type is inferred: Organization only when both initials and person are empty, otherwise
     * Person, even if only initials are given.
     */
    public void init(String initials, String person, String organization)
    {
        if (isEmpty(initials) && isEmpty(person))
            profileType = ProfileType.Organization;
        else
            profileType = ProfileType.Person;

        this.initials = initials;
        this.person = person;
        this.organization = organization;
        loadView();
    }
}
