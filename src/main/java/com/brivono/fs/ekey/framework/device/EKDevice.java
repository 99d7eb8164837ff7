/*
 * Empty class with no fields or methods.
 */
package com.brivono.fs.ekey.framework.device;

public class EKDevice {
}
