package com.synetix.joywok.tools;

import android.content.Context;
import android.icu.text.Transliterator;

/**
 * Turns Chinese names into pinyin, for sorting and searching people by name. Characters that are
 * not Han stay as they are.
 */
public class PinYinConverter {
    private static PinYinConverter sConverter;
    private final Transliterator mTransliterator;

    private PinYinConverter() {
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
    }

    public static synchronized PinYinConverter shareConverter(Context context) {
        if (sConverter == null) {
            sConverter = new PinYinConverter();
        }
        return sConverter;
    }

    /** The pinyin of every character, joined without spaces or tones: "张三" gives "zhangsan". */
    public String getFullPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(pinyinOf(text.charAt(i)));
        }
        return sb.toString();
    }

    /** The first letter of each character's pinyin: "张三" gives "zs". */
    public String getFirstCharacters(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String py = pinyinOf(text.charAt(i));
            if (py.length() > 0) {
                sb.append(py.charAt(0));
            }
        }
        return sb.toString();
    }

    private String pinyinOf(char c) {
        if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
            return String.valueOf(c);
        }
        return mTransliterator.transliterate(String.valueOf(c)).trim();
    }
}
