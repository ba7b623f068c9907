/*
 * Checks the user dictionary screen against words written straight through a converter. The test
 * opens the screen and reads rows from its list adapter. openWord() clicks a row and returns the
 * latest dialog, which is the word's edit dialog. Pressing the dialog buttons through the harness
 * saves, deletes or confirms, and the adapter is read again after each step.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest extends HostedTest {
    private ListView list;

    /**
     * Clicking a row opens its edit dialog, and ShadowDialog hands back the most recent dialog
     * shown.
     */
    private AlertDialog openWord(int position) {
        shadowOf(list).performItemClick(position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String word(int position) {
        // Each adapter item is an MmjiWord, whose candidate is the written form shown.
        return ((MmjiWord) list.getAdapter().getItem(position)).getCandidate();
    }

    @Test
    public void listsEditsRefusesEmptyAndDeletesWords() {
        ConvertEngine converter = ConvertEngine.createConverter(host.ims, "ja_JP");
        converter.addUserWords(Arrays.asList(new MmjiWord("山本", "やまもと"), new MmjiWord("中田", "なかた")));
        converter.destroy();

        UserDictionaryActivity activity = Robolectric.buildActivity(UserDictionaryActivity.class).setup().get();
        list = activity.findViewById(RHelper.getResource("id.user_dictionary_word_list"));
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row whose reading can be read directly.
        TextView reading = list.getAdapter().getView(0, null, list).findViewById(RHelper.getResource("id.user_reading"));
        assertEquals("やまもと", reading.getText().toString());

        // an edit replaces the word
        AlertDialog edit = openWord(0);
        ((EditText) edit.findViewById(RHelper.getResource("id.edit_text_user_word"))).setText("山元");
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        // The edited word now comes after 中田, so position 0 is 中田 for the rest of the test.
        assertEquals("中田", word(0));
        assertEquals("山元", word(1));

        // an empty word, then an empty reading, is refused
        edit = openWord(0);
        ((EditText) edit.findViewById(RHelper.getResource("id.edit_text_user_word"))).setText("");
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        // An empty word is refused with a message dialog instead of being saved.
        assertEquals(activity.getString(RHelper.getResource("string.msg_word_not_input")), ImeHarness.dialogMessage());
        edit = openWord(0);
        ((EditText) edit.findViewById(RHelper.getResource("id.edit_text_user_reading"))).setText("");
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(RHelper.getResource("string.msg_reading_not_input")), ImeHarness.dialogMessage());
        // Both refusals left the dictionary at two words.
        assertEquals(2, list.getAdapter().getCount());

        // deleting asks first
        openWord(0);
        // The neutral button asks for deletion first, with a confirmation naming the word.
        ImeHarness.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ImeHarness.dialogMessage().contains("中田"));
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        // Only the positive answer to that confirmation removes 中田, leaving 山元 at position 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("山元", word(0));
    }
}
