/*
 * A sign-in answer: its status and, when that is success, the resolved account.
 */
package signin;

import common.AccountResponse;
import connection.ConnectionStatus;

public class SignInResponse {
	public final ConnectionStatus status;
	public final AccountResponse account;

	public SignInResponse(ConnectionStatus status, AccountResponse account) {
		this.status = status;
		this.account = account;
	}
}
