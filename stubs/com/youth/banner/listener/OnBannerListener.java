// Stand-in for Banner 1.4 (com.youth.banner): page tap callback, 0-based position in the image list.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
