/*
 * Declares a queue that adds items at its tail and can be emptied.
 */
package com.drariria.task;

public interface Queue<T> {
    /**加入队列末端 */
    boolean add(T obj);
    /**清空队列*/
    void clean();
}
