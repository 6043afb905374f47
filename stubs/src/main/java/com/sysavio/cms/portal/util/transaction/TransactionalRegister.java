// Stand-in for the portal's transactional register: runs callbacks once the current JTA transaction has committed.
package com.sysavio.cms.portal.util.transaction;

import java.util.function.Consumer;

import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.openejb.OpenEJB;

public final class TransactionalRegister {
    private static final TransactionalRegister INSTANCE = new TransactionalRegister();

    private TransactionalRegister() {
    }

    public static TransactionalRegister getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the callback after the current transaction commits (not at all if it rolls back), or
     * at once when there is no transaction. The callback is given the committed transaction
     * (null when run at once) and runs outside it, so it may begin its own.
     */
    public void registerCommitCallback(final Consumer<Object> callback) {
        final TransactionManager tm = OpenEJB.getTransactionManager();
        try {
            final Transaction tx = tm.getTransaction();
            if (tx == null || tx.getStatus() == Status.STATUS_NO_TRANSACTION) {
                callback.accept(null);
                return;
            }
            tx.registerSynchronization(new Synchronization() {
                @Override
                public void beforeCompletion() {
                }

                @Override
                public void afterCompletion(int status) {
                    if (status != Status.STATUS_COMMITTED) {
                        return;
                    }
                    try {
                        // The thread still holds the finished transaction: set it aside meanwhile.
                        Transaction finished = tx.equals(tm.getTransaction()) ? tm.suspend() : null;
                        try {
                            callback.accept(tx);
                        } finally {
                            if (finished != null) {
                                tm.resume(finished);
                            }
                        }
                    } catch (SystemException | InvalidTransactionException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (SystemException | RollbackException e) {
            throw new IllegalStateException(e);
        }
    }
}
