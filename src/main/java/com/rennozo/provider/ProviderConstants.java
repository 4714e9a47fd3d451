/*
 * An empty class in the provider package that declares no members.
 */
package com.rennozo.provider;

public final class ProviderConstants {

}
