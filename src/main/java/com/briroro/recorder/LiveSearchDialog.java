/*
 * Runs a reusable search dialog. Subclasses fill in the title, prompt, hint and icon resources in
 * onAttachContext and supply prepareSearch and search. Each show inflates a fresh layout and
 * dialog, binds its views into the fields and applies any resource id above zero. A search is
 * submitted from the button or the keyboard's search action: submitSearch trims the text, switches
 * to the loading state, scrolls the list to the top and hands the query to search. Results are
 * shown by calling setState with NORMAL or EMPTY.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public abstract class LiveSearchDialog implements View.OnClickListener {
    protected EditText searchEdit;
    protected ProgressBar loadingView;
    protected RecyclerView resultList;
    protected View emptyView;
    protected Context context;
    protected CustomDialog dialog;
    protected View searchButton;
    protected ItemSelectedListener itemListener;
    protected TextView emptyPrompt;
    protected int titleRes;
    protected int promptRes;
    protected int hintRes;
    protected int iconRes;
    private ImageView emptyIcon;

    public LiveSearchDialog(Context context) {
        this.context = context;
        // Called from the constructor, before any subclass field initializers run. Values set
        // there on this class's fields survive, but fields the subclass initializes itself are
        // later overwritten by their initializers.
        onAttachContext(context);
    }

    protected abstract void onAttachContext(Context context);

    /**
     * Must run before any method that touches the views, such as setState or hideKeyboard, because
     * bindViews here is the only place the view fields are set. Calling it again replaces them
     * with a new layout and dialog.
     */
    public void show() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.fenix_live_add_group_dialog, null);
        bindViews(rootView);
        dialog = new CustomDialog(context);
        // A resource id of zero or less means unset: the title falls back to the add-group string,
        // and the prompt, hint and icon keep their layout values.
        dialog.setTitle(titleRes > 0 ? titleRes : R.string.fenix_add_group);
        dialog.setCustomView(rootView);
        dialog.setPadding(0, 0, 0, 0);
        dialog.setFullWidth(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                onDismissed(d);
            }
        });
        if (promptRes > 0) {
            emptyPrompt.setText(promptRes);
        }
        if (hintRes > 0) {
            searchEdit.setHint(hintRes);
        }
        if (iconRes > 0) {
            emptyIcon.setImageResource(iconRes);
        }
        dialog.show();
    }

    protected void onDismissed(DialogInterface dialog) {
        Logger.log("lisedialog", "LiveSearchDialog dismiss...");
    }

    private void bindViews(View rootView) {
        searchEdit = rootView.findViewById(R.id.add_group_edit_text);
        searchButton = rootView.findViewById(R.id.add_group_search);
        searchButton.setOnClickListener(this);
        loadingView = rootView.findViewById(R.id.add_group_loading);
        resultList = rootView.findViewById(R.id.add_group_recycler_view);
        resultList.setLayoutManager(new LinearLayoutManager(context));
        emptyView = rootView.findViewById(R.id.add_group_empty_view);
        emptyPrompt = rootView.findViewById(R.id.search_empty_prompt_text);
        emptyIcon = rootView.findViewById(R.id.live_search_empty_icon);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard open while the field has focus. The window can be
                    // null, so it is checked first.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit is applied, so it sees the old text. It fires when an edit
                // starts from an empty field, for instance on typing the first letter, not when
                // the last letter is deleted.
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    onSearchCleared();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action submits; returning false for other actions leaves default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });
    }

    protected void onSearchCleared() {
        Logger.log("lisedialog", "onSearchContentChanged");
    }

    private void submitSearch() {
        // prepareSearch runs on every submit, even when the query then turns out to be empty.
        prepareSearch();
        String query = searchEdit.getEditableText().toString().trim();
        // Whitespace-only input such as "   " trims to empty and is ignored, which leaves the
        // current state as it is.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        setState(SearchState.LOADING);
        resultList.scrollToPosition(0);
        search(query);
    }

    protected abstract void prepareSearch();

    protected abstract void search(String keyword);

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            submitSearch();
        }
    }

    protected void setState(SearchState state) {
        // Exactly one of the list, the loading view and the empty view is visible; the other two
        // are GONE and take no space.
        resultList.setVisibility(state == SearchState.NORMAL ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so it works only after show has bound the views.
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    public void setItemListener(ItemSelectedListener listener) {
        itemListener = listener;
    }

    public interface ItemSelectedListener {
        void onItemSelected(Object param);
    }

    public enum SearchState {
        LOADING, NORMAL, EMPTY
    }
}
