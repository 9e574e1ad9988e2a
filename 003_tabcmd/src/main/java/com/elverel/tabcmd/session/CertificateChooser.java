/*
 * Wraps another X509KeyManager so it can serve as the client-side key manager in TLS. Client alias
 * selection is delegated to the wrapped manager, and the chosen alias, or the lack of one, is
 * logged through localized messages. Certificate chains, private keys and client alias lists pass
 * straight through to the wrapped manager, while both server-side methods return null so no server
 * identity is offered.
 */
package com.elverel.tabcmd.session;

import com.elverel.commandline.commons.LocalizedString;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateChooser implements X509KeyManager
{
    private final Log m_logger = LogFactory.getLog(getClass());
    private final LocalizedString m_i18n;
    private final X509KeyManager m_keyManager;

    public CertificateChooser(LocalizedString i18n, X509KeyManager keyManager)
    {
        this.m_i18n = i18n;
        this.m_keyManager = keyManager;
    }

    /**
     * The wrapped manager picks the alias. A null result means no client certificate is presented,
     * and that is only logged, not treated as an error.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        String alias = m_keyManager.chooseClientAlias(keyTypes, issuers, socket);
        if (alias != null)
        {
            m_logger.info(m_i18n.getString("session.certificate-alias", alias));
        }
        else
        {
            m_logger.info(m_i18n.getString("session.no-certificate-found"));
        }
        return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return null; // Only client authentication
    }

    /**
     * Looks up the chain for the alias returned by chooseClientAlias, passed through unchanged.
     */
    public X509Certificate[] getCertificateChain(String alias)
    {
        return m_keyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return m_keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return m_keyManager.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null; // Only client authentication
    }
}
