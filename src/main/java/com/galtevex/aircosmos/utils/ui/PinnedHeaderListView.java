package com.galtevex.aircosmos.utils.ui;

import android.view.View;

/**
 * Holds the contract of an adapter whose list keeps its current section header pinned on top.
 */
public class PinnedHeaderListView {

    public interface PinnedHeaderAdapter {
        /**
         * The header state at this list position.
         */
        int getPinnedHeaderState(int position);

        /**
         * Fills the header view for this list position, drawn at the given alpha (0-255).
         */
        void configurePinnedHeader(View header, int position, int alpha);
    }
}
