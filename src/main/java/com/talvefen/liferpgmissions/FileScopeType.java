/*
 * Two constant scope options, ALL and DIRECTORIES, with no attached behavior.
 */
package com.talvefen.liferpgmissions;

public enum FileScopeType {
    ALL,
    DIRECTORIES
}
