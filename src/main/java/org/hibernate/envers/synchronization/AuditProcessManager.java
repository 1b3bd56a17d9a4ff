/*
 * Keeps one AuditProcess per Hibernate transaction. It creates the process on the first request
 * for a session's transaction and registers it with that session's action queue. A second
 * after-completion process removes the map entry once the transaction finishes, so a later
 * transaction gets a fresh process. The concurrent map lets sessions on different threads share
 * one manager.
 */
package org.hibernate.envers.synchronization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Transaction;
import org.hibernate.action.spi.AfterTransactionCompletionProcess;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.envers.revisioninfo.RevisionInfoGenerator;
import org.hibernate.event.spi.EventSource;

public class AuditProcessManager {
	private final Map<Transaction, AuditProcess> auditProcesses = new ConcurrentHashMap<Transaction, AuditProcess>();

	private final RevisionInfoGenerator revisionInfoGenerator;

	public AuditProcessManager(RevisionInfoGenerator revisionInfoGenerator) {
		this.revisionInfoGenerator = revisionInfoGenerator;
	}

	public AuditProcess get(EventSource session) {
		final Transaction transaction = session.getTransaction();

		AuditProcess auditProcess = auditProcesses.get( transaction );
		if ( auditProcess == null ) {
			auditProcess = new AuditProcess( revisionInfoGenerator, session );
			auditProcesses.put( transaction, auditProcess );
			session.getActionQueue().registerProcess( auditProcess );

			session.getActionQueue().registerProcess(
					new AfterTransactionCompletionProcess() {
						@Override
						public void doAfterTransactionCompletion(boolean success, SessionImplementor session) {
							// Drops the entry when the transaction ends, whether or not it
							// succeeded, so the map does not keep finished transactions.
							auditProcesses.remove( transaction );
						}
					}
			);
		}

		return auditProcess;
	}
}
