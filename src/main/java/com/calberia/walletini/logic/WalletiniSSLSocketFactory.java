/*
 * Adds nothing to Apache's SSLSocketFactory and hands the trust store straight to the parent
 * constructor.
 */
package com.calberia.walletini.logic;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory over the given trust store (null: the default one).
 */
public class WalletiniSSLSocketFactory extends SSLSocketFactory {

	public WalletiniSSLSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
	}
}
