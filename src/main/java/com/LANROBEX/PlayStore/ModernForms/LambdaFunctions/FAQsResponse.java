/*
 * The FAQ reply holds a list of entries, each with an id, a question and an answer, read through
 * plain getters.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.ArrayList;

/**
 * Result of windermierGetFAQ. Items stays null when the reply has none.
 */
public class FAQsResponse {
    /**
     * Capitalised to match the reply's key; under another name it would not be filled.
     */
    ArrayList<FAQObject> Items;

    public ArrayList<FAQObject> getItems() {
        return Items;
    }

    public static class FAQObject {
        String id;
        String question;
        String answer;

        public String getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
