/*
 * Single-method contract for anything that can hand back an Android View.
 */
package com.uc.videomaker.base.holder;

import android.view.View;

/**
 * View供应商
 */
public interface ViewProvider {
    View getView();
}
