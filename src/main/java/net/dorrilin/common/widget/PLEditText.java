package net.dorrilin.common.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A dropin replacement for EditText that provides additional context menu events
 */
public class PLEditText extends FontEditText {

    /**
     * A listener for additional PLEditText events.  onTextContextMenuItem is called when the user
     * takes an action from the context menu.
     */
    public interface PLEditTextWatcher extends TextWatcher {
        /**
         * A context menu item was selected.
         * @param editText The edittext that triggered the event
         * @param id The action ID that was selected
         */
        void onTextContextMenuItem(EditText editText, int id);
    }

    private List<PLEditTextWatcher> mListeners;

    public PLEditText(Context context) {
        super(context);
    }

    public PLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The superclass applies the action first, so listeners see the text after the cut, paste,
     * undo or replace. Other actions, such as copy, are not forwarded.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean result = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.cut:
            case android.R.id.paste:
            case android.R.id.pasteAsPlainText:
            case android.R.id.undo:
            case android.R.id.redo:
            case android.R.id.replaceText:
                sendOnTextContextMenuItem(id);
                break;
        }

        return result;
    }

    /**
     * The listener is also registered as a normal TextWatcher. Adding it twice registers it twice.
     */
    public void addTextChangedListener(PLEditTextWatcher listener) {
        super.addTextChangedListener(listener);

        if (mListeners == null) {
            mListeners = new ArrayList<PLEditTextWatcher>();
        }

        mListeners.add(listener);
    }

    /**
     * Removes one registration from both the TextWatcher list and the context-menu list.
     */
    public void removeTextChangedListener(PLEditTextWatcher listener) {
        super.removeTextChangedListener(listener);

        if (mListeners != null)
            mListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void sendOnTextContextMenuItem(int id) {
        if (mListeners != null) {
            int count = mListeners.size();
            for (int i = 0; i < count; ++i) {
                mListeners.get(i).onTextContextMenuItem(this, id);
            }
        }
    }
}
