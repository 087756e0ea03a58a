/*
 * Holds an image's width, height and URL. Validation accepts the image only when both sides fall
 * within 1..32768 pixels, and logs a verbose message otherwise.
 */
package com.synetix.joywok.data;

import android.util.Log;

/**
 * JM核心数据对象.
 * 图片元数据.
 * <p>
 * 用于描述图片.
 * </p>
 */
public class JMImageMeta extends JMData {
    private static final long serialVersionUID = 1L;
    public int          width ;         //Num: 图片宽度.
    public int          height ;        //Num: 图片高度.
    public String       url ;           //Str: 图片URL.

    @Override
    public boolean validateMember() {
        boolean ret = false;
        // Both sides must be in 1..32768. For example, 0x100 or 40000x10 fails: it logs the class
        // name and returns false without reaching the superclass check.
        if (this.width > 0 && this.width <= 32768 && this.height > 0 && this.height <= 32768)
            ret = super.validateMember();
        else
            Log.v("", String.format("JM Parse:Invalid image size in %s.",
                    getClass().getName()));
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("JMImageMeta[");
        buf.append("w=").append(this.width).append(",");
        buf.append("h=").append(this.height).append(",");
        buf.append("url=").append(this.url).append("]");

        return buf.toString();
    }
}
