/*
 * Position-indexed source of items of type T, sized by size().
 */
package com.uc.videomaker.base.holder;

public interface ItemProvider<T> {
    int size();

    T getItem(int position);
}
