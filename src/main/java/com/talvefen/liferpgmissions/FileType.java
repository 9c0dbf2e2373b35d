/*
 * Thirteen file-kind constants, a NONE value among them, with no attached behavior.
 */
package com.talvefen.liferpgmissions;

public enum FileType {
    NONE,
    JPEG,
    JPG,
    PNG,
    XML,
    XLS,
    XLSX,
    DOC,
    DOCX,
    HTML,
    TXT,
    PDF,
    DB
}
