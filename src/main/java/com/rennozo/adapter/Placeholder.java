/*
 * Declares an empty package-private class with no state or behavior.
 */
package com.rennozo.adapter;

class Placeholder
{
}
