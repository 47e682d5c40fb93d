package com.samsung.sphoto.module.thumb.handle;

/**
 * Content that QuickScroll can scroll: gives the label shown beside the handle for a child.
 */
public interface Scrollable {

    String getIndicatorForPosition(int childposition);

    int getScrollPosition(int childposition);
}
