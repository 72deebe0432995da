/*
 * Drives the on-screen text field the way the engine would, through TextView.acquire and
 * TextView.release. It then plays the phone's keyboard through the InputConnection that the
 * field's edit view hands out. Each test starts from Engine.reset and a newly launched activity.
 * It then checks the edit view's text, focus and parent, or the entries recorded for the engine's
 * callbacks, such as "TextView.changed(3, 123)", which Engine.record builds from the method name
 * and its comma-separated arguments.
 */
package com.evrevel;

import static android.text.InputType.*;
import static android.view.inputmethod.EditorInfo.*;
import static com.evrevel.DialogTest.idle;
import static com.evrevel.DialogTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextViewTest {
    Activity activity;

    @Before
    public void setUp() {
        // Engine keeps its entries and query answers in static fields shared by every test, so
        // they are cleared before each launch.
        Engine.reset();
        activity = Launch.launch().get();
    }

    /** The engine asks for a field; the phone's keyboard connects to it and reads its attributes. */
    static InputConnection acquire(int id, int keyboard, int capitalize, int returnKey, String text, String pattern, EditorInfo attributes) {
        TextView.acquire(id, keyboard, capitalize, returnKey, 600, text, pattern);
        // The edit view is looked up only after idle(), so any main-thread work that acquire
        // leaves queued has run first.
        idle();
        // Android's onCreateInputConnection writes the field's input type and IME options into the
        // given EditorInfo. That is how the table test reads them back from its own attributes
        // object.
        return TextView.s_textView.m_keyboardText.onCreateInputConnection(attributes);
    }

    @Test
    public void typedTextReachesTheEngineOnlyWhileItMatchesThePattern() {
        // Field 3 starts as "12" and accepts at most four digits. Committing "3" makes "123",
        // which fits, so it is kept and sent. Committing "x" would make "123x", which is refused,
        // so the text stays "123".
        InputConnection keyboard = acquire(3, 4, 0, 0, "12", "[0-9]{0,4}", new EditorInfo());
        keyboard.commitText("3", 1);
        keyboard.commitText("x", 1);
        assertEquals("123", TextView.s_textView.m_keyboardText.getText().toString());
        // Committing "45" would make "12345", five digits, one more than {0,4} allows, so this
        // commit is refused as well.
        keyboard.commitText("45", 1);
        assertEquals("123", TextView.s_textView.m_keyboardText.getText().toString());
        // Deleting one character before the cursor leaves "12". That still matches, so it becomes
        // the second distinct entry.
        keyboard.deleteSurroundingText(1, 0);
        // A revert puts back the last accepted text, which may be sent again.
        assertEquals(List.of("TextView.changed(3, 123)", "TextView.changed(3, 12)"), sent("TextView.").stream().distinct().toList());
    }

    @Test
    public void onlyTheConfiguredEditorActionSendsEnterKey() {
        // Return key 3 maps to IME_ACTION_SEND in the table below. So IME_ACTION_DONE is ignored,
        // and only the SEND action records an enterKey for field 5.
        InputConnection keyboard = acquire(5, 0, 0, 3, "", ".*", new EditorInfo());
        keyboard.performEditorAction(IME_ACTION_DONE);
        keyboard.performEditorAction(IME_ACTION_SEND);
        assertEquals(List.of("TextView.enterKey(5)"), sent("TextView."));
    }

    @Test
    public void keyboardReturnKeyAndCapitalisationGiveTheInputTypeAndAction() {
        // keyboard, capitalize, return key -> input type, IME action
        int[][] cases = {
            {0, 1, 0, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS, IME_ACTION_DONE},
            {1, 3, 9, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_CHARACTERS, IME_ACTION_DONE},
            {2, 0, 1, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED | TYPE_NUMBER_FLAG_DECIMAL, IME_ACTION_GO},
            {3, 0, 2, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI, IME_ACTION_SEARCH},
            {4, 0, 3, TYPE_CLASS_NUMBER, IME_ACTION_SEND},
            {5, 0, 4, TYPE_CLASS_PHONE, IME_ACTION_NEXT},
            {6, 2, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PERSON_NAME | TYPE_TEXT_FLAG_CAP_SENTENCES, IME_ACTION_DONE},
            {7, 0, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, IME_ACTION_DONE},
        };
        // Each row is acquired as field 1 with a fresh EditorInfo, so its assertions see only what
        // that row wrote. Return keys 0 and 9 both expect IME_ACTION_DONE.
        for (int[] c : cases) {
            EditorInfo attributes = new EditorInfo();
            acquire(1, c[0], c[1], c[2], "", ".*", attributes);
            assertEquals("keyboard " + c[0], c[3], attributes.inputType);
            // IME_MASK_ACTION keeps only the action bits of imeOptions, leaving out flags such as
            // the one checked next.
            assertEquals("return key " + c[2], c[4], attributes.imeOptions & IME_MASK_ACTION);
            // Every row must also ask the keyboard not to switch to its full-screen editing mode.
            assertNotEquals(0, attributes.imeOptions & IME_FLAG_NO_FULLSCREEN);
        }
    }

    @Test
    public void aNewFieldReplacesTheOldAndReleaseRemovesItAndHidesTheKeyboard() {
        // The shadow of this manager reports whether the soft keyboard is showing.
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        acquire(1, 0, 0, 0, "a", ".*", new EditorInfo());
        TextView.EditText first = TextView.s_textView.m_keyboardText;
        acquire(2, 0, 0, 0, "b", ".*", new EditorInfo());
        TextView.EditText second = TextView.s_textView.m_keyboardText;
        // Acquiring field 2 detaches field 1's edit view from its parent. The new view sits in
        // m_keyboardLayout with focus, and the keyboard is up.
        assertNull(first.getParent());
        assertSame(TextView.s_textView.m_keyboardLayout, second.getParent());
        assertTrue(second.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        TextView.release();
        // The checks follow an idle, so release is expected to take effect once queued main-thread
        // work has run.
        idle();
        assertNull(second.getParent());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
