package com.drariria.util.image;

import java.awt.Color;
import java.io.File;

/**
 *     图片压缩操作类时用到的参数在不同的底层包会有不同的类存储
 */
public interface ImageScale {

    /**
     *    按比例压缩
     * @param source    源图像
     * @param target    目标图像
     * @param h         长
     * @param w			宽
     * @throws Exception
     */
    void resizeFix(File source , File target , int h , int w) throws Exception;


    /**
     *    规定比例缩放 按宽度和高度 缩放或放大后的图片的宽和高  缩放后的宽高
     * @param source    源图像
     * @param target    目标图像
     * @param h         长
     * @param w			宽
     * @param sh
     * @param sw
     * @param dh
     * @param dw
     * @throws Exception
     */
    void resizeFix(File source , File target , int h , int w , int sh , int sw , int dh , int dw) throws Exception;


    /**
     *      添加文字水印
     * @param source    源图像
     * @param target    目标图像
     * @param x	           x坐标
     * @param y	           y坐标
     * @param targetWidth   宽
     * @param targetHeight  高
     * @param fontSize	    字体大小
     * @param rgb
     * @param color
     * @param Alpha		    透明度
     * @param out
     * @throws Exception
     */
    void imageMark(File source , File target , int x , int y , int targetWidth , int targetHeight,
                   int fontSize , String rgb , Color color , int Alpha, int out) throws Exception;

    /**
     *      添加图片水印
     * @param source    源图像
     * @param target    目标图像
     * @param x         x坐标
     * @param y         y坐标
     * @param targetWidth  宽
     * @param targetHeight 高
     * @param fontSize     字体大小
     * @param compoundImg  要添加的图片
     * @throws Exception
     */
    void imageMark(File source , File target , int x , int y , int targetWidth , int targetHeight,
                   int fontSize , File compoundImg) throws Exception;
}
