// Stand-in for LRecyclerView (com.github.jdsjlzx): end-of-list load-more callback.
package com.github.jdsjlzx.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
