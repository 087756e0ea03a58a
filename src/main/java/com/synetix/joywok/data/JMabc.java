package com.synetix.joywok.data;

import java.util.List;

/**
 * JM核心数据对象.
 *
 * <p>
 *  ABC任务.
 * </p>
 *  isCache: 用来展示数据是缓存的内容
 */
public class JMabc extends JMData {
    /**
     * isCache marks data shown from the cache rather than from a fresh fetch.
     */
    public List<JMTask> objects;
    public JMRec rec;
    public boolean isCache = false;
}
