// Stand-in for a shrunk Square library class whose shared instance the application reads (never set).
package com.squareup.a;

public class a {
    public static a a;
}
