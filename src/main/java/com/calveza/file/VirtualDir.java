package com.calveza.file;

/**
 * 虚拟目录的标记接口。
 */
public interface VirtualDir {

}
