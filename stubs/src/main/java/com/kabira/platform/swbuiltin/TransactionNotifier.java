/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.kabira.platform.swbuiltin;

import com.kabira.platform.ManagedObject;

/**
 * Created inside a transaction, it is told when that transaction commits or rolls back.
 */
public class TransactionNotifier
{
    public TransactionNotifier()
    {
        ManagedObject.manage(this);
    }

    public void onCommit()
    {
    }

    public void onRollback()
    {
    }
}
