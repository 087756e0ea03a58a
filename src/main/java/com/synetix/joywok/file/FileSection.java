/*
 * Pairs a section title with the attachments listed under it; both fields are public.
 */
package com.synetix.joywok.file;

import com.synetix.joywok.data.JMAttachment;

import java.util.List;

/**
 * 文件夹或文件大类列表
 *
 */
class FileSection {

    public String title = null;
    public List<JMAttachment> attachments = null;

    public FileSection(String title, List<JMAttachment> attas) {
        this.title = title;
        this.attachments = attas;
    }
}
