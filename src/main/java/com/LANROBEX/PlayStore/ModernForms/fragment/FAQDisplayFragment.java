/*
 * Shows one FAQ entry, its question and answer. newInstance stores the entry as JSON text in the
 * arguments, onCreate parses it with Gson into a FAQObject, and onCreateView writes its two
 * strings into the text views. On tablets the logo is resized and the texts are enlarged.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.FAQsResponse;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.google.gson.Gson;

public class FAQDisplayFragment extends Fragment
{
    private static final String PARAMS_FAQ = "faq_obj";

    private TextView question;
    private TextView answer;
    private ImageView iv_logo;
    private TextView textView18;

    private FAQsResponse.FAQObject theObject;

    public FAQDisplayFragment() { }

    /**
     * The string must be JSON shaped like FAQsResponse.FAQObject, since onCreate parses it with
     * Gson.
     */
    public static FAQDisplayFragment newInstance(String faq)
    {
        FAQDisplayFragment fragment = new FAQDisplayFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_FAQ, faq);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            Gson gson = new Gson();
            String faqObj = getArguments().getString(PARAMS_FAQ);
            // A missing or empty argument leaves theObject null, and both text views then get null
            // text.
            if (!TextUtils.isEmpty(faqObj)) {
                theObject = gson.fromJson(faqObj, FAQsResponse.FAQObject.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_faqdisplay, container, false);

        question = view.findViewById(R.id.faqdisplay_question_textview);
        iv_logo = view.findViewById(R.id.imageView21);

        textView18 = view.findViewById(R.id.textView18);

        question.setText(theObject != null ? theObject.getQuestion() : null);

        answer = view.findViewById(R.id.faqdisplay_answer_textview);
        answer.setText(theObject != null ? theObject.getAnswer() : null);


        if (AppUtils.isTablet()) {

            changeSizeForTab();
        }


        return view;
    }

    /**
     * setTextSize with a bare number uses sp units, so the three texts become 27 sp.
     */
    private void changeSizeForTab()
    {
        AppUtils.setIvLogoForTablet(iv_logo);
        question.setTextSize(27);
        answer.setTextSize(27);
        textView18.setTextSize(27);
    }
}
