/*
 * Fetches access tokens from a Provider for the signed-in user and keeps them in a TokenLease.
 * identityChanged binds the lease to the current user's uid, and refresh and lease throw unless
 * that binding still matches the signed-in user. refresh records a single pending Operation and
 * asks the provider for a token. Success, failure and timeout all go through the finish methods,
 * which act only while that operation is still pending for the same user, so replies to superseded
 * refreshes are dropped. Results are delivered after the lock is released.
 */
package eg.shifti.online;

public final class NativeTokenBridge {
	public interface Provider {
		Object currentUser();

		String uid(Object user);

		void token(Object user, Callback callback) throws Exception;
	}

	public interface Callback {
		void success(String accessToken, String responseUid, long expiresAtSeconds);

		void failure();
	}

	public interface Result {
		void complete(TokenLease.Lease lease);

		void failed();
	}

	public interface Clock {
		long seconds();
	}

	public static final class Operation {
		private final TokenLease.Request request;
		private final Object user;
		/**
		 * Set once an outcome is applied, so a later callback or timeout for the same operation is
		 * ignored.
		 */
		private boolean done;
		private final Result result;

		private Operation(TokenLease.Request request, Object user, Result result) {
			this.request = request;
			this.user = user;
			this.result = result;
		}
	}

	private final TokenLease tokens = new TokenLease();
	private final Provider provider;
	private final Clock clock;
	/**
	 * Holds only the newest refresh; starting another replaces it, so the older one's completion
	 * is dropped.
	 */
	private Operation pending;
	private Object identityUser;

	public NativeTokenBridge(Provider provider, Clock clock) {
		if (provider == null || clock == null) throw new IllegalArgumentException();
		this.provider = provider;
		this.clock = clock;
	}

	/**
	 * Discards the pending operation and cached token before rebinding; with nobody signed in,
	 * identityUser stays null and refresh and lease throw.
	 */
	public synchronized void identityChanged() {
		pending = null;
		tokens.clear();
		Object user = provider.currentUser();
		identityUser = user;
		if (user != null) {
			tokens.identity(provider.uid(user));
		}
	}

	public synchronized void clear() {
		pending = null;
		identityUser = null;
		tokens.clear();
	}

	public synchronized long epoch() {
		return tokens.epoch();
	}

	public synchronized String uid() {
		return tokens.uid();
	}

	// True only while the operation is still the pending one and the same user is signed in.
	private boolean current(Operation operation) {
		// Provider exceptions count as not current, so no result is delivered for that operation.
		try {
			return operation != null
					&& !operation.done
					&& operation == pending
					&& provider.currentUser() == operation.user
					&& tokens.uid().equals(provider.uid(operation.user));
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public Operation refresh(Result result) {
		final Operation op;
		synchronized (this) {
			Object user = provider.currentUser();
			if (user == null || user != identityUser || !tokens.uid().equals(provider.uid(user))) {
				throw new IllegalStateException("identity transition required");
			}
			op = new Operation(tokens.request(), user, result);
			pending = op;
		}
		// The provider is called outside the lock, so a slow provider does not block the other
		// synchronized methods.
		try {
			provider.token(op.user, new Callback() {
				@Override
				public void success(String accessToken, String responseUid, long expiresAtSeconds) {
					finishSuccess(op, accessToken, responseUid, expiresAtSeconds, result);
				}

				@Override
				public void failure() {
					finishFailure(op, result);
				}
			});
		} catch (Exception exception) {
			// A throwing provider is handled like a failure callback; current() skips it if a
			// callback already finished the operation.
			finishFailure(op, result);
		}
		return op;
	}

	private void finishSuccess(Operation operation, String accessToken, String responseUid, long expiresAtSeconds, Result result) {
		TokenLease.Lease lease = null;
		synchronized (this) {
			if (!current(operation)) return;
			operation.done = true;
			pending = null;
			long now = clock.seconds();
			if (tokens.accept(operation.request, accessToken, responseUid, expiresAtSeconds, now)) {
				lease = tokens.get(now);
			}
		}
		// When accept rejects the response, the caller gets failed() instead of a lease.
		if (lease != null) result.complete(lease);
		else result.failed();
	}

	private void finishFailure(Operation operation, Result result) {
		boolean current;
		synchronized (this) {
			if (!current(operation)) return;
			operation.done = true;
			pending = null;
			current = tokens.failed(operation.request);
		}
		// Failure is reported only if TokenLease still considers the request current.
		if (current) result.failed();
	}

	public void timeout(Operation operation, Result result) {
		// A timeout is treated as a failure and delivered to the result stored in the operation.
		if (operation != null) finishFailure(operation, operation.result);
	}

	public synchronized TokenLease.Lease lease() {
		Object user = provider.currentUser();
		if (user == null || user != identityUser || !tokens.uid().equals(provider.uid(user))) {
			throw new IllegalStateException("sign in required");
		}
		return tokens.get(clock.seconds());
	}

	/**
	 * Returns false rather than throwing when the signed-in user no longer matches the bound
	 * identity.
	 */
	public synchronized boolean valid(TokenLease.Lease lease) {
		Object user = provider.currentUser();
		return user != null
				&& user == identityUser
				&& tokens.uid().equals(provider.uid(user))
				&& tokens.valid(lease, clock.seconds());
	}
}
