/*
 * Manages the free ranges of a linear address space of fixed size with best-fit allocation. Each
 * free half-open range [start,end) is recorded twice. freePoints maps its two endpoints to each
 * other, so a released chip can find and merge with free neighbours by lookup. sizeIndex groups
 * ranges by length, so assignChip can take the smallest one that fits. The private helpers are
 * called only from the constructor and the two synchronized methods, which keep both indexes in
 * step.
 */
package com.evdedex.core;

import java.util.HashMap;
import java.util.TreeMap;

public class ArraySpace {

    /**
     * 数组的总大小
     */
    private final long size;
    /**
     * 数组的剩余未使用空间
     */
    private long free;

    /**
     * 快速索引，把索引点和索引点在同一块中的另一索引点形成映射关系
     */
    HashMap<Long, Long> freePoints = new HashMap();
    /**
     * 通过size对应出所有size大小的可用地址索引
     */
    TreeMap<Long, Areas> sizeIndex = new TreeMap();


    /**
     * 创建指定容量的空间管理
     *
     * @param size 分配的大小
     */
    public ArraySpace(long size) {
        super();
        this.free = size;
        this.size = size;
        assignArea(0, size);
    }



    /**
     * 分配一片容量为size的区域
     *
     * @param size
     * @return long[0]:开始地址,long[1]:结束地址
     */
    synchronized long[] assignChip(long size) {

        // ceilingKey gives the smallest free length not below the request; with free ranges of 150
        // and 470, a request for 100 is taken from the 150 one.
        Long key = sizeIndex.ceilingKey(size);
        if (key == null) {
            throw new OutOfMemoryError("缓冲区溢出");
        }
        long chip[] = getSizeArea(key);
        // The chosen range leaves the point index before it is split, so its old endpoints no
        // longer count as free.
        freePoints.remove(chip[0]);
        freePoints.remove(chip[1]);

        // The chip is cut from the front and any remainder goes back as a new free range; from a
        // fresh 1000, a request for 30 returns {0,30} and indexes (30,1000) under 970, while an
        // exact fit re-adds nothing.
        long newChip[] = {chip[0], chip[0] + size};
        chip[0] = newChip[1];
        if (chip[0] < chip[1]) {
            assignArea(chip[0], chip[1]);
        }
        free -= size;
        return newChip;
    }

    /**
     * 释放一块内存区域
     *
     * @param start
     * @param end
     */
    synchronized void releaseChip(long start, long end) {
        free += (end - start);
        Long farEnd;
        // If a free range ends exactly at start, freePoints maps start to that range's beginning;
        // its entries in both indexes are dropped and start moves back to cover it.
        farEnd = freePoints.remove(start);
        if (farEnd != null) {
            long top = farEnd;
            freePoints.remove(top);
            removeSizeArea(top, start);
            start = top;
        }
        // Same merge on the tail side: releasing (330,530) next to free (530,1000) finds 1000 at
        // key 530, drops (530,1000), and extends end to 1000.
        farEnd = freePoints.remove(end);
        if (farEnd != null) {
            long tail = farEnd;
            freePoints.remove(tail);
            removeSizeArea(end, tail);
            end = tail;
        }
        // The merged range is indexed once, so no two free ranges are left touching at this point.
        assignArea(start, end);
    }


    /**
     * <pre>
     * 新增一个可用内存区域，在索引结构中会进行以下操作
     * 1.在快速索引表中记录start<==>end点的对应关系
     * 2.在尺寸索引表中增加区域，若尺寸第一次在尺寸索引表中出现，则创建包含此区域的新Areas，否则将此区域添加到已有的Areas
     * </pre>
     *
     * @param start
     * @param end
     */
    private void assignArea(long start, long end) {
        freePoints.put(start, end);
        freePoints.put(end, start);
        addSizeArea(start, end);
    }

