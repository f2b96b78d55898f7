/*
 * Draws a recipient badge that shows one of three things, chosen by style: text such as a course
 * title or initials (0), an oval-cropped network image (1), or a glyph from the fontawesome.ttf
 * asset (2). Size, style, value and text sizes come from XML attributes read once at inflation.
 * initPerson, initGroup and initCourse then change the style and value and call loadView to
 * redraw. loadView also clears the highlight, a color on a gradient layer inside the frame's
 * background, so setHighlight has to be called after any init call for the highlight to show.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorrilin.common.widget.PLNetworkImageView;

public class RecipientIcon extends LinearLayout {

    // region Members
    final int BORDER_FRAME_WIDTH = 6;
    final Point POINTZERO = new Point(0, 0);
    /**
     * Crop offset passed to the image for person portraits.
     */
    final Point DEFAULT_PORTRAIT_CROP_OFFSET = new Point(0, 20);
    final int ROUNDED_RADIUS = 12;

    private Context mContext;
    private int height;
    private int width;
    private int style;
    private String value;
    private int highlight;
    private int textHeight;
    private int faHeight;
    private TextView fontAwesomeView;
    private TextView textView;
    private PLNetworkImageView imageView;
    private View textBackground;
    private View imageContainer;
    private View mainLayer;
    private View contentLayer;
    private LayerDrawable layerDrawable;
    private GradientDrawable gradientDrawable;

    /**
     * Static, so one bitmap cache is shared by every instance.
     */
    private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

    private static String namespace = "http://schemas.android.com/apk/res";
    /**
     * Guards inflation and attribute reading so they happen once per instance.
     */
    private boolean isInitialized = false;

    // endregion

    public RecipientIcon(Context context) {
        super(context);
        inflateView(context, null);
    }

    public RecipientIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context, attrs);
    }

    public RecipientIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context, attrs);
    }

    protected void inflateView(Context context, AttributeSet attrs) {
        mContext = context;

        if (isInitialized == false) {
            // Inflates into this view itself, so the views found below are its descendants.
            LayoutInflater.from(context).inflate(R.layout.recipient_icon, this);
            textBackground = findViewById(R.id.textBackground);
            textView = (TextView)findViewById(R.id.text);
            imageView = (PLNetworkImageView)findViewById(R.id.image);
            imageContainer = findViewById(R.id.image_container);
            mainLayer = findViewById(R.id.recipient_icon_frame);
            contentLayer = findViewById(R.id.recipient_icon_content);
            fontAwesomeView = (TextView)findViewById(R.id.font_awesome);

            // get highlight drawables for later use
            layerDrawable = (LayerDrawable) mainLayer.getBackground();
            // The layout's frame background must be a LayerDrawable whose highlight_border layer
            // is a GradientDrawable, or these casts fail.
            gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.highlight_border);
            isInitialized = true;

            // Unset attributes take the defaults given here: sizes of 0, style 0 and a null value.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecipientIcon, 0, 0);
            try {
                height = a.getDimensionPixelSize(R.styleable.RecipientIcon_height, 0);
                width = a.getDimensionPixelSize(R.styleable.RecipientIcon_width, 0);
                style = a.getInt(R.styleable.RecipientIcon_style, 0);
                value = a.getString(R.styleable.RecipientIcon_value);
                highlight = a.getInt(R.styleable.RecipientIcon_highlight, -1);
                textHeight = a.getDimensionPixelSize(R.styleable.RecipientIcon_textHeight, 0);
                faHeight = a.getDimensionPixelSize(R.styleable.RecipientIcon_faHeight, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }

        }

        // Redraws with the attribute values on every constructor path.
        this.loadView();

        // Forces this view's own layout params to the attribute size, creating LinearLayout params
        // when none are set yet.
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams)this.getLayoutParams();
        if (layoutParams == null) {
            android.widget.LinearLayout.LayoutParams newParams = new android.widget.LinearLayout.LayoutParams(width, height);
            this.setLayoutParams(newParams);
        }
        else {
            layoutParams.height = height;
            layoutParams.width = width;
            this.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's measure spec is replaced by the attribute size, and each child is measured
        // to exactly that size; for example, width and height of 48px give a 48 by 48 badge with
        // 48 by 48 children, whatever the parent asks.
        int desiredWidth = width;
        int desiredHeight = height;
        setMeasuredDimension(desiredWidth, desiredHeight);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    // region Setup the View

    public void loadView() {
        // height has been specified or other Parent View has tweeked and/or CENTER change so we
        // are setting them here to make sure they are correct
        float ratio;
        // The frame is resized only when a height attribute was given; otherwise it keeps its
        // layout size and the image ratio defaults to square.
        if (height != 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mainLayer.getLayoutParams();
            lp.height = height;
            lp.width = width;
            mainLayer.setLayoutParams(lp);
            ratio = width / height;
        }
        else {
            // default to square ratio if height is not set
            ratio = 1f;
        }

        // The meaning of value depends on the style: displayed text for 0, an image URL for 1,
        // glyph text for 2.
        switch(style) {
            case 0:
                // Course Model - display the value in the TextView
                textBackground.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
                imageContainer.setVisibility(View.GONE);
                fontAwesomeView.setVisibility(View.GONE);
                // A pixel text size overrides the layout's size only when textHeight was set.
                if (textHeight > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textHeight);
                }
                break;
            case 1:
                // Person - image placeholder if view is being inflated from Android Studio
                // View otherwise, image path is displayed if value field is not empty
                if (isInEditMode()) {
                    textBackground.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("...");
                    imageContainer.setVisibility(View.GONE);
                    fontAwesomeView.setVisibility(View.GONE);
                }
                else {
                    textBackground.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.VISIBLE);
                    // Crops the image to an oval at the computed ratio, shifted by the portrait
                    // offset and anchored top center, with a white border of BORDER_FRAME_WIDTH.
                    imageView.setOval(ratio, DEFAULT_PORTRAIT_CROP_OFFSET, PLBitmapLoader.Gravity.TOPCENTER);
                    imageView.setBorder(BORDER_FRAME_WIDTH, Color.WHITE);
                    imageView.setCache(cache);
                    imageView.setDefaultImageResId(R.drawable.blank_image);

                    // In this style, value holds the image URL.
                    imageView.overwriteImageUrl(value);
                }
                break;
            case 2:
                textBackground.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                fontAwesomeView.setVisibility(View.VISIBLE);
                fontAwesomeView.setText(value);
                if (faHeight > 0) {
                    fontAwesomeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, faHeight);
                }

                // Skipped in layout previews.
                if (!isInEditMode()) {
                    Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/fontawesome.ttf");
                    fontAwesomeView.setTypeface(font);
                }
            default:
                break;
        }

        // Runs after every style, so any color set earlier with setHighlight is cleared whenever
        // the view reloads.
        turnOffHighlight();
    }

    // endregion

    // region population methods

    public void initPerson(String imageUrl, String nickName, String name) {
        // an image takes precedence
        if (PLUtil.validateString(imageUrl)) {
            style = 1; // image
            value = imageUrl;
        }
        else {
            // Without an image, the badge shows text: the nickname, else initials, else "n/a".
            style = 0;
            // next check nickname
            if (PLUtil.validateString(nickName)) {
                value = nickName;
            }
            else if (PLUtil.validateString(name)) {
                // last option is 2 initials
                value = ""+name.charAt(0);
                // The second initial is the character after the last space: "Ann Marie Lee" gives
                // "AL", a single word such as "Cher" gives "C", and "Ann " gives only "A" because
                // its space is the last character.
                int lastSpace = name.lastIndexOf(' ');
                if (lastSpace > 0 && lastSpace < name.length()-1) {
                    value += name.charAt(lastSpace+1);
                }
            }
            else {
                value = "n/a";
            }
        }

        this.loadView();
    }

    // value should be in the xml resource
    public void initGroup(int resId) {
        style = 2;
        // The string resource is shown as a glyph in the icon font.
        value = getResources().getString(resId);
        this.loadView();
    }

    public void initCourse(String title) {
        style = 0;
        value = title;
        this.loadView();
    }

    // endregion

    // region Highlighter

    public void turnOffHighlight() {
        // A transparent fill hides the highlight layer without removing it.
        gradientDrawable.setColor(Color.TRANSPARENT);
    }

    public void setHighlight(int color) {
        // color is an ARGB color int, not a resource ID.
        gradientDrawable.setColor(color);
    }

    // endregion
}
