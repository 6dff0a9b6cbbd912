/*
 * Builds and shows the app's alert dialogs and passes each button press to a small callback
 * interface: a two-button question, a username and password form, and a filename form. One loading
 * dialog is kept in a field, so showing a new one first closes the old one. Closing it can be
 * requested from any thread because the call is moved onto the main looper.
 */
package com.pritetor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's dialogs: a question with two answers, a loading dialog, login and save.
 */
public class DialogUtil {
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static DialogUtil instance;
    /**
     * Bound to the main looper, so hideLoadingDialog can re-post itself there when called from a
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The loading dialog shown last, or null before any is shown and after it has been hidden.
     */
    private AlertDialog loadingDialog;

    public interface IResult {
        void onContinue();

        void onCancel();
    }

    public interface ILoginResult {
        void onLogin(String username, String password);

        void onCancel();
    }

    public interface ISaveResult {
        void onSave(String filename);

        void onCancel();
    }

    public static DialogUtil getInstance() {
        if (instance == null) {
            synchronized (DialogUtil.class) {
                instance = new DialogUtil();
            }
        }
        return instance;
    }

    public void showSimpleDialog(Context context, String message, IResult result) {
        showSimpleDialog(context, message, "OK", "Cancel", result);
    }

    public void showSimpleDialog(Context context, String message, String yes, String no, final IResult result) {
        // Not cancelable, so back or an outside touch does not close it; the dialog ends through a
        // button, which calls one of the two methods.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, (dialog, which) -> result.onContinue())
                .setNegativeButton(no, (dialog, which) -> result.onCancel())
                .show();
    }

    /** Replaces a loading dialog that is still showing. */
    public void showLoadingDialog(Context context, String message) {
        // Closing the earlier dialog first keeps the field pointing at the only loading dialog on
        // screen.
        hideLoadingDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);
        loadingDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).show();
    }

    /** May be called from any thread; the dialog is closed on the main thread. */
    public void hideLoadingDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::hideLoadingDialog);
            return;
        }
        if (loadingDialog != null) {
            // The window check skips dismissing a dialog whose window is already detached. The
            // field is cleared in either case, so later calls do nothing.
            if (loadingDialog.isShowing() && loadingDialog.getWindow().getDecorView().isAttachedToWindow()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    public void showLoginDialog(Context context, final ILoginResult result) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        final EditText username = view.findViewById(R.id.etUsername);
        final EditText password = view.findViewById(R.id.etPassword);
        // Left cancelable, so closing it with back calls neither onLogin nor onCancel; both fields
        // are passed untrimmed.
        new AlertDialog.Builder(context)
                .setTitle("Login")
                .setView(view)
                .setPositiveButton("Login", (dialog, which) ->
                        result.onLogin(username.getText().toString(), password.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> result.onCancel())
                .show();
    }

    public void showSaveDialog(Context context, final ISaveResult result) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_save, null);
        final EditText fileName = view.findViewById(R.id.etFileName);
        new AlertDialog.Builder(context)
                .setTitle("Save settings")
                .setView(view)
                .setPositiveButton("Save", (dialog, which) -> result.onSave(fileName.getText().toString().trim()))
                .setNegativeButton("Cancel", (dialog, which) -> result.onCancel())
                .show();
    }
}
