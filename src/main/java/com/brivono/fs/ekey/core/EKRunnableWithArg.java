/*
 * Single-method callback that receives one typed argument.
 */
package com.brivono.fs.ekey.core;

public interface EKRunnableWithArg<T> {
    void run(T arg);
}
