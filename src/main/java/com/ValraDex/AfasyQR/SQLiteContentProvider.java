/*
 * Abstract ContentProvider base that holds a per-thread transaction flag.
 */
package com.ValraDex.AfasyQR;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
