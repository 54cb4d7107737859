/*
 * Declares an interface of two void methods that take no arguments.
 */
package com.google.android.gms.common.a;

public interface b {

    void a();

    void b();
}
