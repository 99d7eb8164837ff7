/*
 * Declares an empty interface, so implementing it adds no obligations.
 */
package com.brivono.fs.ekey.framework.data;

public interface EKConfigStorage {


}
