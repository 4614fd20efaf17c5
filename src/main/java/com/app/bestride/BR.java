package com.app.bestride;

/**
 * The BR class for the current module, generated from xml resources databinding
 */
public class BR {
  /**
   * _all is id 0; no other bindable property ids are declared here.
   */
  public static final int _all = 0;
}
