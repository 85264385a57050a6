package com.uc.videomaker.base.holder;

/**
 * View容器
 */
public interface ViewHost extends ViewProvider {
}
