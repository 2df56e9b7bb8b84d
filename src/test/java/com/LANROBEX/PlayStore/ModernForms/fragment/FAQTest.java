/*
 * Seeds two question-and-answer pairs in the cloud before signing in, opens the FAQ page from the
 * menu, finds both questions in its list, taps the second one and checks that the display page
 * shows that question with its own answer.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;

import standin.Cloud;

/** The FAQ list from the cloud, and one answer. */
public class FAQTest extends AppTest {
    @Test
    public void listsTheQuestionsAndShowsTheAnswerOfOne() {
        // Both entries are added before sign-in and before the page opens, so the list shown must
        // already hold them.
        Cloud.get().addFaq("How do I reset my fan?", "Hold the light button for 10 seconds.");
        Cloud.get().addFaq("Does the fan work offline?", "Yes, on your home network.");
        MainActivity main = signedIn();
        openMenuEntry(main, R.id.button7);
        waitForPage(main, FAQFragment.class);
        RecyclerView list = (RecyclerView) onPage(main, R.id.faq_results_recyclerview);
        row(list, R.id.faq_question_text, "How do I reset my fan?");
        // Tapping the second row rather than the first checks that the answer shown belongs to the
        // tapped row and not to the head of the list.
        click(row(list, R.id.faq_question_text, "Does the fan work offline?"));
        waitForPage(main, FAQDisplayFragment.class);
        assertEquals("Does the fan work offline?", ((TextView) onPage(main, R.id.faqdisplay_question_textview)).getText().toString());
        assertEquals("Yes, on your home network.", ((TextView) onPage(main, R.id.faqdisplay_answer_textview)).getText().toString());
    }
}
