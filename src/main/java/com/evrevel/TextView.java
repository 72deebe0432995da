/*
 * Gives native code keyboard text entry through a tiny transparent single-line field that holds
 * focus and the soft keyboard. Static acquire maps the engine's keyboard, return key and
 * capitalization codes to Android input types and IME actions, and the instance acquire builds a
 * new field on the UI thread and swaps it in for the previous one. A shared TextInputWrapper
 * checks every edit against a regular expression, restores the last accepted text when it fails,
 * and otherwise reports it through changed with the current acquire ID; the chosen IME action goes
 * to enterKey. The static methods go through s_textView, so a TextView must have been constructed
 * first, and release hides the keyboard and removes the current field.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.regex.Pattern;

public class TextView
{
    static final String  TAG = "TextView";

    /**
     * Engine keyboard codes. DEFAULT and ASCII have no case in acquire and keep the plain
     * TYPE_CLASS_TEXT input type.
     */
    private static final int NATIVE_DEFAULT_KEYBOARD                = 0;
    private static final int NATIVE_ASCII_KEYBOARD                  = 1;
    private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD= 2;
    private static final int NATIVE_URL_KEYBOARD                    = 3;
    private static final int NATIVE_NUMBER_PAD_KEYBOARD             = 4;
    private static final int NATIVE_PHONE_PAD_KEYBOARD              = 5;
    private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD         = 6;
    private static final int NATIVE_EMAIL_KEYBOARD                  = 7;
    
    /**
     * Engine return key codes; DEFAULT and any unknown value both map to IME_ACTION_DONE.
     */
    private static final int NATIVE_RETURN_DEFAULT_KEY  = 0;
    private static final int NATIVE_RETURN_GO_KEY       = 1;
    private static final int NATIVE_RETURN_SEARCH_KEY   = 2;
    private static final int NATIVE_RETURN_SEND_KEY     = 3;
    private static final int NATIVE_RETURN_NEXT_KEY     = 4;

    /**
     * Engine capitalization codes, OR'd into the input type as cap flags; NONE and unknown values
     * add nothing.
     */
    private static final int NATIVE_AUTO_CAPITALIZE_NONE        = 0;
    private static final int NATIVE_AUTO_CAPITALIZE_WORDS       = 1;
    private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE    = 2;
    private static final int NATIVE_AUTO_CAPITALIZE_ALL         = 3;

    Activity           m_activity;
    RelativeLayout     m_keyboardLayout;
    EditText          m_keyboardText;
    InputMethodManager m_inputService;
    TextInputWrapper   m_textInputWrapper;
    /**
     * ID of the current acquire, sent with each changed and enterKey call so native code can tell
     * which request the text belongs to.
     */
    int                m_acquireId;

    /**
     * Set by the constructor to the newest instance; static acquire and release act through it.
     */
    static TextView s_textView;

    public TextView(Activity activity)
    {
        super();

        s_textView = this;
        m_activity = activity;

        // Full-screen container with bottom gravity; acquire adds each field to it and acquire and
        // release remove them.
        m_keyboardLayout = new RelativeLayout(m_activity);
        m_keyboardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_keyboardLayout.setVisibility(View.VISIBLE);
        m_keyboardLayout.setGravity(Gravity.BOTTOM);

        m_textInputWrapper = new TextInputWrapper();
        // s_textView is this instance here, since the constructor assigned it just above.
        m_inputService     = (InputMethodManager) s_textView.m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    native void enterKey(int id);
    native void changed (int acquireId,String s);
    
    /**
     * One instance serves every field: acquire resets its text, pattern and ime_action, and it is
     * attached to each new field.
     */
    public class TextInputWrapper implements TextWatcher, android.widget.TextView.OnEditorActionListener 
    {
        /**
         * Last text that matched the pattern, restored by afterTextChanged when an edit fails the
         * match.
         */
        public  String     text;
        /**
         * Compiled with DOTALL and checked with matches, so the whole text must fit it and a dot
         * also matches line breaks.
         */
        public  Pattern    pattern;
        public  int        ime_action;
        
        /**
         * If the pattern is "[0-9]*" and the text is "12", typing "a" gives "12a", which fails, so
         * it is replaced by "12". That replace calls the watcher again: beforeTextChanged sees
         * "12a" and sets text to "", then afterTextChanged sees "12", which matches, so changed
         * reports "12".
         */
        @Override
        public void afterTextChanged(Editable s) 
        {
            if (pattern.matcher(s).matches() == false)
            {
                s.replace(0, s.length(), text);
            }
            else
            {
                changed(m_acquireId,s.toString()); 
            }
        }
    
        /**
         * Snapshots the text before each edit, or "" when the current text does not match the
         * pattern.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            //we need a .clone not a pointer by toString
            if (pattern.matcher(s).matches() == false)
            {
                text = "";
            }
            else
            {
                text = s.toString();
            }
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            //nothing
        }
        /**
         * Only the current field and the configured action count; returning false for anything
         * else leaves the event to the default handling.
         */
        @Override
        public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent ev) 
        {
            if (v != m_keyboardText || actionId != ime_action)
            {
                return false;
            }
            else
            {
                enterKey(m_acquireId);
                return true;
            }
        }
    }
    
    
    /**
     * Shadows android.widget.EditText inside this class, so EditText here means this subclass.
     */
    public class EditText extends android.widget.EditText 
    {
        public EditText(Context context) 
        {
            super(context);
        }
        
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) 
        {
            boolean retval=super.onKeyPreIme(keyCode, event);
            if (keyCode==KeyEvent.KEYCODE_BACK)
            {
                m_activity.editTextOnBackKey();
            }
            return retval;
        }
        
        /**
         * Places the field in pixels from the left and top; the bottom margin is derived from the
         * screen height so the field keeps height sy when aligned to the parent bottom, for
         * example screen height 1000, y 600 and sy 50 give a bottom margin of 350. The cast needs
         * the field to be inside a RelativeLayout already.
         */
        public void setSize(int x,int y,int sx,int sy) 
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.leftMargin   = x;
            lp.topMargin    = y;
            lp.bottomMargin = Activity.screenHeight - (y + sy);
            lp.width        = sx; lp.height=sy;
            lp.alignWithParent = true;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            setLayoutParams(lp);
        }
    }

    /**
     * Converts the engine codes to an input type and an IME action, then passes them to the
     * current instance.
     */
    public static void acquire(int id, int keyboardType,int capitalize, int returnKey, int y, String text, String pattern_string)
    {
        int inputType = InputType.TYPE_CLASS_TEXT;            

        switch (keyboardType)
        {
        case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL; 
            break;
        case NATIVE_URL_KEYBOARD:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case NATIVE_NUMBER_PAD_KEYBOARD: 
            inputType = InputType.TYPE_CLASS_NUMBER;
            break;
        case NATIVE_PHONE_PAD_KEYBOARD:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;
        case NATIVE_NAME_PHONE_PAD_KEYBOARD:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            break;
        case NATIVE_EMAIL_KEYBOARD:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        }
        // Always replaced by the switch below, whose default case picks IME_ACTION_DONE.
        int ime=EditorInfo.IME_ACTION_NONE;

        switch (returnKey)
        {
        case NATIVE_RETURN_GO_KEY:
            ime=EditorInfo.IME_ACTION_GO;
            break;
        case NATIVE_RETURN_SEARCH_KEY:
            ime=EditorInfo.IME_ACTION_SEARCH;
            break;
        case NATIVE_RETURN_SEND_KEY:
            ime =  EditorInfo.IME_ACTION_SEND;
            break;
        case NATIVE_RETURN_NEXT_KEY:
            ime = EditorInfo.IME_ACTION_NEXT;
            break;
        case NATIVE_RETURN_DEFAULT_KEY:
        default:
            ime = EditorInfo.IME_ACTION_DONE;
            break;
        }

        switch (capitalize)
        {
        case NATIVE_AUTO_CAPITALIZE_ALL:
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            break;

        case NATIVE_AUTO_CAPITALIZE_WORDS:
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            break;

        case NATIVE_AUTO_CAPITALIZE_SENTENCE:
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            break;
        
        case NATIVE_AUTO_CAPITALIZE_NONE:
            break;
        
        default:
            break;
        }
        s_textView.acquire(id,inputType, ime, y, text,pattern_string);
    }

    
    public void acquire(final int id, final int inputType, final int _ime
                       ,int y
                       ,final String text,final String pattern_string)
    {
        // Scales y down by the content scale, adds a ninth of the screen height and caps the
        // result at 100 pixels above the bottom; for example y 300, scale 2 and screen height 900
        // give min(150 + 100, 800) = 250. It is computed on the calling thread before the UI task
        // is posted.
        int                 y_device = Math.min(Math.round(y / GLSurfaceView.getContentScale() + Activity.screenHeight / 9.0f), Activity.screenHeight-100);
        
        m_activity.runOnUiThread(
            new Runnable() 
            {
              public void run() 
              {
                  EditText oldView;
                  EditText newView;
                  newView = new EditText(m_activity);
                  // Text size of 1 pixel, a transparent background and the 50 by 50 size set below
                  // keep the field barely visible while it still takes focus and input.
                  newView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,1);
                  newView.setSingleLine(true);
                  newView.setHorizontallyScrolling(true);
                  newView.setInputType(inputType);
                  newView.setVisibility(View.VISIBLE);
                  newView.setGravity(Gravity.LEFT | Gravity.TOP);
                  newView.setCursorVisible(true);
                  newView.setFocusableInTouchMode(true);
                  newView.setBackgroundColor(Color.TRANSPARENT);
                  // IME_FLAG_NO_FULLSCREEN keeps the input method from switching to its
                  // full-screen editor, which would show this field's text.
                  newView.setImeOptions(_ime | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                  m_textInputWrapper.ime_action = _ime;
                  // The text is set before the watcher is attached, so the initial text is not
                  // reported through changed.
                  newView.setText(text);
                  m_textInputWrapper.text       = text;
                  m_textInputWrapper.pattern    = Pattern.compile(pattern_string, Pattern.DOTALL);
                  oldView             = m_keyboardText;
                  m_keyboardText      = newView;
                  m_acquireId         = id;
                  // setSize must come after addView, because its cast only works once the field
                  // has RelativeLayout parameters from this layout.
                  m_keyboardLayout.addView(m_keyboardText);
                  m_keyboardText.setSize(0, y_device,50,50);
                  m_keyboardText.addTextChangedListener(m_textInputWrapper);
                  m_keyboardText.setOnEditorActionListener(m_textInputWrapper);
                  m_keyboardText.requestFocusFromTouch();
                  m_inputService.showSoftInput(m_keyboardText, 0);
                  // The previous field is removed only after the new one is added, focused and
                  // given the keyboard request.
                  if (oldView != null)
                  {
                      m_keyboardLayout.removeView(oldView);
                  }
              }
            });
    }

    /**
     * Runs on the UI thread, hiding the keyboard for the current field's window and removing that
     * field from the layout.
     */
    public static void release()
    {
        s_textView.m_activity.runOnUiThread(new Runnable() 
        {
          public void run() 
          {
              s_textView.m_inputService.hideSoftInputFromWindow(s_textView.m_keyboardText.getWindowToken(), 0);
              s_textView.m_keyboardLayout.removeView(s_textView.m_keyboardText);
          }
        });
    }
}
