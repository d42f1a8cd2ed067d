/*
 * Integer ids for data-binding variables; _all, 0, stands for every property.
 */
package com.galritro.apac.common;

public class BR {
  public static final int _all = 0;

  public static final int TNOnClickHandler = 1;

  public static final int TNRecyclerItem = 2;

  public static final int TNViewModel = 3;
}
