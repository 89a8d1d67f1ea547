package com.seltanex.util;

import com.seltanex.security.AuthCredential;

/** Receives the credential of a user who has logged in; null when the log-in was abandoned. */
public interface AuthCredentialRequester
{
	void handleAuthCredential(AuthCredential credential);
}
