package gartetec.sqlserverutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TlsSockets contains methods for establishing TLS (Transport Layer Security) a.k.a SSL 
 * (Secure Sockets Layer) sockets.
 */


public class TlsSockets {	
    private static String footprint = "$Revision: #20 $";
    // used only when server certificate validation is switched off
    static TrustManager[] trustAllManagers =
	    new TrustManager[] { new X509TrustManager() {  
	        public java.security.cert.X509Certificate[] getAcceptedIssuers() {  
	            return null;  
	        }  
	        public void checkClientTrusted( java.security.cert.X509Certificate[] certs, String authType) {}  
	        public void checkServerTrusted( java.security.cert.X509Certificate[] certs, String authType) {}  
	    } };    


	static {
		
		// Check parameters passed to VM
		String disableSecurityProvider = System.getProperty("skipDDPKIProvider");
		boolean disableDDSP = (disableSecurityProvider != null && disableSecurityProvider.equalsIgnoreCase("true"));
		
		if (!disableDDSP){
		
		try {
			AccessController.doPrivileged(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							if(!this.isIbmJvm()){
								Security.insertProviderAt(new JdbcSecurityProvider(), 1);
							}
							return null;
						}

						// true for IBM JVMs of version 1.6 or 1.7
						private final boolean isIbmJvm(){
							String vendor = System.getProperty("java.vendor");
							if(vendor != null && !vendor.trim().equals("")){
								if(vendor.contains("IBM")){
									String version = System.getProperty("java.version");
									if(version != null && !version.trim().equals("")){
										if(!(version.contains("1.6") || version.contains("1.7")))
											return false;
									}else
										return false;
								}else
									return false;
							}else
								return false;

							return true;
						}

					}); 
		} catch (Exception ex) {

		}
		}


	}
	
	/**
	 * connectTls connects to a host and performs TLS/SSL negotiations.
	 * When the server certificate is validated, this method also checks that the
	 * host name in the certificate matches HOSTNAMEINCERTIFICATE, if given.
	 * 
	 * @param hostname Host name.
	 * @param port Port number.
	 * @param socket Socket to layer over, or null to open a new one.
	 * @param autoClose Whether the underlying socket is closed with the TLS socket.
	 * @param protocols Protocols to enable when CRYPTOPROTOCOLVERSION is not given.
	 * @param properties Connection properties.
	 * @return Returns a TLS socket.
	 * @throws DriverException Thrown when the socket cannot be created or the handshake or validation fails.
	 */
	
    public final static Socket connectTls(
            final java.lang.String hostname, 
            final int port,
            final java.net.Socket socket, 
            final boolean autoClose,
            final java.lang.String[] protocols,
            final Properties properties) throws gartetec.sqlserverutil.DriverException {
    	String hostNameInCertificate;
    	Socket jsock = null;
    	
        try {
        	// See if the certificate is to be verified

        	boolean validateServerCertificate = true;
    		String value = properties.getProperty("VALIDATESERVERCERTIFICATE");
    		if (value != null && value.equalsIgnoreCase("false")){
    			validateServerCertificate = false;
    		}
    		final boolean verifyServer = validateServerCertificate;
    		
    		String cryptoProtocolVersion = properties.getProperty("CRYPTOPROTOCOLVERSION");
    		DriverException attemptException = null;
    		
    		String[] protocolStrings = null;
    		
    		
    		handshake: while (true) {
    		
    		
    			jsock = (java.net.Socket)java.security.AccessController.doPrivileged(
                    new java.security.PrivilegedExceptionAction() { 
                        public Object run() throws gartetec.sqlserverutil.DriverException  {
                            return createSocket(hostname, port, socket, autoClose, verifyServer, properties);
                        }  
                    });
    		
    		
    		try {

    			SSLSocket s = (SSLSocket)jsock;


    			s.setUseClientMode(true);
                // Failed previous attempt, try again with all supported protocols
    			if (null != attemptException) {
    				protocolStrings = s.getSupportedProtocols();
    				// leave out SSLv2 protocols
        			StringBuffer sb = new StringBuffer(128);
        			for (int i=0;i<protocolStrings.length;i++) {
        				String candidateString =  protocolStrings[i];
        				boolean isDeprecated = candidateString.toUpperCase().startsWith("SSLV2");
        				if (!isDeprecated) {
        					if (sb.length()>0) {
        						sb.append(',');
        					}
        					sb.append(candidateString);
        				}
        			}
        			
        			cryptoProtocolVersion = sb.toString();
        		}
    			
    			// Limit enabled protocols as per connection properties, if provided
    			boolean protocolMgmtHandled = false;
    			if (cryptoProtocolVersion != null && cryptoProtocolVersion.length() > 0) {
    				String[] versions = cryptoProtocolVersion.split(",");
    				if (versions.length > 0) {
    					// Only requested protocols that are also supported are enabled.
    					protocolStrings = s.getSupportedProtocols();
    					
    					ArrayList supportedVersions = new ArrayList();
    					for (int i= 0; i<versions.length; i++ ) {
    						String match = versions[i].trim();
    						for (int j=0; j<protocolStrings.length;j++) {
    							String protocol = protocolStrings[j];
    							if (match.equalsIgnoreCase(protocol)) {
    								supportedVersions.add(protocol);
    								break;
    							}
    						}
    					}
    					
    					if (supportedVersions.size() > 0) {
    						s.setEnabledProtocols((String[])supportedVersions.toArray(new String[supportedVersions.size()]));
    						protocolMgmtHandled = true;
    					}
    					else {
    						throw new DriverException(1071, cryptoProtocolVersion);
    					}
    				}
    			}
    			
    			// Maintain legacy approach only if specific protocol versions are 
    			// not provided.
    			if (!protocolMgmtHandled && protocols != null) {						
    				//	restrict the required protocols
    				s.setEnabledProtocols(protocols);
    			}
    			
                // If enabled cipher suites are to be changed, list of such suites are
                // provided using ENABLECIPHERSUITES connection option.
                String[] enabledCipherSuites = null;
                value = properties.getProperty("ENABLECIPHERSUITES");
                if (value != null && value.length() > 0) {
                    if (value.equalsIgnoreCase("all")) {
                        // Enable supported cipher suites
                        enabledCipherSuites = s.getSupportedCipherSuites();
                    }
                    else {
                        // This can be single entry
                        enabledCipherSuites = value.split(",");
                    }
                }

                if (enabledCipherSuites != null && enabledCipherSuites.length > 0) {
                    // A rejected list leaves the default suites enabled.
                    try {
                    s.setEnabledCipherSuites(enabledCipherSuites);
                    } catch (Exception e) {
                    }
                }
                
                
    		

                
                
    			s.startHandshake();                //  begin the SSL handshake

    			if (validateServerCertificate)
    			{
    				// see if the host names need to be matched
    				hostNameInCertificate = properties.getProperty("HOSTNAMEINCERTIFICATE");
    				if (hostNameInCertificate != null)
    				{
    					// an empty value disables the check, #SERVERNAME# stands for the host name
    					if (hostNameInCertificate.length() == 0)
    						hostNameInCertificate = null;
    					else if (hostNameInCertificate.equalsIgnoreCase("#SERVERNAME#"))
    						hostNameInCertificate = hostname;
    				}
    				if (hostNameInCertificate != null)
    				{
    					// get the first certificate sent by the server
    					X509Certificate peercert = (X509Certificate)s.getSession().getPeerCertificates()[0];
    					// look for the host name among the DNS Subject Alternative Names first
    					String commonName = null;
    					try
    					{
    						Collection subjectAlternativeNames = 
    							peercert.getSubjectAlternativeNames();
    						if (subjectAlternativeNames != null)
    						{
    							Iterator iter = subjectAlternativeNames.iterator();
    							while (iter.hasNext())
    							{
    								List altNames = (List) iter.next();
    								int type = ((Integer) altNames.get(0)).intValue();
    								if (type == 2)  // DNS Name
    								{
    									commonName = (String) altNames.get(1);
    									// case insensitive comparison
    									if (hostNameInCertificate.equalsIgnoreCase(commonName))
    										break;
    								}
    							}
    						}
    					}
    					catch (Exception ex)
    					{
    						// ignore and go on with what was found so far
    					}
    					// no DNS name among the Subject Alternative Names,
    					// so check the certificate's common name
    					if (commonName == null)
    					{
    						Principal p = peercert.getSubjectX500Principal();
    						String n = p.getName();
    						int first = n.indexOf("CN=");
    						if (first == -1)
    							first = n.indexOf("cn=");

    						if (first == -1)
    						{
    							//	no common name in the certificate
    							throw new DriverException(1044);
    						}

    						int second = n.indexOf(',',first);
    						if (second == -1)
    						{
    							//	common name cannot be delimited
    							throw new DriverException(1044);
    						}

    						commonName = n.substring(first + 3, second);
    						if (commonName == null)
    						{
    							throw new DriverException(1044);
    						}

    						if (!commonName.equalsIgnoreCase(hostNameInCertificate))
    						{
    							//	host name does not match
    							throw new DriverException(1045, new String[] { commonName, hostNameInCertificate });
    						}
    					}
    					else if (!commonName.equalsIgnoreCase(hostNameInCertificate))
    					{
    						//	no Subject Alternative Name matches the host name
    						throw new DriverException(1045, new String[] { commonName, hostNameInCertificate });
    					}
    				}
    			}
    			}catch (IOException e) {
    			if(null==attemptException){
    				attemptException = new DriverException(1039,e.getMessage());
    			}
    			// retry once with all supported protocols, unless protocols were given or already tried
				if (null==protocolStrings && (null==cryptoProtocolVersion || cryptoProtocolVersion.length() <= 0)) {
					continue handshake;
				}
    			throw attemptException;
    		}
            String protocolTrace = (String)properties.get("DDTDBG.PROTOCOLTRACEENABLE");
	        if(protocolTrace != null && protocolTrace.equalsIgnoreCase("true")){
	        	jsock = gartetec.sqlserverutil.TraceSocketFactory.wrap(jsock,properties);
	        }
	        break;
            }
            
        } 
        catch (PrivilegedActionException pe) {
            throw (DriverException)pe.getException();
        }
        try {
			jsock.setTcpNoDelay(true);
		} catch (Exception e) {
		}
        return jsock;
    }
	
	/**
	 * createSocket creates an SSL socket from the configured key store and trust store.
	 * No TLS options are set on it here apart from enabling SSLv2Hello where supported.
	 * 
	 * @param hostname Host name.
	 * @param port Port number.
	 * @param socket Socket to layer over, or null to open a new one.
	 * @param autoClose Whether the underlying socket is closed with the TLS socket.
	 * @param validateServerCertificate Whether the server certificate is to be validated.
	 * @param properties Connection properties.
	 * @return Returns the SSL socket.
	 * @throws DriverException Thrown when the socket cannot be created or connected.
	 * @see Socket
	 * @see TlsSockets#connectTls(String, int, Socket, boolean, String[], Properties)
	 */

	
    protected static final Socket createSocket(
    		java.lang.String hostname, 
    		int port,
    		java.net.Socket socket, 
    		boolean autoClose, 
    		boolean validateServerCertificate,
    		Properties properties)throws DriverException {
	    	SSLSocket s = null;
		    try {
	            //  instantiate a keystore and key manager if possible
	        	//  well known property to hold keystore, truststore file name
		    	String fileName = properties.getProperty("KEYSTORE");
	            if (fileName == null || fileName.length()==0)
	            	fileName = properties.getProperty("TRUSTSTORE");
	            if (fileName == null || fileName.length()==0)
	            	fileName = System.getProperty("javax.net.ssl.keyStore");
            	
	            KeyManager[] km = null;
	            if (fileName != null)
	            {
					// password protects keystore's integrity
	            	//	KEYSTOREPASSWORD first, then TRUSTSTOREPASSWORD, then javax.net.ssl.keyStorePassword
		    		String password = properties.getProperty("KEYSTOREPASSWORD");
		            if (password == null || password.length()==0)
		            	password = properties.getProperty("TRUSTSTOREPASSWORD");
		            if (password == null || password.length()==0)
		            	password = System.getProperty("javax.net.ssl.keyStorePassword");
	            	
					char[] passwordChars = (password == null) ? null : password.toCharArray();
					
					//	if possible, use javax.net.ssl.keyStoreType over the default keystore format
					String type = System.getProperty("javax.net.ssl.keyStoreType");
					if (type == null)
					{
						type = KeyStore.getDefaultType();
						String lname = fileName.toLowerCase();
				        if (lname.endsWith(".pfx") || lname.endsWith(".p12"))
				            type = "PKCS12";
					}
					
					KeyStore ks = KeyStore.getInstance(type);
					File keyStoreFile = new File(fileName);
			        ks.load(new FileInputStream(keyStoreFile), passwordChars);
			        
			        KeyManagerFactory kmf = 
						KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			        // keypassword protects the private key within the keystore
		            password = properties.getProperty("KEYPASSWORD");
		            // without it, the key store password protects the key too
		            if (password != null && password.length() > 0)
		            	passwordChars = password.toCharArray();

		            kmf.init(ks, passwordChars);
					km = kmf.getKeyManagers();			
		        }

				// create and initialize the SSLContext with the key material			
				TrustManager[] tm = null;
				if (!validateServerCertificate)
				{
					tm = trustAllManagers;
				}
				else
				{
					fileName = properties.getProperty("TRUSTSTORE");
					if (fileName == null || fileName.length()==0)
						fileName = System.getProperty("javax.net.ssl.trustStore");

					if (fileName != null)
					{
						String password = properties.getProperty("TRUSTSTOREPASSWORD");
						if (password == null || password.length()==0)
							password = System.getProperty("javax.net.ssl.trustStorePassword");

						char[] passwordChars = (password == null) ? null : password.toCharArray();

						//	if possible, use javax.net.ssl.trustStoreType over the default keystore format
						String type = System.getProperty("javax.net.ssl.trustStoreType");
						if (type == null)
						{
							type = KeyStore.getDefaultType();
							int i = fileName.lastIndexOf('.');
							if (i != -1)
							{
								String lname = fileName.substring(i).toLowerCase();
								if(lname.equals(".pfx") || lname.equals(".p12"))
	    						type = "PKCS12";
							}
						}

						KeyStore ks = KeyStore.getInstance(type);
						File keyStoreFile = new File(fileName);
						ks.load(new FileInputStream(keyStoreFile), passwordChars);
						TrustManagerFactory tmf = 
							TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init(ks);
						tm = tmf.getTrustManagers();			
					}
				}
				
	            SSLContext sc = SSLContext.getInstance("TLS");
	            
	            String secureRandomAlgorithm = (String) properties.get("SECURERANDOMALGORITHM");
	            if (secureRandomAlgorithm != null) {
	            	sc.init(km, tm, (SecureRandom)SecurityProviderRegistry.lookup("SECURERANDOM",secureRandomAlgorithm));
	        }
	        	else {
	            sc.init(km, tm, null);
	        }
	        
	            SSLSocketFactory factory = sc.getSocketFactory();
	
	            String timeout = (String)properties.get("CREATESOCKETTIMEOUT");
	            int timeoutVal  = 0;
	            if(timeout != null) {
	            	try{
	            		timeoutVal = Integer.parseInt(timeout);
	            	} catch (NumberFormatException e) {
	            	}
	        	}
	            
	            if (socket == null) {
	            	s = (SSLSocket)factory.createSocket();
	            	s.connect(new InetSocketAddress(hostname, port),timeoutVal);
	            }
	            else {
	            	s = (SSLSocket)factory.createSocket(socket, hostname, port, autoClose);
	            }
			}
		catch (UnknownHostException ex) {
			throw new DriverException(1021,new String[]{hostname});
		}
		catch (SocketTimeoutException ex) {
			throw new DriverException(1020,new String[]{hostname,String.valueOf(port),"the time designated by the CreateSocketTimeout connect option has elapsed"});
		}
		catch (Exception ex) {
			throw new DriverException(1020,new String[]{hostname,String.valueOf(port),ex.getMessage()});
		}

		//	enable SSLv2Hello if it is supported but not yet enabled
		boolean found = false;
		String[] ssp = s.getSupportedProtocols();
		for (int i = 0; i < ssp.length; i++)
		{
			if (ssp[i].equalsIgnoreCase("SSLv2Hello"))
			{
				found = true;
				break;
			}
		}
		
		//	found, but is it enabled?
		if (found)
		{
			found = false;
			ssp = s.getEnabledProtocols();
			for (int i = 0; i < ssp.length; i++)
			{
				if (ssp[i].equalsIgnoreCase("SSLv2Hello"))
				{
					found = true;
					break;
				}
			}

			//	not the case, so set it
			if (!found)
			{
				String[] na = new String[ssp.length + 1];
				for (int i = 0; i < ssp.length; i++)
					na[i] = ssp[i];
				na[ssp.length] = "SSLv2Hello";
				s.setEnabledProtocols(na);
			}
		}

		return s;

    }

 }