    /**
     * 在尺寸索引表中获取具有符合条件key尺寸的可用区域
     *
     * @param key
     * @return
     */
    private long[] getSizeArea(Long key) {
        Areas as = sizeIndex.get(key);
        long chip[] = as.remove();
        // An emptied size bucket is removed so that ceilingKey does not land on a length with no
        // ranges left.
        if (as.length() == 0) {//清除空的尺寸索引表
            sizeIndex.remove(key);
        }
        return chip;
    }

    /**
     * 从尺寸索引表删除一个区域
     *
     * @param start
     * @param end
     */
    private void removeSizeArea(long start, long end) {
        // Finds the bucket by length and drops it once its last range is gone.
        Areas as = sizeIndex.get(end - start);
        if (as.remove(start, end) == 0) {
            sizeIndex.remove(end - start);
        }
    }

    /**
     * 在尺寸索引表中追加一个可用区域
     *
     * @param start
     * @param end
     */
    private void addSizeArea(long start, long end) {
        Areas as = sizeIndex.get(end - start);
        if (as == null) {
            as = new Areas(start, end);
            sizeIndex.put(end - start, as);
        } else {
            as.append(start, end);
        }

    }

    /**
     * 一个组可用区域，每个可用区域属于同样的尺寸
     */
    private static class Areas {
        /**
         * long[n][0]开始索引
         * long[n][1]结束索引
         */
        private long[][] data = new long[1][2];
        /**
         * 数组内部的元素个数
         */
        private int size = 1;

        /**
         * 创建的Areas中包含一个区域
         *
         * @param start 可用区域的起始
         * @param end   可用区域的结束
         */
        Areas(long start, long end) {
            data[0][0] = start;
            data[0][1] = end;
        }

        /**
         * 追加一个可用区域
         *
         * @param start 可用区域的起始
         * @param end   可用区域的结束
         */
        void append(long start, long end) {
            // When full, the array grows by exactly one slot, copying the existing rows each time.
            if (size == data.length) {
                long old[][] = data;
                data = new long[size + 1][2];
                System.arraycopy(old, 0, data, 0, size);
            }
            data[size][0] = start;
            data[size++][1] = end;
        }

        /**
         * 从内部移除一个区域
         *
         * @return long[0]:开始地址,long[1]:结束地址
         */
        long[] remove() {
            // Pops the last-added range, so ranges of one size are reused last in, first out.
            return data[--size];
        }

        /**
         * 删除以start,end标记的区域
         *
         * @param start 可用区域的起始
         * @param end   可用区域的结束
         * @return 执行后的剩余元素数量
         */
        int remove(long start, long end) {
            // A linear scan finds the row; it is swapped into the last slot so removal only
            // shrinks size, and a range that is not present throws, which happens only when
            // freePoints and sizeIndex are out of step.
            int n = -1;
            for (int i = 0; i < size; i++) {
                if (data[i][0] == start && data[i][1] == end) {
                    n = i;
                }
            }
            if (n == -1) {
                throw new RuntimeException("未知异常,在删除chip时未找到指针(" + start + "," + end + ")");
            }

            if (n != size - 1) {
                long temp[] = data[n];
                data[n] = data[size - 1];
                data[size - 1] = temp;
            }
            return --size;
        }

        /**
         * 返回内部可用数组的大小
         *
         * @return
         */
        int length() {
            return size;
        }
    }

    /**
     * Demonstration: after chips of 30, 50, 100, 150 and 200 from 1000, freeing the 150 chip
     * (180,330) and asking for 100 best-fits to (180,280). The next request for 30 then takes
     * (280,310) from the 50 left over.
     */
    public static void main(String args[]) {
        ArraySpace as = new ArraySpace(1000);
        as.assignChip(30);
        as.assignChip(50);
        as.assignChip(100);
        long d[] = as.assignChip(150);
        as.assignChip(200);
        as.releaseChip(d[0], d[1]);
        as.assignChip(100);
        as.assignChip(30);
    }
}
