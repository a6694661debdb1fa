/*
 * Turns LiveSearchDialog into a search for game categories. search cancels any earlier request and
 * starts a new one, and its callback either fills a RecyclerView with the results or switches the
 * dialog to the empty state. Each row shows a game name; tapping it passes the game to the
 * OnItemSelectedListener and closes the dialog. Dismissing cancels the request in flight, and any
 * results that still arrive are ignored because the callback checks that the dialog is showing.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;
import retrofit2.Call;

public class TwitchSearchDialog extends LiveSearchDialog {
    private CategoryAdapter categoryAdapter;
    /**
     * The adapter reads this list by reference; it is replaced as a whole on each non-empty
     * result.
     */
    private List<GameItem> categories;
    private Call searchRequest;
    private OnItemSelectedListener itemListener;

    public interface OnItemSelectedListener {
        void onItemSelected(GameItem category);
    }

    public TwitchSearchDialog(Context context) {
        super(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }

    /**
     * Supplies the title, empty-result prompt, hint and icon resources that the base dialog shows.
     */
    @Override
    protected void onAttachContext(Context context) {
        titleRes = R.string.fenix_live_search_category;
        promptRes = R.string.fenix_twitch_search_no_result_prompt;
        hintRes = R.string.fenix_twitch_search_hint;
        iconRes = R.drawable.fenix_no_category_icon;
    }

    @Override
    protected void onDismissed(DialogInterface dialog) {
        Logger.log(TAG, "twitch search dialog dismiss");
        // submitSearch only cancels the outstanding request; it does not send a new one.
        submitSearch();
    }

    @Override
    protected void prepareSearch() {
        Logger.log(TAG, "facebook prepareSearch");
    }

    @Override
    protected void search(String content) {
        submitSearch();

        // The new call is kept so the next search or a dismiss can cancel it.
        searchRequest = TwitchApi2.searchGame(content,categoryListener);
    }

    private void submitSearch() {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
    }


    @Override
    protected void onSearchCleared() {
        Logger.log(TAG, "twitch onSearchContentChanged");
    }

    private TwitchApi2.GameListCallback categoryListener = new TwitchApi2.GameListCallback() {
        @Override
        public void onError(int errorType, Exception cause) {
            // An error just returns the dialog to the normal state and leaves any earlier results
            // listed.
            setState(LiveSearchDialog.SearchState.NORMAL);
        }

        @Override
        public void onGamesLoaded(List<GameItem> games) {
            // Results that arrive after dismissal are dropped.
            if (!dialog.isShowing()) {
                return;
            }

            if (games != null && games.size() > 0) {
                categories = games;
                // The adapter is created on the first non-empty result and only notified after
                // that, since it reads categories directly.
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryAdapter();
                    resultList.setAdapter(categoryAdapter);
                } else {
                    categoryAdapter.notifyDataSetChanged();
                }
                setState(LiveSearchDialog.SearchState.NORMAL);
            } else {
                // A null or empty result shows the empty state but leaves the previous categories
                // field in place.
                setState(LiveSearchDialog.SearchState.EMPTY);
            }
            hideKeyboard();
        }
    };

    class CategoryAdapter extends RecyclerView.Adapter {
        private CategoryAdapter() {}

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_search_category_item_layout, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((CategoryViewHolder) viewHolder).bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            // The adapter is attached only after categories has been set to a non-empty list, so
            // categories is non-null here.
            return categories.size();
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameView;
        private GameItem category;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.search_category_container);
            nameView = itemView.findViewById(R.id.category_name);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes on any tap, even when no category was bound or no listener
                    // is set.
                    if (category != null && itemListener != null) {
                        Logger.log(TAG,"select game = " + category.gameName);
                        itemListener.onItemSelected(category);
                    }
                    dialog.dismiss();
                }
            });
        }

        public void bind(GameItem category) {
            // A holder bound after dismissal keeps its previous category and text.
            if (!dialog.isShowing()) {
                return;
            }
            this.category = category;
            nameView.setText(category.gameName);
        }
    }


    private static final String TAG = "twigaseadialog";
}
