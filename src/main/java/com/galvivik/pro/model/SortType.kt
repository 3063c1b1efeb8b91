/*
 * Orders files by name, by date or by size.
 */
package com.galvivik.pro.model

enum class SortType {
    NAME,
    DATE,
    SIZE
}
