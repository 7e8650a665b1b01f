/*
 * Abstract ContentProvider base keeping a per-thread Boolean in a ThreadLocal.
 */
package com.ixlerel.dev21822.app872507;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
