/*
 * Builds one tab label. The constructor reads the all-caps flag, title and text color from styled
 * attributes, and uses "Sample" when the title is missing or empty. It then inflates the item
 * layout and copies the title into its TextView. The attributes must be read before inflate(),
 * which applies caps and color, and loadView() needs the tabItemText that inflate() sets.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabItem extends LinearLayout {

    protected int resource = R.layout.sliding_tab_item;
    protected Context mContext;
    /**
     * Set during field initialization, right after the superclass constructor, so it holds the id
     * the view has at that moment and does not follow later setId calls.
     */
    protected int viewId = getId();
    protected boolean isInitialized = false;

    protected String text;
    TextView tabItemText;
    int textColor;
    boolean useAllCaps;

    public SlidingTabItem(Context context) {
        this(context, null);
    }

    public SlidingTabItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabItem);

        try {
            useAllCaps = a.getBoolean(R.styleable.SlidingTabItem_stiTextAllCaps, true);
            text =(a.getString(R.styleable.SlidingTabItem_stiTitle));
            // 0 is the default, and inflate() skips setTextColor for 0, so an unset color keeps
            // the layout's own text color.
            textColor = (a.getColor(R.styleable.SlidingTabItem_stiTextColor,0));

            if(text == null || text.isEmpty()){
               text = "Sample";
            }

        } finally {
            a.recycle();
        }

        mContext = context;

        // The flag stops a second inflate from attaching a duplicate set of children.
        if(!isInitialized){
            inflate();
            isInitialized = true;
        }
        loadView();
    }


    protected void inflate(){
        LayoutInflater.from(mContext).inflate(resource, this);

        tabItemText = (TextView)findViewById(R.id.tab_item_text);

        tabItemText.setAllCaps(useAllCaps);

        if(textColor != 0){
            tabItemText.setTextColor(textColor);
        }
    }

    /**
     * Pushes the stored title into the label. It depends on inflate() having set tabItemText.
     */
    protected void loadView(){
        if (isInEditMode()) {
            tabItemText.setText(text);

        } else {
            tabItemText.setText(text);
        }
    }

    public void update(){

    }

}
