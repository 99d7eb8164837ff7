/*
 * Two constants, Manual and Automatic, with no fields or behaviour.
 */
package com.brivono.fs.trframework;

enum ConnectMode {
    Manual,
    Automatic
}
