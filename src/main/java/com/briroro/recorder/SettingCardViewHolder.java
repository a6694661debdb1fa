/*
 * Fills a card row from a SettingCardBuilder each time the row is bound, and lets the builder's
 * bind callback adjust fields first. Each view is reset on both branches of its check, so a
 * recycled row shows only the current card's data.
 */
package com.briroro.recorder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class SettingCardViewHolder extends SettingViewHolder {

    private ImageView iconView;
    private View dotView;
    private TextView summaryView, operationView;

    public SettingCardViewHolder(View itemView) {
        super(itemView);
        dotView = itemView.findViewById(R.id.setting_card_dot);
        summaryView = itemView.findViewById(R.id.setting_item_summary);
        operationView = itemView.findViewById(R.id.setting_item_operation);
        iconView = itemView.findViewById(R.id.setting_card_icon);
    }

    @Override
    public void bind(SettingItemBuilder builder) {
        final SettingCardBuilder cardBuilder = (SettingCardBuilder) builder;
        // The callback runs before any field is read, so values it writes appear in this same
        // bind.
        if (cardBuilder.binder != null) {
            cardBuilder.binder.bind(cardBuilder);
        }

        // The base bind is not called, so the title is set here directly.
        titleView.setText(cardBuilder.title);
        // INVISIBLE rather than GONE keeps the dot's space, so the layout does not shift when the
        // dot toggles.
        dotView.setVisibility(cardBuilder.showDot ? View.VISIBLE : View.INVISIBLE);
        // Null and empty summaries both hide the view with GONE, which removes its space.
        if (!TextUtils.isEmpty(cardBuilder.summary)) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(cardBuilder.summary);
        } else {
            summaryView.setVisibility(View.GONE);
        }
        // Operation text and icon are cleared when unset, so a recycled row never keeps
        // content from the card it showed before.
        if (!TextUtils.isEmpty(cardBuilder.operation)) {
            operationView.setText(cardBuilder.operation);
        } else {
            operationView.setText(null);
        }
        if (cardBuilder.iconRes != 0) {
            iconView.setImageResource(cardBuilder.iconRes);
        } else {
            iconView.setImageDrawable(null);
        }
        // A null listener clears any listener left from a previous bind.
        itemView.setOnClickListener(cardBuilder.clickListener);
    }

}
