/*
 * Follow-up step after enabling client signatures: picks where trusted certificates come from,
 * either a classpath key store or a TrustedCertificateRepository class.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.TrustedCertificateRepository;

public interface ClientSignatureTokenBuilder {
	
	void loadTrustedCertificateFromKeyStore(ClasspathResource keyStore);

	void loadTrustedCertificateBy(Class<? extends TrustedCertificateRepository> repositoryClass);
}
