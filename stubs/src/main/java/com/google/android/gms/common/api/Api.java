// Stand-in for Google Play services' Api: the key of an API added to a GoogleApiClient
// (O is the type of its options).
package com.google.android.gms.common.api;

public final class Api<O> {
}
