/*
 * Contract for a progress dialog: setters fill in its text, progress and cancel behaviour,
 * setListener attaches a DialogCallback, and show displays it.
 */
package com.briroro.recorder;

public interface PremiumDialogView {

    void setProgress(int progress);

    void setMessage(String message);

    void setButtonText(String buttonText);

    void setTitle(String title);

    void setCancelable(boolean cancelable);

    void setListener(DialogCallback listener);

    void show();

    void setFromQuit(boolean fromQuit);
}
