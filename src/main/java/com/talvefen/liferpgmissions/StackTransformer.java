/*
 * Page transform that makes the incoming page slide in over the current one. Pages at offset -1 or
 * lower, above 1, or exactly 1 are hidden.
 */
package com.talvefen.liferpgmissions;

import android.view.View;

public class StackTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        if (position <= -1.0F) {
            view.setVisibility(View.GONE);
        } else if (position <= 0.0f) {
            view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
            if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
        } else if (position <= 1.0f) {
            // Cancels the page's scroll offset. For example, position 0.25 on a 400 px page gives
            // translationX −100.
            view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
            if (position == 1.0f) view.setVisibility(View.GONE);
            else if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
