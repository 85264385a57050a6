/*
 * Mutable record of one image's path and whether it is currently selected.
 */
package com.uc.videomaker.business.imgselect.content;

public class ImageItem {
  public String path;
  public boolean selected;
}
