/*
 * Holds three 16-byte buffers that SPCrypto.generateAuthorization fills.
 */
package supra.framework;

public class SPAuthorizationData
{
	public final byte [] authorizationId = new byte [16];
	public final byte [] authorizationKey = new byte [16];
	public final byte [] syncCode = new byte [16];
}
