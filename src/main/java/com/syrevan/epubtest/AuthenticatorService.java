/*
 * Answers every bind request with the binder of a ReaderAuthenticator built around this service.
 */
package com.syrevan.epubtest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.reader.ReaderAuthenticator;

public class AuthenticatorService extends Service{

	@Override
	public IBinder onBind( Intent intent ){
		// Each onBind call builds a fresh authenticator.
		ReaderAuthenticator authenticator = new ReaderAuthenticator( this );
		return authenticator.getIBinder();
	}

}
