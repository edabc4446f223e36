/*
 * Wraps one mutable int, used as a cell's css value; DEF holds 0.
 */
package com.tallelio.report;

/**
  * 坐标
  *
  */
public final class Point{
  public int point ;
  public Point(int p){
    point = p ;
  }
  public static final Point DEF = new Point(0);
}
