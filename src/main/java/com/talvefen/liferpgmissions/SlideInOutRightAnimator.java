package com.talvefen.liferpgmissions;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item animator whose removed rows slide out to the right across the list's width.
 */
public class SlideInOutRightAnimator extends SlideInOutLeftAnimator {

    public SlideInOutRightAnimator(RecyclerView recyclerView) {
        super(recyclerView, 1);
    }
}
