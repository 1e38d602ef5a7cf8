/*
 * Test implementation of IBilling that records each callback as a single "Method(argument)" string
 * in answers and prints it, so tests can ask for the latest argument a method received; ShowLog
 * only prints.
 */
package com.ixberia.example;

import com.ixberia.google.purchasing.IBilling;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity's side of IBilling, as the game's C# implements it: prints each answer and keeps it, as
 * "Method(argument)".
 */
public class UnityBilling implements IBilling {
    /**
     * Oldest first; every answer is appended and none is replaced.
     */
    public final List<String> answers = new ArrayList<>();

    private void answer(String method, String argument) {
        String line = method + "(" + argument + ")";
        answers.add(line);
        System.out.println("IBilling <- " + line);
    }

    /** The argument of the last answer of this method, or null. */
    public String last(String method) {
        // Scans from the newest entry so repeated callbacks give their latest argument; for
        // example, "OnPurchaseFailed(gems, X)" gives "gems, X" for OnPurchaseFailed.
        for (int i = answers.size() - 1; i >= 0; i--) {
            String line = answers.get(i);
            // Matching on the method name plus "(" keeps a name from matching a longer name that
            // starts with it, such as OnInit against OnInitFailed.
            if (line.startsWith(method + "(")) return line.substring(method.length() + 1, line.length() - 1);
        }
        return null;
    }

    @Override
    public void ShowLog(String message) {
        System.out.println("  billing: " + message);
    }

    @Override
    public void OnInitFailed(String error) {
        answer("OnInitFailed", error);
    }

    @Override
    public void OnInitSuc(String productDetailsJson) {
        answer("OnInitSuc", productDetailsJson);
    }

    @Override
    public void OnPurchaseFailed(String productID, String failureReason) {
        // Both arguments are joined by ", ", which the tests match with startsWith on the product
        // ID.
        answer("OnPurchaseFailed", productID + ", " + failureReason);
    }

    @Override
    public void OnPurchaseSuc(String receiptData) {
        answer("OnPurchaseSuc", receiptData);
    }

    @Override
    public void OnQueryPurchasesOk() {
        // The argument is empty, so once this has been called last returns "" rather than null.
        answer("OnQueryPurchasesOk", "");
    }

    @Override
    public void OnRestoreTransactions() {
        answer("OnRestoreTransactions", "");
    }

    @Override
    public void OnVerification(String receiptData) {
        answer("OnVerification", receiptData);
    }
}
