package com.ralrovik.ralrovik.data;

import java.io.Serializable;

/**
 * a point on the display (x, y in pixels)
 */
public class Point implements Serializable {
  private static final long serialVersionUID = 1L;

  public int x = 0;

  public int y = 0;

  public Point() {
  }

  public Point(final int pX, final int pY) {
    x = pX;
    y = pY;
  }

  @Override
  public String toString() {
    return x + "/" + y;
  }
}
